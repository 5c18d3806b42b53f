/*
 * Abstract page with a public index and title; subclasses report whether it is enabled and ready.
 */
package jp.welvimex.android.chogazo.core;

public abstract class BasePage {
    public int index;
    public String title;
    
    abstract boolean isEnabled();
    abstract boolean isReady();
}
