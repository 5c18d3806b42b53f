/*
 * Static registry that builds two Api descriptors, each pairing a name with its own client builder
 * and ClientKey, plus the profile and email scopes.
 */
package app.signin;

import api.Api;
import com.google.android.gms.common.api.Scope;

public abstract class SignIn {
    public static final Api.ClientKey CLIENT_KEY;
    public static final Api.ClientKey CLIENT_KEY_INTERNAL;
    public static final Api API;
    public static final Api INTERNAL_API;
    public static final Scope PROFILE_SCOPE;
    public static final Scope EMAIL_SCOPE;
    public static final Api.AbstractClientBuilder SIGN_IN_CLIENT_BUILDER;
    static final Api.AbstractClientBuilder INTERNAL_CLIENT_BUILDER;

    static {
        CLIENT_KEY = new Api.ClientKey();
        CLIENT_KEY_INTERNAL = new Api.ClientKey();
        SIGN_IN_CLIENT_BUILDER = new SignInClientBuilder();
        INTERNAL_CLIENT_BUILDER = new SignInFallbackBuilder();
        PROFILE_SCOPE = new Scope("profile");
        Scope emailScope = new Scope("email");
        EMAIL_SCOPE = emailScope;
        // These lines must stay after the keys and builders are assigned: reading a static final
        // field before its assignment inside this initializer yields null.
        API = new Api("SignIn.API", SignIn.SIGN_IN_CLIENT_BUILDER, SignIn.CLIENT_KEY);
        INTERNAL_API = new Api("SignIn.INTERNAL_API", SignIn.INTERNAL_CLIENT_BUILDER, SignIn.CLIENT_KEY_INTERNAL);
    }
}
