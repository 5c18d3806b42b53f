/*
 * Stand-in for the shrinker annotation that marks a class kept for reflection; it has no effect here.
 */
package com.google.android.apps.common.proguard;

public @interface UsedByReflection {
    String value() default "";
}
