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

public class Audio540693_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.miritix.phillcollins.";
    
    private static final String ACTION_LOAD_PLAYLIST 	= PACKAGE_PREFIX + "Audio540693.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST 	= PACKAGE_PREFIX + "Audio540693.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST 	= PACKAGE_PREFIX + "Audio540693.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST 	= PACKAGE_PREFIX + "Audio540693.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST          = PACKAGE_PREFIX + "Audio540693.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST      = PACKAGE_PREFIX + "Audio540693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST        = PACKAGE_PREFIX + "Audio540693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST           = PACKAGE_PREFIX + "Audio540693.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_ERROR_BROADCAST   = PACKAGE_PREFIX + "Audio540693.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME              = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS                = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID           = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MS            = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID          = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, which is one day.
     */
    private static final long DEFAULT_MAX_AGE_MS = 86400000L; // do not load the playlist if it's older than one day, unless specified differently by the caller

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    public Audio540693_PlaylistManager() {
        super("Audio540693_PlaylistManager");
    }

    /**
     * createIntent
     * 
     * Creates an intent that starts the PlaylistManager service to load a playlist from a playlist file
     * 
     * @param context
     * @param filename   the filename of the playlist file to load the playlist from
     */
    static Intent createIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio540693_PlaylistManager.class); 
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadFromFile. The one-day default applies only
        // when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L); // no max age when explicitly loading a playlist

        return(intent);
    }

    /**
     * loadFromFile
     *
     * If maxAgeMs is greater than 0, then the file's age (measured from loader.timestamp) must not be negative
     * and must be less than or equal to the specified maxAgeMs in order for it to be considered "fresh" --
     * otherwise it will be considered "stale" and not loaded.
     *
     * @param   playlistFileName   the name of the playlist file to load
     * @param   maxAgeMs           if > 0 (otherwise no age check is performed), the maximum age of the playlist file
     * @return  the playlist, if successfully loaded; null otherwise
     */
    private Playlist loadFromFile(String playlistFileName, long maxAgeMs) {

        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName); // try is here assuming we could get a FileNotFoundException here

                if (loader.isCancelled() || loader.hasError()) {  // nothing to return if loading was cancelled or failed
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return(pl);
                }

                // now is taken before load, so the time spent reading is not counted in the age.
                long pAge = now - loader.timestamp;
                // A negative age means the file's timestamp is later than now, and such a file is
                // treated as stale too. With the one-day default, a timestamp 90,000,000 ms before
                // now gives an age above 86,400,000, so the file is stale.
                if (maxAgeMs > 0L && (pAge < 0L || pAge > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return(pl);
                }

                pl = loader.getPlaylist(this);

                // set the status to fresh so it can be consumed by AudioService
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the LOADED broadcast, and before currentPlaylist is
                // replaced in onHandleIntent.
                AudioService.onPlaylistLoaded(pl);

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(pl);
    }

    /**
     * getStatus
     *
     * @param  context  context used to retrieve the shared preferences with the current playlist manager status
     * @return the playlist manager status read from the shared preferences, or UNKNOWN if not found
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        // read the status from the shared preferences of the playlist manager
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX + "Audio540693.PlaylistManager",  Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text is the enum constant's name. valueOf throws IllegalArgumentException
            // for a name that no longer exists, so renaming PlaylistStatus constants breaks
            // statuses already persisted.
            retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(retVal);

    }

    /**
     * getActionPrefix
     *
     * @return  String  prefix so that intent actions can be fully qualified
     */
    public static String getActionPrefix() {
        // The prefix matches the start of every action and broadcast name declared above.
        return(PACKAGE_PREFIX + "Audio540693.PlaylistManager.");
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * savePlaylist
     *
     * @param   p         the playlist to be saved
     * @param   filename  the user friendly filename
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p == null || filename == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else if (!"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a save loader, so onDestroy and a cancel then act on
            // this save rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename); // try is here assuming we could get an IOException here
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * setStatus sets the status and persists it to shared preferences, where it can be retrieved
     * at any time, even after process restarts
     *
     * @param newStatus  the new playlist manager status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preference are both updated. Broadcasts read the field, while the
        // static is* helpers read the preference.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * sendSavedBroadcast
     *
     * @param   newFilename  the user friendly filename
     */
    private void sendSavedBroadcast(String newFilename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, newFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * saveStatus saves the specified status under the given key, so it can be checked/retrieved even after the process restarts
     *
     * @param key the key to save the status under
     * @param newStatus the new status to be saved in  shared preferences
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX + "Audio540693.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getStatus called from another component sees the
                // new status as soon as setStatus returns.
                editor.putString(key, newStatus.name()).commit();
            }
        }
    }

    /**
     * sendErrorBroadcast
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status most recently set by setStatus, which every caller sets just
        // before sending the error.
        intent.putExtra(EXTRA_STATUS, status.name()); // include the playlist manager status for the specific error
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return(currentPlaylist); }

    /**
     * isExpanding
     *
     * @param   context
     * @return  true if the service is currently in the EXPANDING state; false otherwise
     */
    static boolean isExpanding(ContextWrapper context) { return(getStatus(context) == PlaylistStatus.EXPANDING); }

    /**
     * isLoadingOrExpanding
     *
     * @param   context
     * @return  true if the service is still in the LOADING or EXPANDING state; false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

     /**
     * isSavingOrExpanding
     *
     * @param   context
     * @return  true if the service is still in the SAVING or EXPANDING state; false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is left to
        // finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * onHandleIntent loads, expands or saves a playlist, depending on the intent's action
     *
     * @param   intent  the intent containing the action and its extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the caller gave no max age at all.
                // createIntent always sets 0, which disables the check.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS); // default to one day

                // An empty or missing filename is reported as ERROR_LOADING without touching the
                // loader, so loader may still hold an earlier instance.
                if (filename == null || "".equals(filename)) {
                    // no playlist filename was given, so there is nothing to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = loadFromFile(filename, maxAgeMs);

                // This check runs after loading, so a cancel that arrives during the load reports
                // CANCELLED_LOADING even if a playlist was read. The cancelled flag is never
                // reset, so later loads on this same instance also report cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    // make the loaded playlist the current one and let the listeners know
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist changes only on a successful load. A stale, missing or
                    // failed file leaves the previous one in place.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS tells listeners why nothing was loaded, for example STALE or
                    // NOT_FOUND set in loadFromFile.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist expanded = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                String playlistId        = playlist.id;

                // The id defaults to 0 when the extra is missing. getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve, so callers must supply
                // all four array ids.
                int filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                int titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                String expandedFilename  = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here. A null filename still lets save
                // through, and savePlaylist then reports ERROR_SAVING.
                boolean save             = "".equals(expandedFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // check if there was a manual cancel before expanding started
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files         = resources.getStringArray(filesResId);
                            String[] titles        = resources.getStringArray(titlesResId);
                            String[] descriptions  = resources.getStringArray(descriptionsResId);
                            String[] trackTypes    = resources.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.coverArt = playlist.coverArt;
                            expander.category = playlist.category;
                            expander.sortMode = playlist.sortMode;
                            // The four arrays are passed as parallel inputs to expand, in the
                            // order files, titles, descriptions, trackTypes.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist before currentPlaylist
                    // switches to it just below.
                    AudioService.onPlaylistExpanded(expanded);

                    // make the expanded playlist the current one and let the listeners know
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is static, so it outlives this service instance for as long
                    // as the process lives. A later EXPAND or SAVE intent works on whichever
                    // playlist was set last.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    if (save) {
                        // The save runs only after the expanded broadcast has gone out, so
                        // listeners hear EXPANDED before SAVED or a save error.
                        savePlaylist(expanded, expandedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again or an error status at once, so SAVING is
                // persisted before any check of the playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
           } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand
     *
     * @param   intent    the intent, which may contain the cancel action
     * @param   flags     pass down to super (see superclass method)
     * @param   startId   pass down to super (see superclass method)
     * @return  the return value from super
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // This runs on the main thread as soon as the intent arrives, while onHandleIntent
                // works through its queue on a worker thread. That is why the flag and the loader
                // and expander fields are volatile, and why a cancel can reach work that is
                // already running.
                cancelled = true;

                if (loader != null) {
                    // Marking the loader CANCELLED lets loadFromFile and onHandleIntent see the
                    // cancel through loader.isCancelled() once load returns.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // super.onStartCommand still queues this cancel intent after stopSelf.
                // onHandleIntent then sees the cancel action and does nothing with it.
                stopSelf();
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }

}
