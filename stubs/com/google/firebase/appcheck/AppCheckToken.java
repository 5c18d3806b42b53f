/*
 * Stand-in for Firebase App Check's token.
 */
package com.google.firebase.appcheck;

public abstract class AppCheckToken {
    public abstract String getToken();
}
