/*
 * Declares how a Context and the caller's current token string are turned into an AccessToken.
 */
package app.download;

import android.content.Context;

import app.auth.token.AccessToken;

import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;

public interface Authenticator {
    AccessToken authenticate(Context ctx, String existingToken)
            throws AuthException, AssetNotFoundException;
}
