/*
 * Two layout orientations, horizontal and vertical, carrying no extra data.
 */
package app.reader.view;

public enum Orientation {

    HORIZONTAL,
    VERTICAL;
}
