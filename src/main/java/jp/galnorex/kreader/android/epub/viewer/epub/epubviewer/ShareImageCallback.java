/*
 * Handler callback that prepares the share image on the activity from the listener's share map and
 * logs the call when logging is enabled.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.os.Handler;
import android.os.Message;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

class ShareImageCallback implements Handler.Callback
{
    final ShareMenuClickListener listener;

    ShareImageCallback(ShareMenuClickListener listener)
    {
        this.listener = listener;
    }

    public boolean handleMessage(Message msg)
    {
        this.listener.activity.prepareShareImage(this.listener.shareMap);
        if (KReaderLog.enabled)
        {
            KReaderLog.debug("call shareImageContent() method");
        }
        // Returning false means the message is not marked as handled, so the Handler also runs its
        // own handleMessage.
        return false;
    }
}
