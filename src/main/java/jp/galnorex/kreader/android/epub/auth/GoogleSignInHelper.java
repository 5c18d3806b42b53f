/*
 * Builds a Play services API client set up for Google sign-in, then turns the sign-in screen's
 * result into the subject of the account's ID token. Callers build a client with
 * buildGoogleApiClient, start the Intent from getSignInIntent, and pass the returned data to
 * handleSignInResult. handleSignInResult decodes the token payload through parseIdTokenSubject and
 * reports either the subject or a failure to a SignInCallback. signOut uses the same client and
 * ignores its outcome; every method is static and the class keeps no state.
 */
package jp.galnorex.kreader.android.epub.auth;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONObject;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import auth.AuthApis;

/**
 * Googleログインのヘルパークラス
 */
public abstract class GoogleSignInHelper {
    /**
     * Receives the outcome of handleSignInResult, which calls exactly one of these methods per
     * result.
     */
    public interface SignInCallback {
        void onSignInSuccess(String google32Id);
        void onSignInFailure();
    }

    /**
     * The ID token is requested for the web client ID in the string resources; handleSignInResult
     * depends on it, since an account without a token yields no subject and is reported as a
     * failure. The client is returned unconnected, so onConnected runs only once the caller
     * connects it, and a null onConnected is allowed.
     */
    public static GoogleApiClient buildGoogleApiClient(Context context, final Runnable onConnected) {
        String webClientId = context.getString(R.string.auth_google_web_client_id);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();

        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        if (BuildVariant.isDebugBuild()) {
                            KReaderLog.debug("GoogleApiClient.ConnectionCallbacks#onConnected");
                        }

                        if (onConnected != null) {
                            onConnected.run();
                        }
                    }

                    // Suspension and connection failure are only logged, and only in debug builds;
                    // the caller is not notified, so onConnected simply never runs.
                    @Override
                    public void onConnectionSuspended(int i) {
                        if (BuildVariant.isDebugBuild()) {
                            KReaderLog.debug("GoogleApiClient.ConnectionCallbacks#onConnectionSuspended");
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        if (BuildVariant.isDebugBuild()) {
                            KReaderLog.debug("GoogleApiClient.OnConnectionFailedListener#onConnectionFailed");
                        }
                    }
                })
                .addApi(AuthApis.SIGN_IN_API, gso)
                .build();
    }

    /**
     * The result data of the Intent returned here is what handleSignInResult expects.
     */
    public static Intent getSignInIntent(GoogleApiClient authRequest) {
        return AuthApis.SIGN_IN_CLIENT.getSignInIntent(authRequest);
    }

    /**
     * Reads the sub claim from a JWT-shaped token: for "aaa.bbb.ccc" the middle segment "bbb" is
     * decoded as URL-safe Base64 into JSON, and its sub value is returned. A null token, a token
     * with no second segment, bad Base64 or bad JSON each throw inside the try and give null, so
     * callers must treat null as failure.
     */
    private static String parseIdTokenSubject(String idToken) {
        String subject = null;
        try {
            // split takes a regex, so the dot is escaped; an unescaped "." would match every
            // character and leave no segments.
            String[] idTokenParts = idToken.split("\\.");
            String payloadBase64 = idTokenParts[1];
            String payloadJsonString = new String(Base64.decode(payloadBase64, Base64.URL_SAFE));

            if (BuildVariant.isDebugBuild()) {
                KReaderLog.debug(String.format("idToken payload(before decode): %s", payloadBase64));
                KReaderLog.debug(String.format("idToken payload(after decode): %s", payloadJsonString));
            }

            JSONObject jsonObject = new JSONObject(payloadJsonString);
            // IDトークンのペイロードから sub を取得する
            subject = JsonUtils.optString("sub", jsonObject);
        } catch (Exception e) {
            if (BuildVariant.isDebugBuild()) {
                KReaderLog.error("idToken can not parse!", e);
            }
        }
        return subject;
    }

    /**
     * Failure is reported both when sign-in itself failed and when no subject could be read, so
     * onSignInSuccess never receives null or an empty string. callback must not be null.
     */
    public static void handleSignInResult(Intent data, SignInCallback callback) {
        GoogleSignInResult result = AuthApis.SIGN_IN_CLIENT.getSignInResultFromIntent(data);
        // サインイン結果が成功でなければ失敗として通知する
        if (!result.isSuccess()) {
            if (BuildVariant.isDebugBuild()) {
                KReaderLog.debug(String.format("%s handleSignInResult  Google sign-in failure.", GoogleSignInHelper.class.getSimpleName()));
            }
            callback.onSignInFailure();
            return;
        }

        GoogleSignInAccount acct = result.getSignInAccount();
        String googleIdTokenSub = parseIdTokenSubject(acct.getIdToken());
        if (EpubTextUtils.isNullOrEmpty(googleIdTokenSub)) {
            callback.onSignInFailure();
            return;
        }

        if (BuildVariant.isDebugBuild()) {
            KReaderLog.debug(String.format("%s handleSignInResult  Google sign-in success.", GoogleSignInHelper.class.getSimpleName()));
            KReaderLog.debug(String.format("%s handleSignInResult  email=%s  displayName=%s",
                    GoogleSignInHelper.class.getSimpleName(), acct.getEmail(), acct.getDisplayName()));
            KReaderLog.debug(String.format("%s handleSignInResult  idToken.payload.sub=%s",
                    GoogleSignInHelper.class.getSimpleName(), googleIdTokenSub));
        }
        callback.onSignInSuccess(googleIdTokenSub);
    }

    /**
     * The sign-out result is cast to Status and then dropped, so callers get no signal that it
     * completed.
     */
    public static void signOut(GoogleApiClient authRequest) {
        AuthApis.SIGN_IN_CLIENT.signOut(authRequest)
                .setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        onSignOutResult((Status) result);
                    }

                    // サインアウトの結果は使用しない
                    public void onSignOutResult(Status status) {
                    }
                });
    }
}
