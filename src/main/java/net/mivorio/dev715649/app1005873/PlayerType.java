/*
 * Lists the player kinds PodcastPreferences parses from stored preference names.
 */
package net.mivorio.dev715649.app1005873;

/**
 * How the player gets its tracks. STREAM: it plays them as they arrive.
 */
public enum PlayerType {
    STREAM
}
