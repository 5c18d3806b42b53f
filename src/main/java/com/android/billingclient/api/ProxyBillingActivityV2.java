/*
 * Runs a short-lived activity that starts one of two PendingIntent flows for a result and passes
 * the outcome back to the caller through a ResultReceiver. onCreate registers two result
 * launchers. It then reads from the starting Intent either the primary PendingIntent and receiver
 * (kept in J, launched through H) or the secondary pair (K, through I), and starts that flow. m1
 * and n1 each take an ActivityResult, extract a response code, send it with the result extras to
 * their receiver, log any non-success outcome and finish. onSaveInstanceState and the restore
 * branch of onCreate carry the receivers across recreation.
 */
package com.android.billingclient.api;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import app.resultcontracts.StartIntentSenderForResult;

import com.google.android.apps.common.proguard.UsedByReflection;
import com.google.android.gms.internal.play_billing.b1_2;

import decoder.StringDecoder;

import util001.framework.init.EncodedStrings;

@UsedByReflection("PlatformActivityProxy")
public class ProxyBillingActivityV2 extends ComponentActivity {
    /**
     * Launcher for the primary flow, registered with a J_2 callback built on this activity.
     */
    private ActivityResultLauncher H;
    /**
     * Launcher for the secondary flow, registered with a K_2 callback built on this activity.
     */
    private ActivityResultLauncher I;
    /**
     * Receiver for the primary flow; it stays null when the secondary flow is used, and m1 then
     * skips the send.
     */
    private ResultReceiver J;
    /**
     * Receiver for the secondary flow; it stays null when the primary flow is used, and n1 then
     * skips the send.
     */
    private ResultReceiver K;

    // Keys and log texts are decoded at runtime; the seed picks one of two encoded forms.
    final void m1(ActivityResult activityResult) {
        // The data Intent can be null when the launched flow returns none; the send below then
        // passes null extras.
        Intent intent = activityResult.getData();
        int seed = StringDecoder.seed();
        String tagKey = seed * 4 % seed == 0 ? EncodedStrings.primaryResponseCodeTag : StringDecoder.decode(11, "");
        int intExtra = b1_2.e(intent, StringDecoder.decode(51, tagKey)).getResponseCode();
        // The send comes before the success check, so the receiver hears every outcome, not only
        // failures.
        if (this.J != null) {
            this.J.send(intExtra, intent == null ? null : intent.getExtras());
        }
        // -1 is Activity.RESULT_OK; only RESULT_OK together with response code 0 ends quietly. For
        // example, result code 0 (RESULT_CANCELED) with response code 0 still takes the logging
        // path.
        if (activityResult.getResultCode() == -1 && intExtra == 0) {
            finish();
            return;
        }
        int resultCode = activityResult.getResultCode();
        StringBuilder builder = new StringBuilder();
        int seed1 = StringDecoder.seed();
        String str2 = seed1 * 3 % seed1 == 0 ? "" : StringDecoder.decode(46, "");
        // The message is built as a decoded prefix, the result code, a decoded separator, then the
        // response code.
        builder.append(StringDecoder.decode(3717, str2)).append(resultCode);
        int seed2 = StringDecoder.seed();
        String str3 = seed2 * 3 % seed2 == 0 ? EncodedStrings.primaryMessageSeparator
                : StringDecoder.decode(23, EncodedStrings.primaryMessageSeparatorAlt);
        String m = builder.append(StringDecoder.decode(71, str3)).append(intExtra).toString();
        int seed3 = StringDecoder.seed();
        String str4 = seed3 * 3 % seed3 == 0 ? EncodedStrings.primaryLogTag
                : StringDecoder.decode(113, EncodedStrings.primaryLogTagAlt);
        b1_2.j(StringDecoder.decode(-17, str4), m);
        // finish runs on both paths, so the activity ends after handling a single result.
        finish();
    }

    /**
     * Works like m1 for the secondary flow, but uses K and builds the log message from a format
     * string.
     */
    final void n1(ActivityResult activityResult) {
        Intent intent = activityResult.getData();
        int seed = StringDecoder.seed();
        String tagKey = seed * 5 % seed == 0 ? EncodedStrings.secondaryResponseCodeTag : StringDecoder.decode(12, "");
        int intExtra = b1_2.e(intent, StringDecoder.decode(18, tagKey)).getResponseCode();
        if (this.K != null) {
            this.K.send(intExtra, intent == null ? null : intent.getExtras());
        }
        if (activityResult.getResultCode() == -1 && intExtra == 0) {
            finish();
            return;
        }
        // The boxed result code and response code fill the format placeholders in that order.
        Object[] args = new Object[]{activityResult.getResultCode(), intExtra};
        int seed1 = StringDecoder.seed();
        String str2 = seed1 * 2 % seed1 == 0 ? "" : StringDecoder.decode(84, "");
        String m = String.format(StringDecoder.decode(149, str2), args);
        int seed2 = StringDecoder.seed();
        String str3 = seed2 * 2 % seed2 == 0 ? EncodedStrings.secondaryLogTag
                : StringDecoder.decode(15, EncodedStrings.secondaryLogTagAlt);
        b1_2.j(StringDecoder.decode(92, str3), m);
        finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both launchers must be registered in onCreate, before the activity is STARTED, and on
        // every creation including restores, so AndroidX can deliver a result that arrives after
        // recreation.
        this.H = registerForActivityResult(new StartIntentSenderForResult(), new J_2(this));
        this.I = registerForActivityResult(new StartIntentSenderForResult(), new K_2(this));
        // Saved state means a flow was already launched, so only the receiver is restored and
        // nothing is launched again.
        if (savedInstanceState != null) {
            int seed = StringDecoder.seed();
            String str = seed * 3 % seed == 0 ? "" : StringDecoder.decode(126, "");
            // The primary key is checked first, so at most one receiver is restored.
            if (!savedInstanceState.containsKey(StringDecoder.decode(59, str))) {
                int seed1 = StringDecoder.seed();
                String str1 = seed1 * 5 % seed1 == 0 ? "" : StringDecoder.decode(115, "");
                if (!savedInstanceState.containsKey(StringDecoder.decode(3, str1))) {
                    // If neither key was saved, both receivers stay null.
                    return;
                }
                int seed2 = StringDecoder.seed();
                String str2 = seed2 * 4 % seed2 == 0 ? "" : StringDecoder.decode(65, "");
                this.K = savedInstanceState.getParcelable(StringDecoder.decode(3, str2));
                return;
            }
            int seed1 = StringDecoder.seed();
            String str1 = seed1 * 5 % seed1 == 0 ? ""
                    : StringDecoder.decode(85, EncodedStrings.restoredPrimaryReceiverKey);
            this.J = savedInstanceState.getParcelable(StringDecoder.decode(136, str1));
            return;
        }
        int seed = StringDecoder.seed();
        String str = seed * 2 % seed == 0 ? EncodedStrings.createLogTag : StringDecoder.decode(62, "");
        String name = StringDecoder.decode(113, str);
        int seed1 = StringDecoder.seed();
        String str1 = seed1 * 5 % seed1 == 0 ? "" : StringDecoder.decode(124, "");
        b1_2.i(name, StringDecoder.decode(3, str1));
        Intent intent = getIntent();
        int seed2 = StringDecoder.seed();
        String str2 = seed2 * 4 % seed2 == 0 ? ""
                : StringDecoder.decode(14, EncodedStrings.primaryIntentExtraKey);
        // The primary extra wins when both are present; the secondary extra is checked only when
        // the primary one is absent.
        if (!intent.hasExtra(StringDecoder.decode(391, str2))) {
            Intent intent1 = getIntent();
            int seed3 = StringDecoder.seed();
            String str3 = seed3 * 2 % seed3 == 0 ? "" : StringDecoder.decode(50, "");
            if (!intent1.hasExtra(StringDecoder.decode(143, str3))) {
                // With neither extra present, nothing is launched and the activity is not finished
                // here.
                return;
            }
            Intent intent2 = getIntent();
            int seed4 = StringDecoder.seed();
            String str4 = seed4 * 5 % seed4 == 0 ? "" : StringDecoder.decode(30, "");
            PendingIntent pendingIntent = intent2.getParcelableExtra(StringDecoder.decode(3, str4));
            Intent intent3 = getIntent();
            int seed5 = StringDecoder.seed();
            String str5 = seed5 * 3 % seed5 == 0 ? ""
                    : StringDecoder.decode(68, EncodedStrings.secondaryReceiverExtraKey);
            // The receiver is stored before the launch, so it is already set when the result comes
            // back.
            this.K = intent3.getParcelableExtra(StringDecoder.decode(-4, str5));
            this.I.launch(new IntentSenderRequest.Builder(pendingIntent).build());
            return;
        }
        Intent intent1 = getIntent();
        int seed3 = StringDecoder.seed();
        String str3 = seed3 * 2 % seed3 == 0 ? "" : StringDecoder.decode(76, "");
        PendingIntent pendingIntent = intent1.getParcelableExtra(StringDecoder.decode(6, str3));
        Intent intent2 = getIntent();
        int seed4 = StringDecoder.seed();
        String str4 = seed4 * 3 % seed4 == 0 ? "" : StringDecoder.decode(104, "");
        // The receiver is stored before the launch, so it is already set when the result comes
        // back.
        this.J = intent2.getParcelableExtra(StringDecoder.decode(86, str4));
        this.H.launch(new IntentSenderRequest.Builder(pendingIntent).build());
    }

    @Override
    protected final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only non-null receivers are saved, which matches the containsKey checks in onCreate's
        // restore branch.
        if (this.J != null) {
            int seed = StringDecoder.seed();
            String str = seed * 3 % seed == 0 ? ""
                    : StringDecoder.decode(50, EncodedStrings.primaryReceiverStateKey);
            savedInstanceState.putParcelable(StringDecoder.decode(1575, str), this.J);
        }
        if (this.K != null) {
            int seed = StringDecoder.seed();
            String str = seed * 4 % seed == 0 ? ""
                    : StringDecoder.decode(78, EncodedStrings.secondaryReceiverStateKey);
            savedInstanceState.putParcelable(StringDecoder.decode(5, str), this.K);
        }
    }
}
