/*
 * Handler passing the input to static ViewerCore.readFlush, returning its boolean unchanged.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public final class ViewerCoreReaderEighth implements ViewerCore.MessageHandler {

    @Override
    public final boolean handle(DataInput input) {
        return ViewerCore.readFlush(input);
    }
}
