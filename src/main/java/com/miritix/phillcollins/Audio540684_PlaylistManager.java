/*
 * Runs playlist work (loading a saved file, expanding the current playlist from string-array
 * resources, saving it) one request at a time on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Every status change is written to a private SharedPreferences file
 * under the key "STATUS", so readStatus and the isLoading/isSaving helpers can answer from any
 * component without a reference to the running service. The loaded or expanded playlist is kept in
 * a static field that later expand and save requests read. A cancel request is acted on in
 * onStartCommand on the main thread, which flags the loader and expander that the worker checks
 * once a load or expand returns.
 */
package com.miritix.phillcollins;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Provides a background service that loads or expands a playlist, 
 * and saves it to a local file. */
public class Audio540684_PlaylistManager extends IntentService {
    /** Broadcast action name when the playlist is loaded. */
    private static String getActionPlaylistLoaded() {
        // Receivers of this action get the file name and the playlist id as extras after a
        // successful load.
        return Audio540684_PlaylistManager.getActionPrefix()
             + "broadcast.PLAYLIST_LOADED";
    }

    /** Action requesting that a playlist file be loaded. */
    private static String getActionLoad() {
        return Audio540684_PlaylistManager.getActionPrefix() + "action.LOAD";
    }

    /** Makes an Intent to load a playlist file without checking its age.
     * @param context  Context that will start the <code>Audio540684_PlaylistManager</code>
     * @param filename  name of the playlist file to load */
    static Intent buildLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the age check in loadPlaylist, so the file is used however
        // old it is; the one-day default in onHandleIntent applies only when this extra is absent.
        Intent i = new Intent(Audio540684_PlaylistManager.getActionLoad(), 
                              null, 
                              context, 
                              Audio540684_PlaylistManager.class);
        i.putExtra(Audio540684_PlaylistManager.getExtraFilename(), 
                   filename);
        i.putExtra(Audio540684_PlaylistManager.getExtraMaxAgeMillisecs(), 
                   0L);
        
        return i;
    }

    /** Retrieves the status indicator of the playlist saving and loading service. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Must match the name used in saveStatus, because the two methods share this preferences
        // file.
        final String PREFS_FILENAME =
                "com.miritix.phillcollins.Audio540684.PlaylistManager";
        
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_FILENAME, 
                                             Context.MODE_PRIVATE);

        if (settings != null) {
            // The stored string is an enum constant name written by saveStatus, and valueOf turns
            // it back into the constant.
            if (settings.contains("STATUS")) {
                status = 
                        PlaylistStatus.valueOf(settings.getString("STATUS", 
                                                                  PlaylistStatus.UNKNOWN.name()));
            }
        }
    
        return status;
    }

    /** Extra holding the playlist file name. */
    private static String getExtraFilename() {
        return "com.miritix.phillcollins.PlaylistManager.extra.FILENAME";
    }

    /** Extra holding the maximum age in milliseconds of the playlist to load. */
    private static String getExtraMaxAgeMillisecs() {
        return "com.miritix.phillcollins.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    /** Action requesting that the current playlist be saved. */
    private static String getActionSave() {
        return Audio540684_PlaylistManager.getActionPrefix() + "action.SAVE";
    }
    
    /** Retrieves the prefix of all actions for the playlist saving and loading service. */
    public static String getActionPrefix() {
        // Action and broadcast names all start with this prefix, while extras use a different one,
        // so the two kinds of keys stay apart.
        return "com.miritix.phillcollins.Audio540684.PlaylistManager.";
    }
    
    /** Broadcast when saving, loading, or expanding a playlist fails.
     * The status of the playlist can be obtained and the action taken based on it. */
    private static String getActionPlaylistError() {
        return Audio540684_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    }

    /**
     * Extra holding the name of the status at the moment a broadcast is sent.
     */
    private static String getExtraStatus() {
        return "com.miritix.phillcollins.PlaylistManager.extra.STATUS";
    }
    
    /** The <code>Playlist.PlaylistLoader</code> instance used for loading or saving the current playlist. */
    private volatile Playlist.PlaylistLoader loader = null;
   
    
    /**
     * Extra holding the id of the playlist that a broadcast concerns.
     */
    private static final String getExtraPlaylistId() {
        return "com.miritix.phillcollins.PlaylistManager.extra.PLAYLIST_ID";

    }

    /**
     * The static playlist outlives any one service instance; load and expand overwrite it, and
     * save writes whatever it holds.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio540684_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio540684_PlaylistManager.currentPlaylist;
    }
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches after
     * their work returns.
     */
    private volatile boolean cancelled;
    
    /** Sends local broadcasts to the receivers registered in this app. */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Held in a field so that onStartCommand and onDestroy can cancel an expansion the worker is
     * running.
     */
    private volatile Playlist.PlaylistExpander expander = null;

   private static final String getActionLoadFailed() {

        return Audio540684_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }

   /**
    * These helpers read the persisted status, so they reflect the last value written by any
    * instance of the service.
    */
   static boolean isExpanding(ContextWrapper context) {
        
        return Audio540684_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
       
        PlaylistStatus status =
                Audio540684_PlaylistManager.readStatus(context);
            
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus status =
                Audio540684_PlaylistManager.readStatus(context);
            
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /** Broadcast when the playlist has finished saving */
    private static String getActionPlaylistSaved() {
        return Audio540684_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }

    private static String getActionExpand() {
        return Audio540684_PlaylistManager.getActionPrefix() + "action.EXPAND";
    }
    
    private static String getActionCancel() {
        return Audio540684_PlaylistManager.getActionPrefix() + "action.CANCEL";
    }
    
    private static String getExtraFilesResId() {
        return "com.miritix.phillcollins.PlaylistManager.extra.FILES_RES_ID";
    }
    
    private static String getExtraTitlesResId() {
        return "com.miritix.phillcollins.PlaylistManager.extra.TITLES_RES_ID";
    }

    private static String getExtraSaveAfterExpanding() {
        return "com.miritix.phillcollins.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    private static String getExtraDescriptionsResId() {
        return "com.miritix.phillcollins.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }
   
    private static String getExtraTrackTypesResId() {
        return "com.miritix.phillcollins.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    /** Name of the worker thread that will be created by the super constructor. */
    public Audio540684_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio540684_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        // The broadcast manager must exist before onHandleIntent runs, because every branch there
        // ends in a broadcast.
        super.onCreate();
       
        // Prepare to send local broadcast Intents to registered receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Cancels any loading or expanding still going on. */
    @Override
    public void onDestroy() {
        
        // During a save the loader is left alone so the file can be written in full; an expansion
        // is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /** Handles the load, expand, save and cancel actions. */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A resource id of 0 is the default when an expand request omits the extra.
        Playlist playlist = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        
        if (intent != null) {
            final String action = intent.getAction();
            
            // An action that matches none of the built names falls through and does nothing.
            if (getActionLoad().equals(action)) {
                
                // LOADING is persisted first so readers see it while the file is read.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(getExtraFilename());
                // Maximum age in milliseconds of the playlist file, one day unless given
                final long millisecs = 
                        intent.getLongExtra(getExtraMaxAgeMillisecs(), 
                                            86400000L);
                
                // A null or empty name ends the request with ERROR_LOADING; the error broadcast
                // carries the name only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // loadPlaylist sets the finer status (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // that the failure broadcast below reports.
                playlist = loadPlaylist(filename, millisecs);
                
                // A cancel may arrive while the load runs, so it is checked after the load returns
                // and overrides any result.
                if (this.cancelled 
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent listIntent = new Intent();
                        listIntent.setAction(getActionPlaylistLoaded());
                        listIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Storing the playlist lets a later expand or save request work on it.
                        Audio540684_PlaylistManager.currentPlaylist = playlist;
                        listIntent.putExtra(getExtraFilename(), filename);
                        listIntent.putExtra(getExtraPlaylistId(), playlist.id);
                        this.broadcastManager.sendBroadcast(listIntent);
                    }
                } else {
                    // The failure broadcast carries the status loadPlaylist set, so a receiver can
                    // tell a stale file from a missing or unreadable one.
                    Intent listIntent = new Intent();
                    listIntent.setAction(getActionLoadFailed());
                    listIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    listIntent.putExtra(getExtraStatus(), status.name());
                    listIntent.putExtra(getExtraFilename(), filename);
                    this.broadcastManager.sendBroadcast(listIntent);
                }
            } else if (getActionExpand().equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                                
                // Expanding works only on a playlist that a load or an earlier expansion stored.
                Playlist oldPlaylist = Audio540684_PlaylistManager.currentPlaylist;
                
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }
                
                // The id is kept so the error broadcasts below can name the playlist.
                String id = oldPlaylist.id;
                    
                String[] originalFiles = null;
                String[] originalTitles = null;
                String[] originalTrackTypes = null;
                String[] originalDescriptions = null;

                // Each resource id extra defaults to 0 when it is missing.
                filesResId = 
                        intent.getIntExtra(getExtraFilesResId(), 
                                           0);
                titlesResId = 
                        intent.getIntExtra(getExtraTitlesResId(), 
                                           0);
                descriptionsResId = 
                        intent.getIntExtra(getExtraDescriptionsResId(), 
                                           0);
                trackTypesResId = 
                        intent.getIntExtra(getExtraTrackTypesResId(), 
                                           0);
                final String filename = intent.getStringExtra(getExtraFilename());
                // Saving is asked for only when the extra is true and the name is not empty; a
                // null name still passes here, and savePlaylist then reports ERROR_SAVING.
                final boolean save = 
                        !"".equals(filename) 
                        && intent.getBooleanExtra(getExtraSaveAfterExpanding(), 
                                                  false);
                
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is given only the id and name, so the remaining metadata is
                        // copied over below for the expanded playlist to keep.
                        this.expander =
                            new Playlist.PlaylistExpander(oldPlaylist.id,
                                                          oldPlaylist.name);
                    
                        if (this.expander != null) {
                            originalFiles = res.getStringArray(filesResId);
                            originalTitles = res.getStringArray(titlesResId);
                            
                            originalDescriptions =
                                    res.getStringArray(descriptionsResId);
                            
                            originalTrackTypes =
                                    res.getStringArray(trackTypesResId);
                            this.expander.description = oldPlaylist.description;
                            this.expander.url = oldPlaylist.url;
                            this.expander.author = oldPlaylist.author;
                            this.expander.imageUrl = oldPlaylist.imageUrl;
                            
                            // expand takes four string arrays read from resources, and build
                            // produces the new playlist.
                            playlist = 
                                    this.expander
                                    .expand(originalFiles,
                                            originalTitles,
                                            originalDescriptions,
                                            originalTrackTypes)
                                    .build();
                        }
                    } 
                    
                }
                
                // A cancelled expander is reported as cancelled even when a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent listIntent = new Intent();
                        listIntent.setAction(Audio540684_PlaylistManager.getActionPlaylistExpanded());
                        listIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later save request
                        // writes it.
                        Audio540684_PlaylistManager.currentPlaylist = playlist;
                        listIntent.putExtra(getExtraPlaylistId(), playlist.id);
                        this.broadcastManager.sendBroadcast(listIntent);
                    }
                    // The save runs in the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        // Now save the updated playlist, too
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            
                } else if (getActionSave().equals(action)) {

                    // Save writes the current playlist; when none is stored, savePlaylist reports
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                
                    playlist = Audio540684_PlaylistManager.currentPlaylist;
                    final String filename = 
                            intent.getStringExtra(getExtraFilename());
                    
                    savePlaylist(playlist, filename);
            
            } else if (getActionCancel().equals(action)) {
            
                // Cancelling is handled in onStartCommand()
            }
       
        }
    }
    
    /** When the service is started it might receive a cancel event. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent calls run one at a
            // time and a queued cancel would reach the worker only after the work it should stop.
            if (getActionCancel().equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels the expander again and
                // the loader unless a save is running.
                stopSelf();

            }
        }
        // The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /** Saves the playlist to the given file. */
    private void savePlaylist(Playlist playlist, String filename) {
        
        // A missing playlist or file name is reported as a save error before any loader is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // The loader is stored in the field so onDestroy can see that a save is under way.
        loader = new Playlist.PlaylistLoader(playlist); 
         
        if (loader != null) {
        
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    
    }
   
    /**
     * The field serves this instance, and the stored copy serves readStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
   
    /**
     * The status extra holds the current status, so callers set the status before broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent listIntent = new Intent();
        listIntent.setAction(Audio540684_PlaylistManager.getActionPlaylistError());
        listIntent.addCategory(Intent.CATEGORY_DEFAULT);
        listIntent.putExtra(Audio540684_PlaylistManager.getExtraStatus(), this.status.name());
        if (filename != null) {
            listIntent.putExtra(Audio540684_PlaylistManager.getExtraFilename(), filename);
        }
        if (playlistId != null) {
            listIntent.putExtra(getExtraPlaylistId(), playlistId);
        }
    
        this.broadcastManager.sendBroadcast(listIntent);
    }
    
    /**
     * commit writes synchronously, so a readStatus call right after this returns the new value.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        
        final String PREFS_FILENAME = "com.miritix.phillcollins.Audio540684.PlaylistManager";
    
        SharedPreferences settings =
                this.getSharedPreferences(PREFS_FILENAME, 
                                          Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor =
                settings.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            } 
        } 
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent listIntent = new Intent();
        listIntent.setAction(Audio540684_PlaylistManager.getActionPlaylistSaved());
        listIntent.addCategory(Intent.CATEGORY_DEFAULT);
        listIntent.putExtra(Audio540684_PlaylistManager.getExtraFilename(), filename);

        this.broadcastManager.sendBroadcast(listIntent);
    }

    /**
     * Replacing the loader field here lets a cancel request in onStartCommand reach this load.
     */
    private Playlist loadPlaylist(String filename, 
                                  long maxAgeInMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before loading, so the time the load takes does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                
                    // With the default maximum of 86400000 ms, a file stamped exactly 86400000 ms
                    // before now counts as fresh, one 1 ms older is stale, and a stamp later than
                    // now gives a negative age, which is also stale.
                    long agePlaylistInMillis = now - loader.timestamp;
                    
                    // A maximum age of zero or less disables the age check.
                    if (maxAgeInMillis > 0L 
                        && (agePlaylistInMillis < 0L || agePlaylistInMillis > maxAgeInMillis)) {
                        
                        setStatus(PlaylistStatus.STALE);
                        
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Receivers of this action get the expanded playlist's id as an extra.
     */
    private static String getActionPlaylistExpanded() {
        return Audio540684_PlaylistManager.getActionPrefix() +
               "broadcast.PLAYLIST_EXPANDED";

    }
}
