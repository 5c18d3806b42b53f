/*
 * Message handler bound to one ViewerCore; handle passes that core and the input to
 * ViewerCore.readCompositorEvent and returns its boolean.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public final class ViewerCoreReaderSeventh implements ViewerCore.MessageHandler {

    public final ViewerCore viewerCore;


    public ViewerCoreReaderSeventh(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInput input) {
        return ViewerCore.readCompositorEvent(this.viewerCore, input);
    }
}
