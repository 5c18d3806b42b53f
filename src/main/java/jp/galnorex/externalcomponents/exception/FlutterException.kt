/*
 * Plain Exception subclass that carries only a message, no cause.
 */
package jp.galnorex.externalcomponents.exception

class FlutterException (
    message: String
) : Exception(message)
