package com.android.internal.util;

/**
 * Stand-in for the framework's hidden interface, which ACRA 4.9.2 calls when it reads the process
 * name; Android 9 and later (and so the Robolectric host on SDK 35) no longer have it.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
