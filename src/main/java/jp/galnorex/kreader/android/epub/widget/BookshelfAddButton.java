/*
 * Wraps an inflated floating action button and tints it from a skin setting. Constructing the view
 * submits a BookshelfAddStartTask to DispatcherPool before the button is attached. The static
 * addBook posts a BookshelfAddStopTask to the UI thread through ThreadUtils, and openAddMenu only
 * asks a BookshelfViewPagerActivity context to refresh its shelf title. The static methods use the
 * context passed in, not any button instance.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.db.SkinSettingDao;
import app.dialog.BookshelfAddStartTask;
import app.dialog.BookshelfAddStopTask;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.welvimex.chromium.base.ThreadUtils;

public class BookshelfAddButton extends FrameLayout {

    private FloatingActionButton fab;
    private Context context;

    public BookshelfAddButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookshelfAddButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        // Inflating with a null root drops the layout root's layout_ attributes; addView at the
        // end gives it FrameLayout's default params instead.
        View view = LayoutInflater.from(context).inflate(2131492941, null);
        fab = view.findViewById(2131296854);
        fab.setImageResource(2131231182);

        // Each constructed button submits its own task, so inflating the view twice submits two.
        BookshelfAddStartTask addStartBgTask = new BookshelfAddStartTask(context);
        DispatcherPool.getInstance().execute(addStartBgTask);

        this.addView(view);
    }

    public static void addBook(Context context) {
        runAddOnUiThread(context);
    }

    public static void openAddMenu(Context context) {
        triggerAddInActivity(context);
    }

    /**
     * Does nothing unless the context itself is a BookshelfViewPagerActivity. A ContextWrapper
     * around one does not match. The activity re-skins its current shelf, which styles the new
     * button (applyBoardBackground calls applyStyle).
     */
    private static void triggerAddInActivity(Context context) {
        if (context instanceof BookshelfViewPagerActivity) {
            BookshelfViewPagerActivity activity = (BookshelfViewPagerActivity) context;
            activity.refreshShelfTitle();
        }
    }

    private static void runAddOnUiThread(Context context) {
        Runnable addStopTask = new BookshelfAddStopTask(context);
        ThreadUtils.runOnUiThread(addStopTask);
    }

    public void applyStyle(SkinSettingDao.SkinSetting skin) {
        int skinId = skin.theme;
        // Themes 1 and 2 take a color resource for the button fill; any other theme keeps 0, a
        // fully transparent tint.
        int backgroundColor = 0;

        if (1 == skinId) {
            backgroundColor = ContextCompat.getColor(context, 2131099687);
            fab.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));

            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
            // addButtonIcon must hold a valid color. SRC_IN paints the icon's shape in that color.
            int colorFilter = Color.parseColor(skin.addButtonIcon);
            fab.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        } else if (2 == skinId) {
            backgroundColor = ContextCompat.getColor(context, 2131099820);
            fab.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));

            int colorFilter = Color.parseColor(skin.addButtonIcon);
            fab.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        } else {
            fab.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));

            int colorFilter = Color.parseColor(skin.addButtonIcon);
            fab.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

}
