package app.download;

import android.content.Context;

import app.auth.token.AccessToken;

import errors.AssetNotFoundException;
import errors.AuthException;

public interface Authenticator {
    /**
     * existingToken is the access token the caller last used.
     */
    AccessToken authenticate(Context ctx, String existingToken)
            throws AuthException, AssetNotFoundException;
}
