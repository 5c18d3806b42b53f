/*
 * Runs a storage diagnosis screen whose report the user may upload at most once per interval. On
 * first start it creates a DeviceDiagnosis and shows a dialog whose positive button calls
 * showDiagnosisResults. That method colors a status banner, fills views from the result map and
 * builds reportText. A granted result for permission request code 88 also calls it, and any other
 * result finishes the activity. onSendButtonClicked checks the stored last send time against
 * sendIntervalMillis and either refuses or asks for confirmation, after which sendReport uploads
 * reportText through ReportSendTask behind a WaitDialog.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.db.BookshelfStore2;
import app.dialog.SdCardDiagnosisClickListener;
import app.dialog.WaitDialog;
import app.sync.ReportSendTask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.DeviceDiagnosis;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class SdCardDiagnosisActivity extends KreaderBaseActivity {
    /**
     * Minimum gap in milliseconds between a successful upload and the next allowed one, fixed by
     * the static block below.
     */
    static long sendIntervalMillis;
    /**
     * Created on the first onStart only; showDiagnosisResults dereferences it, so it must run
     * after that.
     */
    DeviceDiagnosis diagnostics;
    /**
     * Built by showDiagnosisResults and posted by sendReport; it stays null until the results have
     * been shown.
     */
    String reportText;

    static {
        // 1800000 ms is 30 minutes; when BuildVariant.isStgConfig() is true the gap becomes 600000
        // ms, 10 minutes.
        sendIntervalMillis = 1800000L;
        if (BuildVariant.isStgConfig()) {
            sendIntervalMillis = 600000L;
        }
    }

    /**
     * Static bridge to the private onCloseClicked, which finishes the activity; closeFromView does
     * the same.
     */
    public static void handleCloseClick(SdCardDiagnosisActivity activity, View view) {
        activity.onCloseClicked(view);
    }

    /**
     * Builds, without showing, the dialog every prompt here uses. The optional negative button
     * finishes the whole activity, not just the dialog. With cancelable false only the buttons can
     * close it. A cancel just closes the dialog and leaves the screen open. A null onClickListener
     * gives a positive button that only dismisses.
     */
    private AlertDialog.Builder createMessageDialog(Context context, int messageId, int positiveTextId, boolean showCloseButton, boolean cancelable, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 2131820811);
        builder.setMessage(messageId);
        if (showCloseButton) {
            builder.setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    SdCardDiagnosisActivity.this.finish();
                }
            });
        }
        if (!cancelable) {
            builder.setCancelable(false);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        builder.setPositiveButton(positiveTextId, onClickListener);
        return builder;
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void sendReport() {
        WaitDialog waitDialog = new WaitDialog(this);
        waitDialog.show();
        // The report travels as a single entry under the key readerLogText.
        HashMap hashMap = new HashMap();
        hashMap.put("readerLogText", this.reportText);
        new ReportSendTask(this, hashMap, new ReportSendTask.ReportSendCallback() {
            @Override
            public void onFailure() {
                SdCardDiagnosisActivity sdCardDiagnosisActivity = SdCardDiagnosisActivity.this;
                sdCardDiagnosisActivity.createMessageDialog(sdCardDiagnosisActivity, 2131756308, 2131756185, false, true, null).show();
                waitDialog.dismiss();
            }

            @Override
            public void onSuccess() {
                SdCardDiagnosisActivity sdCardDiagnosisActivity = SdCardDiagnosisActivity.this;
                sdCardDiagnosisActivity.createMessageDialog(sdCardDiagnosisActivity, 2131756311, 2131756185, false, true, null).show();
                // Storing the time here and not in onFailure means only a successful upload starts
                // the wait that onSendButtonClicked enforces.
                AppPreferences.setSdCardDiagnosisSendTime(SdCardDiagnosisActivity.this);
                waitDialog.dismiss();
            }
        }).executeSerially(new Void[0]);
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131493148);
        ((ImageView) findViewById(2131297378)).setOnClickListener(new SdCardDiagnosisClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The ternaries print none instead of indexing an empty array, so empty results do not
        // throw.
        KReaderLog.warn("*** onRequestPermissionsResult requestCode : " + requestCode);
        KReaderLog.warn("*** onRequestPermissionsResult permissions[0] : " + (permissions.length > 0 ? permissions[0] : "none"));
        KReaderLog.warn("*** onRequestPermissionsResult grantResults[0] : " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
        // Only a granted first permission for request code 88 shows results; a denial, empty
        // arrays or another code closes the screen.
        if (requestCode == 88 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showDiagnosisResults();
        } else {
            finish();
        }
    }

    @Override
    protected void onStartupComplete() {
    }

    public void onSendButtonClicked(View view) {
        long sdCardDiagnosisSendTime = AppPreferences.getSdCardDiagnosisSendTime(this);
        long interval = sendIntervalMillis;
        KReaderLog.warn("lastSendTime + SEND_LIMIT_TIME : " + (sdCardDiagnosisSendTime + interval));
        KReaderLog.warn("System.currentTimeMillis : " + System.currentTimeMillis());
        // Example with the 30-minute gap: a last send at 1,000,000 ms gives 2,800,000; at
        // 2,000,000 the refusal shows, and from 2,800,000 on, since the test is <=, the confirm
        // dialog shows.
        long nextAllowedTime = sdCardDiagnosisSendTime + interval;
        if (nextAllowedTime <= System.currentTimeMillis()) {
            // Not cancelable, so the user must either send through sendReport or close, which
            // finishes the activity.
            createMessageDialog(this, 2131756310, 2131756185, true, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    SdCardDiagnosisActivity.this.sendReport();
                }
            }).show();
        } else {
            createMessageDialog(this, 2131756309, 2131756185, true, true, null).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DeviceDiagnosis deviceDiagnosis = this.diagnostics;
        // The null check shows the intro dialog only on the first onStart of this instance, not
        // when the user returns to the screen.
        if (deviceDiagnosis == null) {
            this.diagnostics = new DeviceDiagnosis(this);
            createMessageDialog(this, 2131756312, 2131756185, true, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    SdCardDiagnosisActivity.this.showDiagnosisResults();
                }
            }).show();
        }
    }

    private void showDiagnosisResults() {
        // A non-null result describes a failed write check
        String inspectDiagnostics = this.diagnostics.inspectDiagnostics();
        TextView textView = (TextView) findViewById(2131297366);
        // On success a fixed line stands in for the absent failure text, so reportText always
        // begins with a write check line.
        if (inspectDiagnostics != null) {
            textView.setText(2131756291);
            textView.setBackgroundColor(Color.parseColor(AppStrings.colorAlert));
        } else {
            textView.setText(2131756294);
            textView.setBackgroundColor(Color.parseColor(AppStrings.colorNormal));
            inspectDiagnostics = "書き込みチェック正常終了\n";
        }
        // reportText becomes that line followed by collectReport output, or by failed... if
        // collectReport throws.
        this.reportText = inspectDiagnostics;
        try {
            inspectDiagnostics = this.diagnostics.collectReport();
        } catch (Exception unused) {
            inspectDiagnostics = "failed...";
        }
        this.reportText += inspectDiagnostics;
        // Each result key is used as a view id; keys with no matching view in this layout are
        // skipped.
        for (Map.Entry<Integer, String> entry : this.diagnostics.getResults().entrySet()) {
            TextView textView2 = (TextView) findViewById(entry.getKey().intValue());
            if (textView2 != null) {
                textView2.setText(entry.getValue());
            }
        }
    }

    public static void closeFromView(SdCardDiagnosisActivity activity, View view) {
        activity.onCloseClicked(view);
    }
}
