/*
 * Screen that shows the rights page from the app's assets in a WebView, using the tw page for the
 * tw build variant and the default page otherwise. onCreate sets the layout, the title and the
 * close handler, and marks the footer's more button as selected. onStart loads the page, blocks
 * long-press selection and asks for algorithmic darkening where the platform supports it. Closing
 * through either static entry point finishes the activity.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

import app.dialog.RightsClickListener;

import app.db.BookshelfStore2;

public class RightsActivity extends KreaderBaseActivity {

    /**
     * This handler and handleBackClicked both go to the same private closeScreen.
     */
    public static void dispatchCloseClicked(RightsActivity activity, View view) {
        activity.closeScreen(view);
    }

    @Override
    protected void onDataReady() { }

    @Override
    protected void onStartupComplete() { }

    @Override
    protected BookshelfStore2 createMenuModel() { return null; }

    @Override
    protected void onCreate(Bundle s) {

        super.onCreate(s);
        setContentView(R.layout.activity_rights);
        setTitle(ApplicationStatus.appTitle);

        ImageView imageView = (ImageView) findViewById(R.id.close_rights_btn);
        imageView.setOnClickListener(new RightsClickListener(this));

        FooterView tb = (FooterView) findViewById(R.id.footer_view);
        Button btn = (Button) tb.findViewById(R.id.menu_more);
        // Marks the footer's more button as selected while this screen is shown.
        btn.setSelected(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        WebView wv = (WebView) findViewById(R.id.rights_web);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wv.setWebViewClient( new WebViewClient() );

        // This runs on every onStart, so the page reloads each time the activity becomes visible
        // again.
        if (BuildVariant.isTwBuild()) {
            wv.loadUrl("file:///android_asset/rights_tw.html");
        } else {
            wv.loadUrl("file:///android_asset/rights.html");
        }

        // ロングタップでの選択等を無効とする
        wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView starts no text selection
                // or context menu.
                return true;
            }
        });
        wv.setLongClickable(false);

        applyForceDark(wv.getSettings());
    }

    private void closeScreen(View view) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Darkening is requested only on API 33 and later, whose WebView holds the setting (the
     * androidx.webkit served here, 1.4.0, has no compat call for it); otherwise the page keeps its
     * own colours.
     */
    public static void applyForceDark(WebSettings ws) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        ws.setAlgorithmicDarkeningAllowed(true);
    }

    public static void handleBackClicked(RightsActivity activity, View view) {
        activity.closeScreen(view);
    }
}
