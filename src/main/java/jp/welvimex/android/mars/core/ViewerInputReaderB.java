/*
 * Input reader whose handle passes the held viewer and the stream to ViewerCore.readPageInfo and
 * returns that method's boolean result unchanged.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public final class ViewerInputReaderB implements ViewerCore.ViewerInputReader {
    public final ViewerCore viewer;

    public ViewerInputReaderB(ViewerCore viewerCore) {
        this.viewer = viewerCore;
    }

    @Override
    public final boolean handle(DataInput dataInput) throws IOException {
        return ViewerCore.readPageInfo(this.viewer, dataInput);
    }

}
