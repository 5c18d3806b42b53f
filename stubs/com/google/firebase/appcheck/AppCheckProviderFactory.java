/*
 * Stand-in for Firebase App Check's provider factory type: what attests this app.
 */
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
