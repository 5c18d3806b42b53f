/*
 * Message handler bound to one ViewerCore; handle passes that core and the input to
 * ViewerCore.readBookmark, returning its boolean and letting IOException propagate.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public final class ViewerCoreReaderTwelfth implements ViewerCore.MessageHandler {

    public final ViewerCore viewerCore;


    public ViewerCoreReaderTwelfth(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInput input) throws IOException {
        return ViewerCore.readBookmark(this.viewerCore, input);
    }
}
