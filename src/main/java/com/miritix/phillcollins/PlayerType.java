package com.miritix.phillcollins;

/** How the audio screens play their tracks. */
enum PlayerType {
    /** Played by AudioService, streamed from where the track lives. */
    STREAM
}
