/*
 * Forwards each radio group selection change to the choice dialog's static handler, passing the
 * dialog captured at construction, the group and the newly checked id.
 */
package app.dialog;

import android.widget.RadioGroup;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final jp.galnorex.kreader.android.epub.widget.ChoiceDialog target;

    public RadioCheckListener(jp.galnorex.kreader.android.epub.widget.ChoiceDialog obj) {
        this.target = obj;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        jp.galnorex.kreader.android.epub.widget.ChoiceDialog.onRadioCheckedChanged(target, radioGroup, i);
    }
}
