package jp.galnorex.kreader.android.epub.support;

import java.io.Serializable;

public class StyleSizeData implements Serializable {

    @jsonmapping.Included
    @jsonmapping.JsonKey("styleSize")
    String styleSize;

    public void setStyleSize(String styleSize) {
        this.styleSize = styleSize;
    }
}
