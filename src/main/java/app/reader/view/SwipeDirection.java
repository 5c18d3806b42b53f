/*
 * The four swipe directions: up, down, left and right.
 */
package app.reader.view;

public enum SwipeDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
