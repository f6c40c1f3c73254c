package com.welreria.developer;

/**
 * How the player gets its audio; STREAM is the default.
 */
public enum StreamType {
    /**
     * Stored by name in the default preferences, so renaming this constant breaks the values
     * already saved.
     */
    STREAM
}
