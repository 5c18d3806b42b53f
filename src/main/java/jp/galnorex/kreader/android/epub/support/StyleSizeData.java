/*
 * Holds one style size string, serialized by Gson under the JSON key styleSize; @Expose includes
 * it when the Gson instance honours expose annotations.
 */
package jp.galnorex.kreader.android.epub.support;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StyleSizeData implements Serializable {

    @Expose
    @SerializedName("styleSize")
    String styleSize;

    public void setStyleSize(String styleSize) {
        this.styleSize = styleSize;
    }
}
