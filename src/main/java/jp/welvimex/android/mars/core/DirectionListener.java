/*
 * Package-private listener with two argument-free callbacks, one for start and one for stop.
 */
package jp.welvimex.android.mars.core;

interface DirectionListener {

    void onStart();

    void onStop();
}
