/*
 * A small window-style activity with two checkboxes that toggle the status-bar and navigation-bar
 * settings stored in the default SharedPreferences. Each toggle saves the new value, marks the
 * result as RESULT_OK, and notifies the application-held listener if one is registered. The window
 * is sized to 90% of the display width and resized again on configuration changes. A touch outside
 * the window or the back key closes it.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

public class ScreenBarControlActivity extends ScreenAwareActivity {

    private SharedPreferences preferences;
    
    @Override
    protected BookshelfStore2 createMenuModel()
    {
        // No model is supplied: createDefaultModel returns null here.
        return createDefaultModel();
    }
    
    private void setupNavigationBarCheckBox()
    {
        CheckBox checkbox = (CheckBox) findViewById(2131297570);
        checkbox.setOnCheckedChangeListener(null);
        // The default is true for the navigation bar but false for the status bar, so both
        // checkboxes show those values until the user changes them.
        checkbox.setChecked(preferences.getBoolean(
                "NavigationBarSetting",
                true));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                
                editor.putBoolean("NavigationBarSetting", isChecked);
                
                // apply writes asynchronously, so the value is already updated in memory for
                // readers in this process before it reaches disk.
                editor.apply();
                
                // RESULT_OK with an empty Intent tells the caller that at least one setting
                // changed. If nothing is toggled, the result stays at the activity default.
                setResultOk();
                
                ListenerHolder listenerHolder = ((ApplicationStatus) getApplication()).getAccountInfo();
                
                if (listenerHolder != null)
                {
                    // The listener is called with false after every change, but only if the
                    // application currently holds a ListenerHolder.
                    listenerHolder.getListener().onResult(false);
                }
            }
        });
    }

    private void setResultOk()
    {
        setResult(RESULT_OK, new Intent());
    }
    
    @Override
    protected void onDataReady()
    {
        
    }

    @Override
    protected void onStartupComplete()
    {
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(2131493147);
        
        updateWindowWidth(null);
        
        // The preferences must be loaded before the checkbox set-up, because both set-up methods
        // read them right away.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        setupStatusBarCheckBox();
        setupNavigationBarCheckBox();
    }

    @Override
    protected void onDestroy()
    {
        // The field is cleared during destruction. Any checkbox callback that arrives after this
        // point would hit a null preferences field.
        preferences = null;
        
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        updateWindowWidth(newConfig);
    }
    
    private void updateWindowWidth(Configuration configuration) {
        int displayWidth = getDisplaySize(configuration).x;
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The width is 90% of the display width, truncated. For example, a 1080-pixel display
        // gives a 972-pixel window.
        lp.width = (int) (displayWidth * 0.9);
        
        getWindow().setAttributes(lp);
    }

    private void setupStatusBarCheckBox()
    {
        CheckBox checkbox = (CheckBox) findViewById(2131297881);
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(preferences.getBoolean(
                "StatusBarSetting",
                false));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                
                editor.putBoolean("StatusBarSetting", isChecked);
                
                editor.apply();
                
                setResultOk();
                
                ListenerHolder listenerHolder = ((ApplicationStatus) getApplication()).getAccountInfo();
                
                if (listenerHolder != null)
                {
                    listenerHolder.getListener().onResult(false);
                }
            }
        });
    }

    protected BookDatabase createDefaultModel()
    {
        return null;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            // Only ACTION_DOWN is checked, so a gesture that starts inside the window and moves
            // outside it does not close the activity.
            case MotionEvent.ACTION_DOWN :
                final Rect rect = new Rect();
                getWindow().getDecorView().getHitRect(rect);
                
                boolean contained = rect.contains(Float.valueOf(ev.getX()).intValue(), Float.valueOf(ev.getY()).intValue());
                
                // A touch outside the dialog window closes it
                if (contained == false)
                {
                    finish();
                }
                
                break;
        }

        // The event still goes to the superclass after finish, so the touch is delivered normally.
        return super.dispatchTouchEvent(ev);
    }
    
    public void onClickNavigationbarRow(View row)
    {
        CheckBox checkBox = (CheckBox) row.findViewById(2131297570);
        
        // Toggling the checkbox fires its change listener, so a tap on the row saves the setting
        // just like a tap on the box.
        checkBox.setChecked(!checkBox.isChecked());
    }
    
    public void onClickStatusbarRow(View row)
    {
        CheckBox checkBox = (CheckBox) row.findViewById(2131297881);
        
        checkBox.setChecked(!checkBox.isChecked());
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_BACK :
                // Any event with KEYCODE_BACK, whether press or release, finishes the activity.
                // Returning true keeps the superclass from handling the key as well.
                finish();
                
                return true;
        }
        
        return super.dispatchKeyEvent(event);
    }
}
