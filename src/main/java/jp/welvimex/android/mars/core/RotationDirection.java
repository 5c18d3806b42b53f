/*
 * Three rotation settings, NONE, CW and CCW, taken by ViewerRenderer.setRotation.
 */
package jp.welvimex.android.mars.core;

enum RotationDirection {

    NONE,
    CW,
    CCW
}
