/*
 * Checks the SD card diagnosis screen under Robolectric. One test confirms the dialog that opens
 * with the screen, then reads the result text and its background colour. The other feeds the
 * screen an empty permission result and expects it to close. Each test calls TestTokens.give()
 * before building the activity.
 */
package jp.galnorex.kreader.android.epub.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.galnorex.kreader.android.epub.R;
import util001.framework.init.AppStrings;

@RunWith(RobolectricTestRunner.class)
public class SdCardDiagnosisActivityTest {

    /** The diagnosis asks first, then shows the storage check's result in its colour: this device has no SD card. */
    @Test
    public void diagnosisShowsTheStorageCheck() throws Exception {
        util001.framework.init.TestTokens.give();
        SdCardDiagnosisActivity activity = Robolectric.buildActivity(SdCardDiagnosisActivity.class).setup().get();
        // The screen opens with a confirmation dialog. Pressing its positive button starts the
        // check, and idling the main looper runs the work it posted, so the result view is filled
        // in before the asserts read it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        TextView result = activity.findViewById(R.id.sd_card_diagnosis_activity_id_0456);
        assertEquals(activity.getString(R.string.sd_card_diagnosis_activity_string_0503), result.getText().toString());
        // The background must be a ColorDrawable, or the cast fails. Its colour must equal
        // AppStrings.colorAlert parsed by Color.parseColor, which is the same colour the screen is
        // expected to use for this result.
        assertEquals(Color.parseColor(AppStrings.colorAlert), ((ColorDrawable) result.getBackground()).getColor());
    }

    /** A cancelled permission request comes back with empty arrays: the screen closes. */
    @Test
    public void anEmptyPermissionResultClosesTheScreen() throws Exception {
        util001.framework.init.TestTokens.give();
        SdCardDiagnosisActivity activity = Robolectric.buildActivity(SdCardDiagnosisActivity.class).setup().get();
        // The request code is passed unchanged. Empty name and grant arrays are exactly what a
        // cancelled request delivers.
        activity.onRequestPermissionsResult(88, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }
}
