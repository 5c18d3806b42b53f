package app.reader.glue;

import org.json.JSONException;
import org.json.JSONObject;

import jp.galnorex.kreader.android.epub.support.JsonUtils;

/**
 * The series of the book just read, as the reading-position response gives it; the finish-reading
 * screen reads its id and its number of volumes. Absent keys give 0.
 */
public class BaseActivity {
    private final int seriesId;
    private final int volumeCount;

    public BaseActivity(JSONObject json) throws JSONException {
        this.seriesId = JsonUtils.optInt("seriesId", 0, json);
        this.volumeCount = JsonUtils.optInt("volumeCount", 0, json);
    }

    public int getSeriesId() {
        return seriesId;
    }

    public int getVolumeCount() {
        return volumeCount;
    }
}
