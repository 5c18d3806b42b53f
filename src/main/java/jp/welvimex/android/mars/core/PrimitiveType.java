/*
 * Lists the kinds of geometric primitives, from points to triangle fans.
 */
package jp.welvimex.android.mars.core;

enum PrimitiveType {
    POINT_LIST,
    LINE_LIST,
    LINE_STRIP,
    TRIANGLE_LIST,
    TRIANGLE_STRIP,
    TRIANGLE_FAN,
}
