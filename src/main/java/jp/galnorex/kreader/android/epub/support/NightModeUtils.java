/*
 * Reports whether the given configuration currently has night mode active.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.res.Configuration;

public abstract class NightModeUtils
{
    
    public static boolean isNightMode( Configuration config ) 
    {
        return config.isNightModeActive();
    }

}
