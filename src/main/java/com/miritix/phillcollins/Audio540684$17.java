package com.miritix.phillcollins;

/** Shows the track info dialog with the information received for an item. */
final class Audio540684$17 implements TrackInfoCallback {
    /**
     * Dialog 3 is removed before dialog 2 is shown, and the state is reset before any field is
     * written.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        
        audio.removeDialog(3);
        Audio540684.resetTrackInfoState(audio);
        
        // Set the track infos and ultimately show the track info dialog
        audio.trackInfoTitle = item.title;
        // A null info still shows the dialog, with the item's own title and description and blank
        // artist, album and year.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";        
        audio.trackInfoDescription = item.description;
        
        // The display is updated before the views are refreshed, so the refresh sees the new field
        // values.
        Audio540684.updateTrackInfoDisplay(audio);
            
        audio.showingTrackInfo = true;
        
        Audio540684.refreshTrackInfoViews(audio);
        // Dialog 2 is shown last, after all fields and showingTrackInfo have been set.
        audio.showDialog(2);
    }

    Audio540684$17(Audio540684 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    private final Audio540684 audio;
    private final AudioItem item;

}
