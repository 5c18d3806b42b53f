/*
 * Message handler bound to one ViewerCore; handle passes that core and the input to
 * ViewerCore.readFontFamilies and returns its boolean.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public final class ViewerCoreReaderFourth implements ViewerCore.MessageHandler {

    public final ViewerCore viewerCore;


    public ViewerCoreReaderFourth(ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
    }

    @Override
    public final boolean handle(DataInput input) {
        return ViewerCore.readFontFamilies(this.viewerCore, input);
    }
}
