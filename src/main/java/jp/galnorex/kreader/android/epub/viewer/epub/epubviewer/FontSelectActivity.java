/*
 * Hosts the font list fragment and, each time the screen pauses, asks the application object to
 * apply the current viewer settings, so choices made in the list take effect when the user leaves.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;

import fontlist.FontListFragment;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

public class FontSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
        }

        setContentView(R.layout.activity_domain_fontselect);

        // After recreation the fragment manager restores the existing fragment, so the list is
        // added only on a fresh start and a second copy never lands in the container.
        if (savedInstanceState != null) return;

        FontListFragment f = new FontListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fontselect_container, f).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ApplicationStatus app = (ApplicationStatus) getApplication();
        app.applyViewerSettings();

    }
}
