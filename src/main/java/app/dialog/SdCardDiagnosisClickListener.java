/*
 * Click listener bound to one SdCardDiagnosisActivity at construction; each click calls
 * SdCardDiagnosisActivity.closeFromView with that activity and the clicked view.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.SdCardDiagnosisActivity;

public final class SdCardDiagnosisClickListener implements View.OnClickListener {
    public final SdCardDiagnosisActivity activity;

    public SdCardDiagnosisClickListener(SdCardDiagnosisActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SdCardDiagnosisActivity.closeFromView(this.activity, view);
    }
}
