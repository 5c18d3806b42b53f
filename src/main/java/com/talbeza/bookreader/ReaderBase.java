/*
 * Abstract, package-private base type that declares no members and adds no behaviour.
 */
package com.talbeza.bookreader;

abstract class ReaderBase {
}
