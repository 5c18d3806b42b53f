/*
 * A reader menu bar that is inflated from a layout and sits inside a PreviousFlipperActivity. It
 * reads page count, current page and reading direction from that activity to drive a seek bar, and
 * sends page jumps, settings, exit and the help URL back to it. The screen-rotation checkbox reads
 * and writes the application's viewer settings. After a change in direction or page count, the
 * owner calls refreshSeekBar so that the drawable and the page-to-progress mapping are rebuilt
 * together.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.sync.UrlBuilder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

import util001.framework.init.AppStrings;

public class PreviousMenu extends LinearLayout {

    /**
     * This is the two-argument constructor used when the view is inflated from XML, so all set-up
     * runs here.
     */
    public PreviousMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews()
    {
        // The children must be inflated into this layout before any findViewById call below, or
        // those calls would return null.
        inflate(getContext(), 2131493137, this);
        
        setupButtonListeners();
        
        disableButtons();
        
        setupOrientationCheckBox();
        
        // The expand section starts shown or hidden from the stored viewer setting rather than
        // from the layout's default.
        setExpandMenuVisibility(((ApplicationStatus) getActivity().getApplication())
                .getViewerSettings().isExpandFooterMenu());
    }
    
    /**
     * The view's context must be a PreviousFlipperActivity; any other host makes this cast, and
     * every action that uses it, throw ClassCastException.
     */
    private PreviousFlipperActivity getActivity()
    {
        return (PreviousFlipperActivity) getContext();
    }
    
    private void setupButtonListeners()
    {
        findViewById(2131297330).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view)
            {
                openHomePage();
            }
        });
        
        findViewById(2131297824).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view)
            {
                exitReader();
            }
        });
        
        findViewById(2131297776).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view)
            {
                getActivity().openSettings();
            }
        });
    }
    
    /**
     * These four pairs of views are switched off on every inflation, and nothing in this class
     * switches them back on.
     */
    private void disableButtons()
    {
        findViewById(2131297480).setEnabled(false);
        findViewById(2131297481).setEnabled(false);
        
        findViewById(2131297526).setEnabled(false);
        findViewById(2131297527).setEnabled(false);
        
        findViewById(2131297885).setEnabled(false);
        findViewById(2131297886).setEnabled(false);
        
        findViewById(2131297038).setEnabled(false);
        findViewById(2131297039).setEnabled(false);
    }
    
    private void setupSeekBar()
    {
        SeekBar seekBar = (SeekBar) findViewById(2131297809);
        // Progress runs from 0 to total-1, one step per page. For example, a 10-page book gives a
        // maximum of 9.
        seekBar.setMax(getActivity().getTotalPage() - 1);
        
        // In ltr order, page n maps to progress n-1. Otherwise the bar is mirrored. With 10 pages,
        // page 3 maps to progress 9-2=7, so the first page sits at the right end.
        if (getActivity().getReadingDirection().equals("ltr") == true)
        {
            seekBar.setProgress(getActivity().getCurrentPage() - 1);
        }
        else
        {
            seekBar.setProgress(seekBar.getMax() - (getActivity().getCurrentPage() - 1));
        }
        
        // The label preview and the jump use the same mapping. In rtl order, progress 7 of a
        // 10-page book shows and jumps to page 10-7=3, which matches the progress set above.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                if (getActivity().getReadingDirection().equals("ltr") == true)
                {
                    ((TextView) (getActivity().findViewById(2131297625))).setText((progress + 1) + AppStrings.pageSeparator + getActivity().getTotalPage());
                }
                else
                {
                    ((TextView) (getActivity().findViewById(2131297625))).setText((getActivity().getTotalPage() - progress) + AppStrings.pageSeparator + getActivity().getTotalPage());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
                // The page label is shown only while the thumb is being dragged. It is filled at
                // once so it never shows a stale number before the first change.
                getActivity().findViewById(2131297625).setVisibility(VISIBLE);
                if (getActivity().getReadingDirection().equals("ltr") == true)
                {
                    ((TextView) (getActivity().findViewById(2131297625))).setText((bar.getProgress() + 1) + AppStrings.pageSeparator + getActivity().getTotalPage());
                }
                else
                {
                    ((TextView) (getActivity().findViewById(2131297625))).setText((getActivity().getTotalPage() - bar.getProgress()) + AppStrings.pageSeparator + getActivity().getTotalPage());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
                if (getActivity().getReadingDirection().equals("ltr") == true)
                {
                    // The jump happens only on release, not on every onProgressChanged, so
                    // dragging across many pages does not trigger a page change for each one.
                    getActivity().jumpToPage((bar.getProgress()) + 1);
                }
                else
                {
                    getActivity().jumpToPage(getActivity().getTotalPage() - (bar.getProgress()));
                }
                
                getActivity().findViewById(2131297625).setVisibility(GONE);
            }
        });
    }
    
    @SuppressWarnings("deprecation")
    private void updateSeekBarDrawable()
    {
        SeekBar seekBar = (SeekBar) findViewById(2131297809);

        Drawable drawable;
        
        if (getActivity().getReadingDirection().equals("ltr") == true)
        {
            // The progress drawable is picked by reading direction so the filled side follows the
            // mirrored mapping.
            drawable = getResources().getDrawable(2131231303);
        }
        else
        {
            drawable = getResources().getDrawable(2131231388);
        }

        seekBar.setProgressDrawable(drawable);
        
        // Re-apply progress and layout so the new drawable is drawn
        int progress = seekBar.getProgress();
        seekBar.setProgress(0);
        seekBar.setProgress(progress);
        // Moving the left edge out by one pixel and then back leaves the bounds unchanged but
        // forces a new layout pass.
        seekBar.layout(seekBar.getLeft() - 1, seekBar.getTop(), seekBar.getRight(), seekBar.getBottom());
        seekBar.layout(seekBar.getLeft() + 1, seekBar.getTop(), seekBar.getRight(), seekBar.getBottom());
    }
    
    public void hide()
    {
        findViewById(2131297247).setVisibility(GONE);
    }
    
    public boolean isHidden()
    {
        // isHidden and isMenuVisible are not exact opposites. If the menu view is INVISIBLE, both
        // return false.
        return (findViewById(2131297247).getVisibility() == GONE);
    }
    
    public boolean isMenuVisible()
    {
        return (findViewById(2131297247).getVisibility() == VISIBLE);
    }
    
    public void openHomePage()
    {
        // The help URL is built from the application context and opened with ACTION_VIEW, so
        // whichever app handles the URL shows it outside this activity.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(
                        UrlBuilder.getHelpViewerUrl(getActivity().getApplicationContext())
                        ));
        getActivity().startActivity(intent);
    }
    
    public void exitReader()
    {
        getActivity().finish();
    }
    
    public void setupOrientationCheckBox()
    {
        CheckBox orientationCheckBox = (CheckBox) findViewById(2131297775);
        // The listener is detached before setChecked so that restoring the saved state does not
        // fire the callback and write the settings back.
        orientationCheckBox.setOnCheckedChangeListener(null);
        // The checkbox shows the inverse of the stored rotation flag. Checked means the rotation
        // mode setting is false.
        orientationCheckBox.setChecked(!((ApplicationStatus) getActivity().getApplication()).getViewerSettings().isRotationModeOfScreen());
        
        orientationCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The orientation request is attempted first. If it throws IllegalStateException,
                // the error is ignored and the setting below is still saved and applied.
                try
                {
                    if (isChecked == true)
                    {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    else
                    {
                        getActivity().lockOrientation();
                    }
                }
                catch (IllegalStateException e)
                {
                    // No-op
                }
                    
                ((ApplicationStatus) getActivity().getApplication()).getViewerSettings().setRotationModeOfScreen(!isChecked);
                ((ApplicationStatus) getActivity().getApplication()).applyViewerSettings();
            }
        });
    }
    
    public void refreshSeekBar()
    {
        // The drawable is replaced before setupSeekBar resets the maximum and progress, so the
        // redraw uses the new drawable with the current page count.
        updateSeekBarDrawable();
        setupSeekBar();
    }
    
    public void show()
    {
        findViewById(2131297247).setVisibility(VISIBLE);
    }
    
    public void setExpandMenuVisibility(boolean visibility)
    {
        findViewById(2131297774).setVisibility(visibility == true ? VISIBLE : GONE);
    }
    
    public void setProgressBarVisible(boolean visible)
    {
        // A true value shows the seek bar and hides the other view. False does the reverse, so
        // exactly one of the two is visible.
        if (visible == true)
        {
            findViewById(2131297685).setVisibility(GONE);
            findViewById(2131297809).setVisibility(VISIBLE);
        }
        else
        {
            findViewById(2131297685).setVisibility(VISIBLE);
            findViewById(2131297809).setVisibility(GONE);
        }
    }
    
    /**
     * The argument is a one-based page number, not a raw progress value. It uses the same
     * direction-dependent mapping as setupSeekBar. For example, page 3 of 10 in rtl order gives
     * progress 10-3=7.
     */
    public void setSeekBarProgress(int progress)
    {
        SeekBar seekBar = (SeekBar) findViewById(2131297809);
        
        if (getActivity().getReadingDirection().equals("ltr") == true)
        {
            seekBar.setProgress(progress - 1);
        }
        else
        {
            seekBar.setProgress(getActivity().getTotalPage() - progress);
        }
        
    }
}
