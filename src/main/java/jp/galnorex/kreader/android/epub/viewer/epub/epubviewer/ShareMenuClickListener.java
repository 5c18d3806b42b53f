/*
 * Handles the confirm button of the activity's share-choice dialog by reading the checked list
 * position. Position 0 queues a message that prepares the share image. Position 1 shares the book.
 * Both close the dialog and clear the activity's alertDialog field.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

import java.util.Map;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

class ShareMenuClickListener implements View.OnClickListener
{
    final PageViewActivity activity;
    final Map shareMap;

    ShareMenuClickListener(PageViewActivity activity, Map shareMap)
    {
        this.activity = activity;
        this.shareMap = shareMap;
    }

    public void onClick(View v)
    {
        AbsListView listView = this.activity.alertDialog.getListView();
        KReaderLog.warn("getCheckedItemPosition : " + listView.getCheckedItemPosition());

        // Only positions 0 and 1 are handled; any other value, including no checked item, does
        // nothing, and the dialog stays open.
        switch (listView.getCheckedItemPosition())
        {
            case 0:
                // The image preparation goes through a Handler message, so it runs in a later pass
                // of this thread's message loop after the click returns.
                Handler handler = new Handler(new ShareImageCallback(this));
                handler.sendMessage(new Message());
                this.activity.alertDialog.dismiss();
                // The field is cleared after dismiss, so the activity does not keep a reference to
                // the closed dialog.
                this.activity.alertDialog = null;
                break;
            case 1:
                this.activity.shareBook();
                this.activity.alertDialog.dismiss();
                this.activity.alertDialog = null;
                break;
        }
    }
}
