/*
 * Exposes build metadata as compile-time string constants: an ISO-8601 UTC build time, an
 * application version and a build number.
 */
package org.cyberix.util;

public final class Version {
    public final static String build_time = "2026-10-09T10:49:23Z";
    public final static String appVersion = "19.0.0-SNAPSHOT";
    public final static String buildNumber = "9b39e88a6e11baa1f6f524d4d2e5232579bd00b1";
}
