package render;

/**
 * The colours pages are shown in; DEFAULT keeps the book's own.
 */
public enum ColorMode {
    DEFAULT
}
