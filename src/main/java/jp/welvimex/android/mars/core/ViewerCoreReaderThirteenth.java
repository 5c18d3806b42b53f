/*
 * Handler passing the input to static ViewerCore.readClearState, returning its boolean unchanged.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public final class ViewerCoreReaderThirteenth implements ViewerCore.MessageHandler {

    @Override
    public final boolean handle(DataInput input) {
        return ViewerCore.readClearState(input);
    }
}
