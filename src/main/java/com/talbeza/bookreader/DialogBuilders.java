package com.talbeza.bookreader;

/**
 * One link area handed to the link highlight view provider: its key (page and link index) and its
 * size in pixels on the page as shown.
 */
public class DialogBuilders {
    private final String title;
    private final int width;
    private final int height;

    DialogBuilders(String title, int width, int height) {
        this.title = title;
        this.width = width;
        this.height = height;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
