/*
 * Stand-in for the Adjust SDK's AdjustConfig (no registry serves Adjust): the app token and the
 * environment the SDK is started with.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final String appToken;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }
}
