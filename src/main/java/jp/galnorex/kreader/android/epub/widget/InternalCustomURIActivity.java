/*
 * Screen that shows a fixed remote page in a WebView with JavaScript and DOM storage switched on.
 * Its startup hooks do nothing and it supplies no menu model.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.db.BookshelfStore2;

public class InternalCustomURIActivity extends KreaderBaseActivity {

    @Override
    protected void onDataReady() { }

    @Override
    protected void onStartupComplete() { }

    @Override
    protected BookshelfStore2 createMenuModel() { return null; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_uri);
        WebView webView = findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        // Both settings are applied before loadUrl, so the page has scripts and storage from its
        // first load.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.loadUrl("https://assets.example/quality/custom_uri.html");
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
