/*
 * Message handler bound to one ViewerCore; handle passes that core and the input to
 * ViewerCore.readScale and returns its boolean.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public final class ViewerCoreReaderEleventh implements ViewerCore.MessageHandler {

    public final ViewerCore viewerCore;


    public ViewerCoreReaderEleventh(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInput input) {
        return ViewerCore.readScale(this.viewerCore, input);
    }
}
