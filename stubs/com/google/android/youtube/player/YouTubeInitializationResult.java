/*
 * Stand-in for the YouTube Android Player API, which no package registry serves: the reasons a
 * player can fail to start, as far as this app uses them.
 */
package com.google.android.youtube.player;

/**
 * Lists a single startup failure reason, SERVICE_MISSING, where the real API enum has several
 * more.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
