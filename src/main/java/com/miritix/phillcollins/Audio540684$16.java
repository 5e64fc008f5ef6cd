package com.miritix.phillcollins;

/** Receives the downloaded track information for an item. */
final class Audio540684$16 implements RemoteInfoLoader.DownloadListener {
    /**
     * Hands the downloaded result to the owning activity, which then builds the track info
     * display.
     */
    @Override
    public final void onDownloadComplete(final DownloadResult data) {

        Audio540684.showTrackInfo(audio, item, data);
    }

    @Override
    public final void onDownloadMessage(final String html, final int field) {
        // Keep the text reported with codes -3 and -1
        if (field == -3 || field == -1) {
            // Messages with any other code are dropped, so lastMsg keeps the last text that came
            // with -3 or -1.
            audio.lastMsg = html;
        }
    }

    Audio540684$16(Audio540684 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    private final Audio540684 audio;
    private final AudioItem item;

}
