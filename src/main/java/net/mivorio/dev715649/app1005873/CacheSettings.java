/*
 * Answers two switches of the audio cache. Both are fixed at true, so callers always take the
 * enabled path.
 */
package net.mivorio.dev715649.app1005873;

/**
 * How the audio cache treats the tracks of a list. Read on background threads.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Whether downloaded tracks stay pinned in the cache, so they are played from there.
     */
    static boolean isAutoLoadEnabled() {
        return true;
    }

    /**
     * Whether queued downloads are completed while the list is shown.
     */
    static boolean isStreamingEnabled() {
        return true;
    }
}
