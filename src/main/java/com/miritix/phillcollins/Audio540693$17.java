package com.miritix.phillcollins;

/** Shows the track info dialog with the information received for an item. */
final class Audio540693$17 implements TrackInfoCallback {
    /**
     * Dialog 3 is removed before dialog 2 is shown, and the state is reset before any field is
     * written.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        
        audio.removeDialog(3);
        Audio540693.resetTrackInfoState(audio);
        
        // Set the track infos and ultimately show the track info dialog
        audio.trackTitle = item.title;
        // A null info still shows the dialog, with the item's own title and description and blank
        // artist, album and year.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";        
        audio.trackDescription = item.description;
        
        // The display is updated before the views are refreshed, so the refresh sees the new field
        // values.
        Audio540693.updateTrackInfoDisplay(audio);
            
        audio.showingTrackInfo = true;
        
        Audio540693.refreshTrackInfoViews(audio);
        audio.showDialog(2);
    }

    Audio540693$17(Audio540693 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    private final Audio540693 audio;
    private final AudioItem item;

}
