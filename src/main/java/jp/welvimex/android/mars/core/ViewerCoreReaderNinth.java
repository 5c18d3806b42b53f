/*
 * Message handler bound to one ViewerCore; handle passes that core and the input to
 * ViewerCore.readAnnotation, returning its boolean and letting IOException propagate.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public final class ViewerCoreReaderNinth implements ViewerCore.MessageHandler {

    public final ViewerCore viewerCore;


    public ViewerCoreReaderNinth(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInput input) throws IOException {
        return ViewerCore.readAnnotation(this.viewerCore, input);
    }
}
