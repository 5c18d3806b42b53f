/*
 * Stand-in for Firebase App Check (a device attestation service, not rebuilt). No attestation is
 * to be had here, so every token request fails and callers take their path without a token.
 */
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAppCheck {
    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();

    private AppCheckProviderFactory providerFactory;

    private FirebaseAppCheck() {
    }

    public static FirebaseAppCheck getInstance() {
        return INSTANCE;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        providerFactory = factory;
    }

    public Task<AppCheckToken> getLimitedUseAppCheckToken() {
        String reason = providerFactory == null ? "No App Check provider is installed."
                : "App Check attestation is not available.";
        return Tasks.forException(new IllegalStateException(reason));
    }
}
