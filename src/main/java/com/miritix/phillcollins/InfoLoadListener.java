package com.miritix.phillcollins;

/** Receives what a RemoteInfoLoader found, on the main thread. */
public interface InfoLoadListener {
    /** The stream's status; StreamMetadata.empty() when the server could not be read. */
    void onInfoReceived(StreamMetadata metadata);

    /** The server answered with this page instead of a status line. */
    void onInfoReceived(String page);
}
