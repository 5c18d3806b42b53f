package app.endpoints;

import android.content.Context;

public class FileDownloadEndpoints extends StoreEndpoints {

    public FileDownloadEndpoints(Context context) {
        super(context);
    }

    /**
     * The file's name on the server fills the one placeholder.
     */
    public String getUrlFormat() {
        return baseUrl + "/files/%s";
    }
}
