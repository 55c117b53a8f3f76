// Stand-in for Google Play services as used by this project (argument and state checks).
package com.google.android.gms.common.internal;

/**
 * Argument and state checks.
 */
public final class aa {

    private aa() {}

    /**
     * Checks that a reference is not null.
     *
     * @return the reference
     * @throws NullPointerException with the given message when it is null
     */
    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /**
     * Checks a state.
     *
     * @throws IllegalStateException with the given message when the state is false
     */
    public static void a(boolean state, Object message) {
        if (!state) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    /**
     * Checks that a string is neither null nor empty.
     *
     * @return the string
     * @throws IllegalArgumentException when it is null or empty
     */
    public static String a(String string) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return string;
    }
}
