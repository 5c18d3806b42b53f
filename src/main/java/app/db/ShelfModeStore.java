/*
 * Declares saving a reading record, setting a mode by shelf id and listing the stored entries.
 */
package app.db;

import app.books.api.ReadingRecord;

import java.util.List;

public interface ShelfModeStore {

    void saveItem(ReadingRecord readingRecord);

    void setMode(int shelfId);

    List listEntries();

}
