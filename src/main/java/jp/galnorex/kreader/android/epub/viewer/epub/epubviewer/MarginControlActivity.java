/*
 * Shows a window nine-tenths as wide as the display where the reader's top, left/right and bottom
 * margins are edited, each through a linked seek bar and text field, along with a headline check
 * box. onCreate copies the stored margins into the three int fields and then binds the widgets.
 * Seek bar releases and "done" in a text field write to the shared viewer settings and call
 * markSettingsChanged first. The back key, a tap outside the window and the OK button all go
 * through onOkButton, which commits any edited text and closes the activity.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

public class MarginControlActivity
  extends ScreenAwareActivity
{
  public static int maxMarginOne;
  public static int maxMarginThree;
  public static int maxMarginTwo;
  private EpubViewerSettings settings;
  /**
   * Last committed top margin. It is the fallback for empty text and the baseline that onOkButton
   * compares against; marginTwo and marginThree do the same for left/right and bottom.
   */
  private int marginOne;
  private int marginThree;
  private int marginTwo;

  /**
   * Picks the per-field upper limits once per class load: a TW build allows 250/100/200 for fields
   * one/two/three, other builds allow 100 for each.
   */
  static
  {
    if (BuildVariant.isTwBuild())
    {
      maxMarginOne = 250;
      maxMarginTwo = 100;
      maxMarginThree = 200;
    }
    else
    {
      maxMarginOne = 100;
      maxMarginTwo = 100;
      maxMarginThree = 100;
    }
  }

  private void applyWindowWidth(Configuration configuration)
  {
    int displayWidth = getDisplaySize(configuration).x;
    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    // Truncates to 90% of the display width, e.g. 1080 px gives 972.
    layoutParams.width = (int)(displayWidth * 0.9D);
    getWindow().setAttributes(layoutParams);
  }

  /**
   * Field 1 is top, 2 is left/right and 3 is bottom; any other value returns before a listener is
   * attached. The fallback and limit are read once here and do not follow later changes to the
   * margin fields.
   */
  private void bindEditField(final int field, int editTextId, final int seekBarId)
  {
    int defaultValue;
    int max;
    if (field == 1)
    {
      defaultValue = this.marginOne;
      max = ((SeekBar)findViewById(2131297523)).getMax();
    }
    else if (field == 2)
    {
      defaultValue = this.marginTwo;
      max = ((SeekBar)findViewById(2131297518)).getMax();
    }
    else if (field == 3)
    {
      defaultValue = this.marginThree;
      max = ((SeekBar)findViewById(2131297514)).getMax();
    }
    else
    {
      return;
    }
    EditText editText = (EditText)findViewById(editTextId);
    editText.setSelection(editText.getText().length());
    final int fallback = defaultValue;
    final int limit = max;
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
      {
        // 6 is the "done" IME action
        if (6 != actionId)
          return false;
        // E.g. with limit 100, "150" becomes 100, "abc" becomes 100, and empty text becomes the
        // fallback.
        String text = Integer.toString(MarginControlActivity.this.parseClampedValue(view.getText(), fallback, limit));
        view.setText(text);
        ((SeekBar)MarginControlActivity.this.findViewById(seekBarId)).setProgress(Integer.parseInt(text));
        ((EditText)view).setSelection(text.length());
        MarginControlActivity.this.markSettingsChanged();
        if (field == 1)
        {
          MarginControlActivity.this.settings.setMarginTop(Integer.parseInt(text));
          MarginControlActivity.this.marginOne = Integer.parseInt(text);
        }
        else if (field == 2)
        {
          MarginControlActivity.this.settings.setMarginLeftRight(Integer.parseInt(text));
          MarginControlActivity.this.marginTwo = Integer.parseInt(text);
        }
        else if (field == 3)
        {
          MarginControlActivity.this.settings.setMarginBottom(Integer.parseInt(text));
          MarginControlActivity.this.marginThree = Integer.parseInt(text);
        }
        // Returning false leaves the action unconsumed, so the editor's default "done" handling
        // still runs.
        return false;
      }
    });
  }

  private void bindHeadlineCheckBox()
  {
    CompoundButton checkBox = (CheckBox)findViewById(2131297327);
    // The listener is detached first so that loading the stored state does not run the callback
    // and write the setting back.
    checkBox.setOnCheckedChangeListener(null);
    checkBox.setChecked(((ApplicationStatus)getApplicationContext()).getViewerSettings().isHeadline());
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked)
      {
        MarginControlActivity.this.settings.setHeadline(checked);
        ((ApplicationStatus)MarginControlActivity.this.getApplication()).getAccountInfo().getListener().onResult(false);
      }
    });
  }

  private void bindSeekBars()
  {
    SeekBar topBar = (SeekBar)findViewById(2131297523);
    SeekBar sideBar = (SeekBar)findViewById(2131297518);
    SeekBar bottomBar = (SeekBar)findViewById(2131297514);
    // No listeners are attached yet, so these calls do not fill the text fields.
    topBar.setProgress(this.settings.getMarginTop());
    sideBar.setProgress(this.settings.getMarginLeftRight());
    bottomBar.setProgress(this.settings.getMarginBottom());
    // If the bar clamped the stored value, the bar is set again and the text field is not filled.
    // E.g. setting 120 with bar max 100 gives progress 100 ≠ 120. Otherwise the stored value is
    // written into the text field directly.
    if (topBar.getProgress() != this.settings.getMarginTop())
      topBar.setProgress(this.settings.getMarginTop());
    else
      ((TextView)findViewById(2131297524)).setText(String.valueOf(this.settings.getMarginTop()));
    if (sideBar.getProgress() != this.settings.getMarginLeftRight())
      sideBar.setProgress(this.settings.getMarginLeftRight());
    else
      ((TextView)findViewById(2131297519)).setText(String.valueOf(this.settings.getMarginLeftRight()));
    if (bottomBar.getProgress() != this.settings.getMarginBottom())
      bottomBar.setProgress(this.settings.getMarginBottom());
    else
      ((TextView)findViewById(2131297515)).setText(String.valueOf(this.settings.getMarginBottom()));
    // Run after onCreate has filled the margin fields, because bindEditField copies them as
    // fallbacks.
    bindEditField(1, 2131297524, 2131297523);
    bindEditField(2, 2131297519, 2131297518);
    bindEditField(3, 2131297515, 2131297514);
    topBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        EditText editText = (EditText)MarginControlActivity.this.findViewById(2131297524);
        editText.setText(String.valueOf(progress));
        editText.setSelection(String.valueOf(progress).length());
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        MarginControlActivity.this.markSettingsChanged();
        MarginControlActivity.this.settings.setMarginTop(seekBar.getProgress());
        MarginControlActivity.this.marginOne = seekBar.getProgress();
      }
    });
    // Same text and commit logic as the top bar, applied to the left/right margin and marginTwo.
    sideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        EditText editText = (EditText)MarginControlActivity.this.findViewById(2131297519);
        editText.setText(String.valueOf(progress));
        editText.setSelection(String.valueOf(progress).length());
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        MarginControlActivity.this.markSettingsChanged();
        MarginControlActivity.this.settings.setMarginLeftRight(seekBar.getProgress());
        MarginControlActivity.this.marginTwo = seekBar.getProgress();
      }
    });
    // Same text and commit logic as the top bar, applied to the bottom margin and marginThree.
    bottomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        EditText editText = (EditText)MarginControlActivity.this.findViewById(2131297515);
        editText.setText(String.valueOf(progress));
        editText.setSelection(String.valueOf(progress).length());
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        MarginControlActivity.this.markSettingsChanged();
        MarginControlActivity.this.settings.setMarginBottom(seekBar.getProgress());
        MarginControlActivity.this.marginThree = seekBar.getProgress();
      }
    });
  }

  /**
   * Tells the account listener that viewer settings were modified. Each margin write is preceded
   * by this call.
   */
  private void markSettingsChanged()
  {
    ((ApplicationStatus)getApplication()).getAccountInfo().getListener().onResult(true);
  }

  protected BookDatabase createSettingsHolder()
  {
    // Returns null, so createMenuModel supplies no model either.
    return null;
  }

  @Override
  protected BookshelfStore2 createMenuModel()
  {
    return createSettingsHolder();
  }

  @Override
  protected void onDataReady()
  {
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // 4 is the back key
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    {
      onOkButton(null);
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    Rect panelRect = new Rect();
    findViewById(2131297326).getHitRect(panelRect);
    // Only ACTION_DOWN events outside the panel are checked further, and the dialog closes only
    // when the point also falls outside the decor view's bounds. The event is passed on in every
    // case.
    if (!panelRect.contains((int)event.getX(), (int)event.getY()) && event.getAction() == MotionEvent.ACTION_DOWN)
    {
      // a touch down outside the window confirms and closes the dialog
      Rect windowRect = new Rect();
      getWindow().getDecorView().getHitRect(windowRect);
      if (!windowRect.contains((int)event.getX(), (int)event.getY()))
        onOkButton(null);
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  protected void onStartupComplete()
  {
  }

  public void onClickHeadline(View view)
  {
    // Toggling fires the check box listener, which stores the headline setting.
    CompoundButton checkBox = (CheckBox)view.findViewById(2131297327);
    checkBox.setChecked(!checkBox.isChecked());
  }

  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
    // Recomputes the window width so the 90% ratio holds after rotation.
    applyWindowWidth(configuration);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Keeps the soft keyboard hidden when the window opens even though it contains text fields.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    setContentView(2131493084);
    this.settings = ((ApplicationStatus)getApplication()).getViewerSettings();
    this.marginOne = this.settings.getMarginTop();
    this.marginTwo = this.settings.getMarginLeftRight();
    this.marginThree = this.settings.getMarginBottom();
    // Passed null here; onConfigurationChanged passes the new configuration instead.
    applyWindowWidth(null);
    bindSeekBars();
    bindHeadlineCheckBox();
  }

  /**
   * Commits what each text field holds, because text typed without pressing "done" has not reached
   * the settings yet. E.g. with marginOne 20, empty text keeps 20 and writes nothing, while "35"
   * writes 35 and marks a change.
   */
  public void onOkButton(View view)
  {
    int current = this.marginOne;
    int max = ((SeekBar)findViewById(2131297523)).getMax();
    int value = parseClampedValue(((EditText)findViewById(2131297524)).getText(), current, max);
    if (value != this.marginOne)
    {
      markSettingsChanged();
      this.settings.setMarginTop(value);
    }
    current = this.marginTwo;
    max = ((SeekBar)findViewById(2131297518)).getMax();
    value = parseClampedValue(((EditText)findViewById(2131297519)).getText(), current, max);
    if (value != this.marginTwo)
    {
      markSettingsChanged();
      this.settings.setMarginLeftRight(value);
    }
    current = this.marginThree;
    max = ((SeekBar)findViewById(2131297514)).getMax();
    value = parseClampedValue(((EditText)findViewById(2131297515)).getText(), current, max);
    if (value != this.marginThree)
    {
      markSettingsChanged();
      this.settings.setMarginBottom(value);
    }
    // Called after all three fields are checked, so every differing value is written before the
    // window closes.
    finish();
  }

  // Empty text gives the default; unparsable or too large values give the maximum.
  private int parseClampedValue(CharSequence text, int defaultValue, int max)
  {
    if (TextUtils.isEmpty(text))
      return defaultValue;
    int value;
    try
    {
      value = Integer.parseInt(text.toString());
      if (value > max)
        return max;
    }
    catch (NumberFormatException e)
    {
      return max;
    }
    return value;
  }
}
