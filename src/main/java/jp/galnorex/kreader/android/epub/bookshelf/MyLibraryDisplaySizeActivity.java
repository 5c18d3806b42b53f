/*
 * Lets the user choose between the large and small sizes for the my-book view and saves the choice
 * in AppPreferences. onCreate checks the radio button that matches the stored value, then attaches
 * click listeners to the preview image and both radio buttons. The static onSmallClick,
 * onLargeClick and onCloseClick methods take the activity as an explicit argument and forward to
 * private handlers. A size pick is saved at once, with no confirm step, and closing simply
 * finishes the activity.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.DisplaySizeClickListener;
import app.bookshelf.ui.DisplaySizeSecondClickListener;
import app.bookshelf.ui.DisplaySizeThirdClickListener;
import app.db.BookshelfStore2;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.BaseBookView;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class MyLibraryDisplaySizeActivity extends KreaderBaseActivity {

    private ImageView mImagePreview;

    private RadioButton mLargeSizeRadio;

    private RadioButton mSmallSizeRadio;

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        setContentView(2131493096);

        mImagePreview = (ImageView) findViewById(R.id.img_preview);
        mLargeSizeRadio = (RadioButton) findViewById(R.id.rad_large_size);
        mSmallSizeRadio = (RadioButton) findViewById(R.id.rad_small_size);
        // The stored size is matched by comparing strings against the enum's toString values, so
        // the stored text must match them exactly.
        String size = AppPreferences.getMyBookDisplaySize(this);
        boolean largeSize = size.equals(BaseBookView.ViewSize.LAGER.toString());
        if (largeSize) {
            mLargeSizeRadio.setChecked(true);
        } else {
            // If the stored value matches neither size, both radio buttons stay unchecked.
            boolean smallSize = size.equals(BaseBookView.ViewSize.SMALL.toString());
            if (smallSize) {
                mSmallSizeRadio.setChecked(true);
            }
        }
        mImagePreview.setOnClickListener(new DisplaySizeClickListener(this));
        mLargeSizeRadio.setOnClickListener(new DisplaySizeSecondClickListener(this));
        mSmallSizeRadio.setOnClickListener(new DisplaySizeThirdClickListener(this));

        FooterView footerView = (FooterView)findViewById(R.id.footer);
        Button myLibraryButton = (Button)footerView.findViewById(R.id.btn_library);
        // Marks the library tab in the shared footer as the active one.
        myLibraryButton.setSelected(true);

    }

    public static void onSmallClick(MyLibraryDisplaySizeActivity _self, View _view) {
        _self.selectSmallSize(_view);
    }

    public static void onLargeClick(MyLibraryDisplaySizeActivity _self, View _view) {
        _self.selectLargeSize(_view);
    }

    public static void onCloseClick(MyLibraryDisplaySizeActivity _self, View _view) {
        _self.closeScreen(_view);
    }

    private void closeScreen(View _view) {
        finish();
    }

    /**
     * The preference is written on each tap. The radio's checked state is left to the widget.
     */
    private void selectLargeSize(View _view) {
        AppPreferences.setMyBookDisplaySize(this, BaseBookView.ViewSize.LAGER.toString());
    }

    private void selectSmallSize(View _view) {
        AppPreferences.setMyBookDisplaySize(this, BaseBookView.ViewSize.SMALL.toString());
    }

    @Override
    protected void onDataReady() {}

    @Override
    protected void onStartupComplete() {}

    /**
     * This screen supplies no menu model.
     */
    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }
    
    @Override
    public void finish() {
        super.finish();
    }

}
