/* Stand-in for the Firebase Analytics connector internals, which no registry serves. */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

/**
 * Checks what an origin may log through the analytics connector.
 */
public final class c_2 {

    private c_2() {
    }

    private static boolean isName(String name) {
        return name != null && !name.isEmpty();
    }

    /** Whether the origin may use the connector. */
    public static boolean g(String origin) {
        return isName(origin);
    }

    /** Whether the event has a name and parameters. */
    public static boolean c(String name, Bundle params) {
        return isName(name) && params != null;
    }

    /** Whether the origin may log this event: names starting with "_" are reserved. */
    public static boolean e(String origin, String name, Bundle params) {
        return !name.startsWith("_");
    }

    /** Whether the origin may set this user property. */
    public static boolean d(String origin, String name) {
        return isName(name) && !name.startsWith("_");
    }

    /** Marks the event with the origin that logged it. */
    public static void b(String origin, String name, Bundle params) {
        params.putString("origin", origin);
    }
}
