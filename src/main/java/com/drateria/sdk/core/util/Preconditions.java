/*
 * Static guard helpers that throw when an argument, string or state check fails and return
 * otherwise. The class has no state and a private constructor, so it is only used through these
 * static calls. The checkStringNotEmpty and checkNotNull methods return the checked value, so a
 * caller can validate and assign in one step.
 */
package com.drateria.sdk.core.util;

import android.text.TextUtils;

import java.util.Objects;

public class Preconditions {
    private Preconditions() {
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean condition, Object message) {
        if (!condition) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    public static <T extends CharSequence> T checkStringNotEmpty(T str) {
        // TextUtils.isEmpty treats both null and a zero-length sequence as empty, so one test
        // rejects both.
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException();
        }
        return str;
    }

    public static <T extends CharSequence> T checkStringNotEmpty(T str, Object message) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return str;
    }

    public static <T> T checkNotNull(T arg) {
        return Objects.requireNonNull(arg);
    }

    public static <T> T checkNotNull(T arg, Object message) {
        if (arg == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return arg;
    }

    public static void checkState(boolean condition) {
        // A null message gives an IllegalStateException with no detail text.
        checkState(condition, null);
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
