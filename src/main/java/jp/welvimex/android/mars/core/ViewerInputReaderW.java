/*
 * Input reader whose handle passes the held viewer and the stream to ViewerCore.readViewportInfo
 * and returns that method's boolean result unchanged.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public final class ViewerInputReaderW implements ViewerCore.ViewerInputReader {
    public final ViewerCore viewer;

    public ViewerInputReaderW(ViewerCore viewerCore) {
        this.viewer = viewerCore;
    }

    @Override
    public final boolean handle(DataInput dataInput) throws IOException {
        return ViewerCore.readViewportInfo(this.viewer, dataInput);
    }
}
