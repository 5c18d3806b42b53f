package web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Pattern;

/**
 * The WebViewClient that the app's web screens (login, store, my page, audiobooks) build on. It
 * keeps the activity that hosts the WebView and opens the app's own "open outside" links, which
 * carry the target in their url parameter, in the system's browser instead of the WebView.
 */
public class BaseWebViewClient extends WebViewClient {

    /**
     * A view that opens a url itself rather than in the current page.
     */
    public interface UrlOpener {
        void openUrl(String url);
    }

    private static final String SCHEME = "(galnorex|twbwapp|thbwapp)[3]*://";
    /** App links whose url parameter opens in the system browser. */
    public static final Pattern openBrowserPattern = Pattern.compile(SCHEME + "open-url\\?.*url=.*");
    /** App links whose url parameter opens in the native browser. */
    public static final Pattern openExternalPattern = Pattern.compile(SCHEME + "open-native-browser\\?.*url=.*");
    /** App links that end the web flow: the WebView cannot load them, and the screen closes. */
    public static final Pattern finishOnErrorPattern = Pattern.compile(SCHEME + "close-browser\\?*.*");

    private Activity activity;

    public BaseWebViewClient(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (openBrowserPattern.matcher(url).matches() || openExternalPattern.matcher(url).matches()) {
            String target = Uri.parse(url).getQueryParameter("url");
            if (target != null && !target.isEmpty()) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                } catch (ActivityNotFoundException e) {
                    // No installed app can open the target; stay on the current page.
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (failingUrl != null && finishOnErrorPattern.matcher(failingUrl).matches()) {
            activity.finish();
            return;
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
