/*
 * Button that opens a CustomDrawerLayout from its start edge and carries a badge. The drawer must
 * be passed in through setDrawerLayout; until then a click only shows an alert. The badge is
 * recomputed on every draw of this view from the stored token and a preference flag, so it is
 * shown only when a token exists and an auto-sync conflict is recorded.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.auth.token.TokenStore;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class MenuOpenButton extends FrameLayout {

    private CustomDrawerLayout drawerLayout;
    /**
     * Kept for the alert dialog in the click handler and for the badge checks on each draw.
     */
    private Context context;
    private View menuView;

    public MenuOpenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateView(context);
        setUpButtons(context);
    }

    private void inflateView(Context context) {
        menuView = View.inflate(context, R.layout.menu_view, null);
        addView(menuView);
    }

    private void setUpButtons(final Context context) {
        ImageButton button = menuView.findViewById(R.id.openMenu);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no drawer set, the user is told and nothing is opened.
                if (drawerLayout == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder( context);
                    builder.setMessage("レイアウトが設定されていません。");
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                    return;
                }

                InputMethodManager inputMethodManager =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden first so it does not stay over the opened drawer.
                inputMethodManager.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first; a visibility change below asks for another pass, so the
        // changed badge shows on the next draw.
        super.dispatchDraw(canvas);
        if (KReaderLog.enabled)
            KReaderLog.debug("★★★ メニューボタンのバッジ表示を更新 ★★★");

        final View badge = menuView.findViewById(R.id.menu_badge);
        // Layouts that have no badge view skip the update.
        if (badge == null) {
            return;
        }

        // Without a token the badge is hidden whatever the conflict flag says.
        if (new TokenStore(context).hasToken() == false) {
            badge.setVisibility(View.GONE);
            return;
        }

        if (AppPreferences.isAutoSyncConflict(context) == true) {
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    public void setDrawerLayout(CustomDrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }
}
