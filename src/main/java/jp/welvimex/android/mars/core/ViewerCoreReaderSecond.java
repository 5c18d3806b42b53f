/*
 * Message handler bound to one ViewerCore; handle passes that core and the input to
 * ViewerCore.readSpreadUpdate and returns its boolean.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public final class ViewerCoreReaderSecond implements ViewerCore.MessageHandler {

    public final ViewerCore viewerCore;


    public ViewerCoreReaderSecond(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInput input) {
        return ViewerCore.readSpreadUpdate(this.viewerCore, input);
    }
}
