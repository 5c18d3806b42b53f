package jp.galnorex.kreader.android.epub;

import android.content.res.AssetManager;
import java.io.IOException;
import java.util.TreeSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * The host's asset listing as Android lists a folder: its own files and folders. Robolectric's
 * (4.18.1) names each file below the folder by its whole path under it ("101/settings.json"), so
 * the first start could not find the bundled shelf designs under skins/v2. Registered in
 * robolectric.properties for the tests and the start.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class HostAssetListing extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null) return null;
        TreeSet<String> names = new TreeSet<>();
        for (String name : all) names.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        return names.toArray(new String[0]);
    }
}
