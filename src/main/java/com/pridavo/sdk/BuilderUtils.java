/*
 * Static helper that starts a mutable StringBuilder holding the given text.
 */
package com.pridavo.sdk;

public final class BuilderUtils {

    public static StringBuilder newBuilder(String str) {
        // A null argument gives a builder containing the text "null".
        return new StringBuilder().append(str);
    }
}
