/*
 * Message handler bound to one ViewerCore; handle passes that core and the input to
 * ViewerCore.readDisplayState and returns its boolean.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public final class ViewerCoreReaderThird implements ViewerCore.MessageHandler {

    public final ViewerCore viewerCore;


    public ViewerCoreReaderThird(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInput input) {
        return ViewerCore.readDisplayState(this.viewerCore, input);
    }
}
