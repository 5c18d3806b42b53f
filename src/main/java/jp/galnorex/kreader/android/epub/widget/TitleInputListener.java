/*
 * Handles the rename-shortcut prompt. Non-empty text replaces only the label through
 * renameShortcut, so the entry's total stays SHORTCUT. The row is then refreshed and the listener
 * gets onDataChanged(true, false). Empty text leaves the prompt open and shows a notice whose
 * cancel button is handled by ClickDelegate.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.view.View;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

class TitleInputListener implements PromptDialog.PromptCallback {
    private final ShortcutAdapter adapter;
    private final PromptDialog dialog;
    private final MyBookListData book;
    private final ShortcutAdapter.ItemViewHolder viewHolder;

    TitleInputListener(
            ShortcutAdapter adapter,
            PromptDialog dialog,
            MyBookListData book,
            ShortcutAdapter.ItemViewHolder viewHolder
    ) {
        this.adapter = adapter;
        this.dialog = dialog;
        this.book = book;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onConfirm(String s) {
        boolean isNullOrEmpty = EpubTextUtils.isNullOrEmpty(s);
        if (!isNullOrEmpty) {
            dialog.dismiss();
            // Unlike the add path, no status is written here; the entry's total is left unchanged.
            adapter.store.renameShortcut(book.getPosition(), s);
            book.setLabel(s);
            adapter.notifyItemChanged(viewHolder.getAdapterPosition(), this);
            adapter.listener.onDataChanged(true, false);
            return;
        }
        // The prompt is not dismissed, so the user can correct the empty input.
        new InputDialog.Builder(adapter.context).setTitleVisible(true).setTitle(R.string.lable_shortcut).setMessage(R.string.edit_title).setPositiveVisible(false).setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, new ClickDelegate()).create().show();
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }

    /**
     * Has no effect.
     */
    public static void onViewClicked(View view) {
        ignoreClick(view);
    }

    private static void ignoreClick(View view) {
    }
}
