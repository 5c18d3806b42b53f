/*
 * Input reader whose handle passes the held viewer and the stream to ViewerCore.readNavigationInfo
 * and returns that method's boolean result unchanged.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public final class ViewerInputReaderQ implements ViewerCore.ViewerInputReader {
    public final ViewerCore viewer;

    public ViewerInputReaderQ(ViewerCore viewerCore) {
        this.viewer = viewerCore;
    }

    @Override
    public final boolean handle(DataInput dataInput) throws IOException {
        return ViewerCore.readNavigationInfo(this.viewer, dataInput);
    }
}
