package jp.galnorex.kreader.android.epub.books;

/** What BookListAdapter2 reads from its list on every bind. */
public interface BookListContract {

    interface ListHost {
        BookListActivity.ThumbnailMode getViewMode();

        boolean isEditMode();

        /** Series shelves are shown as sections (a row per series) instead of a row per book. */
        boolean isSectionMode();
    }
}
