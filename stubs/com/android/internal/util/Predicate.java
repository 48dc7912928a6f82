package com.android.internal.util;

/**
 * Stand-in for the platform interface that ACRA 4.9.2 loads and that Android SDK 35 no longer holds.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
