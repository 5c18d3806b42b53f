/*
 * Value key naming a page by book id, file path, title and page index. Both equals and hashCode
 * use exactly these four fields, so keys that are equal always hash alike and can serve as map
 * keys.
 */
package app.reader.view;

import app.epubcfi.EpubCfi;

public class BookPageKey {
    /**
     * Always set to 1 and left out of equals and hashCode.
     */
    public final int version;
    public final String bookId;
    public final String filePath;
    public final String title;
    public final int pageIndex;

    public BookPageKey(String bookId, String filePath, String title, int pageIndex) {
        this.version = 1;

        // All three strings must be non-null: equals and hashCode dereference them without checks,
        // so a null fails here with NullPointerException rather than later.
        if (bookId == null) {
            throw new NullPointerException();
        } else if (filePath == null) {
            throw new NullPointerException();
        } else if (title == null) {
            throw new NullPointerException();
        } else {
            this.bookId = bookId;
            // Stored with the range's common prefix collapsed, so equality and hashing use that
            // form rather than the raw string.
            this.filePath = EpubCfi.collapseCommonPrefix(filePath);
            this.title = title;
            this.pageIndex = pageIndex;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof BookPageKey)) {
            return false;
        } else {
            BookPageKey that = (BookPageKey)o;
            if (!this.bookId.equals(that.bookId)) {
                return false;
            } else if (!this.filePath.equals(that.filePath)) {
                return false;
            } else if (!this.title.equals(that.title)) {
                return false;
            } else {
                return this.pageIndex == that.pageIndex;
            }
        }
    }

    @Override
    public int hashCode() {
        // Thirty-one-multiplier combination; two keys differing only in pageIndex, say 3 versus 4,
        // get hashes differing by exactly 1, since pageIndex is added last with no multiplier.
        int result = 17;
        result = 31 * result + this.bookId.hashCode();
        result = 31 * result + this.filePath.hashCode();
        result = 31 * result + this.title.hashCode();
        result = 31 * result + this.pageIndex;
        return result;
    }

}
