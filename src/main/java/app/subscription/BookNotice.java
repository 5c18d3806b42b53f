/*
 * Plain mutable holder for a book's title, id, cover and URL strings, filled either all at once
 * through the four-argument constructor or field by field through the setters.
 */
package app.subscription;

public class BookNotice {
    private String bookCover;
    private String bookId;
    private String bookTitle;
    private String bookUrl;

    public BookNotice() {
    }

    /**
     * Arguments come in the order title, id, cover, url, which differs from the field declaration
     * order, so callers passing them by position must follow this signature.
     */
    public BookNotice(String bookTitle, String bookId, String bookCover, String bookUrl) {
        this.bookTitle = bookTitle;
        this.bookId = bookId;
        this.bookCover = bookCover;
        this.bookUrl = bookUrl;
    }

    public String getBookUrl() {
        return this.bookUrl;
    }

    public String getBookId() {
        return this.bookId;
    }

    public String getBookCover() {
        return this.bookCover;
    }

    public String getBookTitle() {
        return this.bookTitle;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookCover(String bookCover) {
        this.bookCover = bookCover;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }
}
