/*
 * Answers the cache's policy checks with fixed values, so every caller that branches on them
 * always takes the permitting path; changing one return value changes that behaviour everywhere.
 */
package com.miritix.boyz;

/**
 * What the cache may do. The app has no settings screen for it, so everything is allowed.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Downloads and deletes may run. */
    public static boolean isAllowed() {
        return true;
    }

    /** Downloaded files stay pinned. */
    public static boolean isKeepCachedEnabled() {
        return true;
    }

    /** QUEUED entries are (re)started. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
