package app.endpoints;

import android.content.Context;

public class ContentFileEndpoints extends StoreEndpoints {

    public ContentFileEndpoints(Context context) {
        super(context);
    }

    /**
     * A preview is the book's trial file; the content id fills the one placeholder.
     */
    public String getUrlFormat(boolean secure, boolean preview) {
        return secure(secure) + (preview ? "/preview/%s" : "/content/%s");
    }
}
