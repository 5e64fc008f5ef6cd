package com.miritix.phillcollins;

import android.widget.Toast;

/** Tells the user that the track information could not be obtained. */
final class Audio540693$19 implements Runnable {
    /**
     * Dialog 3 is dismissed first so that the toast is not shown behind it.
     */
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG)
            .show();        
    }
    
    Audio540693$19(Audio540693 audio) {
        this.audio = audio;
    }
    private final Audio540693 audio;

}
