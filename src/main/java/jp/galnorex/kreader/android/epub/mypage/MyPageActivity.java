package jp.galnorex.kreader.android.epub.mypage;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.sync.UrlBuilder;

import java.util.Locale;

import jp.galnorex.kreader.android.epub.auth.AuthHelper;
import jp.galnorex.kreader.android.epub.store.WebBrowserStoreActivity;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.welvimex.chromium.device.mojom.ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0;

import tw.com.galnorex.R;

import common.util.text.codec.StringDecoder;

public class MyPageActivity extends WebBrowserStoreActivity {

    static {
        ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0.a();
    }

    // Returns true when the key should go on to the default handling.
    protected boolean handleBackKey(int keyCode, KeyEvent event) {
        boolean drawerOpen = getDrawer().isOpen();
        if(!drawerOpen){
            return true;
        }
        closeDrawer();
        return false;
    }

    @Override
    public void onWebReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (AuthHelper.isRestricted(getApplicationContext())) {
            super.onCreate(savedInstanceState);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.MY_PAGE_ACTIVITY_1)
                    .setPositiveButton(R.string.OK, null)
                    .show();
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        if (BuildVariant.isTwBuild()) {
            setTitle(StringDecoder.decode("R^]XCTZ\\]K\u96e1\u5b4b\u66e4", 176));
        } else if (BuildVariant.isThBuild()) {
            setTitle(StringDecoder.decode("FBMiyke,hL`\u007fz2Aqtrrj", 5));
        } else {
            setTitle(StringDecoder.decode("DHGB\u260c\\MAEJB", 6));
        }

        setContentView(R.layout.mypage);

        FrameLayout frame = (FrameLayout) findViewById(R.id.BrowserFrame);

        // add browser view
        ViewGroup parent = ((ViewGroup) getWebView().getParent());
        if (parent != null) {
            parent.removeView(getWebView());
        }
        frame.addView(getWebView());

        boolean blankpage = restoreState(savedInstanceState);
        // call url
        if (!blankpage) {
            boolean hasModeExtra = getIntent().hasExtra(StringDecoder.decode("&-\u00026$%/!?/", 2145));
            if (hasModeExtra && getIntent().getBooleanExtra(StringDecoder.decode("dkDtfkac}i", 3), false)) {
                getWebView().loadUrl(UrlBuilder.getFullUrl(StringDecoder.decode(")jq&nn|bz r~}xg*zvv~'", 6) + Locale.getDefault().getLanguage(), getApplicationContext()));
            } else {
                // default page
                getWebView().loadUrl(UrlBuilder.getFullUrl(StringDecoder.decode(" }h=cfzp~t|%w}sy\"", 47) + Locale.getDefault().getLanguage(), getApplicationContext()));
            }
        }

        setupDrawer(R.id.drawer_layout, R.id.drawermenu, R.id.MenuOpenButton);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!handleBackKey(keyCode, event)) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDrawerContents();
    }

}
