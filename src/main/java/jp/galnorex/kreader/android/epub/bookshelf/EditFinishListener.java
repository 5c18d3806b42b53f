package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.widget.BookListDialog2;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;

class EditFinishListener implements BookListDialog2.ActionListener {

    final BookshelfListActivity activity;

    EditFinishListener(BookshelfListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionRequested() {
        // Shelves are deleted before the first shelf is selected, so the selection comes from the
        // shelves that remain.
        activity.deleteSelectedShelves();
        activity.selectFirstShelf();
        activity.onEditFinishButtonClicked(null);

        // ダイアログを表示し、1秒後に消すためのスレッドを走らせる
        CustomDialog dialog = new CustomDialog.Builder(activity).setMessage(R.string.BookManageEditFinish).build();
        dialog.show();
        // The thread dismisses the dialog one second after it is shown.
        new DismissDelayThread(this, dialog).start();
    }

}
