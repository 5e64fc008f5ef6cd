package com.miritix.phillcollins;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio540684$18 implements Runnable {
    /**
     * Unlike the TrackInfoCallback version, this refreshes the views before the fields are set, so
     * the refresh does not see the new values.
     */
    public final void run() {
        audio.removeDialog(3);
        Audio540684.resetTrackInfoState(audio);
        Audio540684.refreshTrackInfoViews(audio);
        
        // Set the track infos and ultimately show the track info dialog
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";        
        audio.trackInfoDescription = item.description;
        
        Audio540684.updateTrackInfoDisplay(audio);
            
        audio.showingTrackInfo = true;
        // Dialog 2 is shown only after showingTrackInfo has been set to true.
        audio.showDialog(2);
    }
    
    Audio540684$18(Audio540684 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    private final Audio540684 audio;
    private final AudioItem item;

}
