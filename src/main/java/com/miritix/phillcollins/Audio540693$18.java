package com.miritix.phillcollins;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio540693$18 implements Runnable {
    /**
     * Unlike the TrackInfoCallback version, this refreshes the views before the fields are set, so
     * the refresh does not see the new values.
     */
    public final void run() {
        audio.removeDialog(3);
        Audio540693.resetTrackInfoState(audio);
        Audio540693.refreshTrackInfoViews(audio);
        
        // Set the track infos and ultimately show the track info dialog
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";        
        audio.trackDescription = item.description;
        
        Audio540693.updateTrackInfoDisplay(audio);
            
        audio.showingTrackInfo = true;
        // Dialog 2 is shown only after showingTrackInfo has been set to true.
        audio.showDialog(2);
    }
    
    Audio540693$18(Audio540693 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    private final Audio540693 audio;
    private final AudioItem item;

}
