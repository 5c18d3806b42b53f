/*
 * Message handler bound to one ViewerCore; handle passes that core and the input to
 * ViewerCore.readLayout, returning its boolean and letting IOException propagate.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public final class ViewerCoreReaderFourteenth implements ViewerCore.MessageHandler {

    public final ViewerCore viewerCore;


    public ViewerCoreReaderFourteenth(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInput input) throws IOException {
        return ViewerCore.readLayout(this.viewerCore, input);
    }
}
