/*
 * Runs one screen that shows a playlist of audio tracks, with play, pause, previous and next
 * buttons, a seek bar, shuffle and repeat toggles, and a long-press menu on each row for ringtone,
 * notification and alarm sounds, sharing, track info and download or cache actions. onStart binds
 * AudioService and AudioCacheService and registers local broadcast receivers, and onStop undoes
 * all of it, so every UI update between the two comes from service callbacks and broadcasts. The
 * playlist is either built at once from resource arrays or loaded or expanded by
 * Audio540684_PlaylistManager, which hands it back through its static current-playlist slot plus a
 * broadcast. Shuffle and repeat modes live in shared preferences, and the list scroll position
 * lives in the activity's own preferences. Track info uses two dialogs: id 3 shows progress while
 * a loader runs, and id 2 shows the result.
 */
package com.miritix.phillcollins;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * the playlist adapter that refreshAdapter creates. Most UI changes depend on whether the bound
 * service is playing this screen's playlist, as decided by isPlayingCurrentPlaylist.
 */
public class Audio540684 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the playback broadcasts registered in onStart. Each broadcast is dropped at the
     * first check unless the bound service holds this screen's playlist, so playback started from
     * another list never changes this screen's title, buttons or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.miritix.phillcollins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayedTitle =
                        intent.getStringExtra("com.miritix.phillcollins.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" string. A real text that arrives
                // while the service is Stopped is blanked, unless the title already reads "no
                // track". Example: a late now-playing broadcast after a stop, with the title
                // showing a track name, sets the title to "".
                if (displayedTitle == null || displayedTitle.length() == 0) {
                    displayedTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    displayedTitle = "";
                }
                setTrackTitle(displayedTitle);
                return;
            }
            if ("com.miritix.phillcollins.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.miritix.phillcollins.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the STATE extra is missing, so the
                // sender must always put a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts progressBlinker, whose runnable
                    // toggles the current-time text so the time blinks until stopBlink runs.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a stop that arrives before
                        // updateProgressUi runs again finds the view anew instead of skipping the
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already passes true, so the pause button shows while the track is
                    // still loading. The title is taken straight from the service, and the
                    // progress is zeroed for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so every state change redraws the whole list.
                // recyclerView is set in onCreate and is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position is applied only while seekBar is cached, that is between
            // updateProgressUi and onStop. The same value drives the bar and, through TimeFormat,
            // the current-time text.
            if ("com.miritix.phillcollins.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.phillcollins.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // A track change is consumed here with no UI change. The new title and state reach
            // this receiver through the other actions.
            if ("com.miritix.phillcollins.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // The error text replaces the title line. A missing message leaves the title
            // unchanged.
            if ("com.miritix.phillcollins.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.miritix.phillcollins.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the results of the LOAD and EXPAND requests sent by loadPlaylist and expandPlaylist.
     * The playlist itself is not read from the intent but from
     * Audio540684_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field playlist is replaced. It is true only when the service
                // is bound and its playlist is either absent or the same as the old one. Example:
                // the service plays another screen's list, so samePlaylist is false and the
                // service keeps that list.
                boolean samePlaylist = audioService != null;
                if (audioService != null) {
                    Playlist playlistForService = audioService.getPlaylist();
                    if (playlistForService != null &&
                        !playlistForService.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }
                // The modes are read before playlist is replaced. When no preferences exist, the
                // fallback in getRepeatMode and getShuffleMode uses the old playlist's modes, and
                // the loaded list inherits them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540684_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;
                    // syncPlaylist moves the service's current index and playback state into the
                    // loaded list and hands the list to the service, so the highlighted row
                    // matches what is playing.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager. The PLAYLIST_SAVED
                    // answer is ignored below.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressUi();
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist could be used, so it is rebuilt from the resource arrays. The
            // answer comes back as PLAYLIST_EXPANDED or ERROR.
            if ("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Follows the same steps as PLAYLIST_LOADED, except that it does not call savePlaylist
            // and does not touch the progress UI. expandPlaylist already asked the manager to save
            // after expanding. The refresh spinner is hidden even when no playlist came back.
            if ("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null;
                if (audioService != null) {
                    Playlist playlistForService = audioService.getPlaylist();
                    if (playlistForService != null &&
                        !playlistForService.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540684_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // samePlaylist is true only when audioService was non-null, so the dereference
                    // here is guarded.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            // Only ERROR_EXPANDING changes the UI, by hiding the spinner. PlaylistStatus.valueOf
            // throws for a status name it does not know.
            if ("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.miritix.phillcollins.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(). The cache connection sets it, and doInBackground reads the
         * owner's fields from the worker thread.
         */
        Audio540684 owner;

        /**
         * Runs off the main thread and returns Boolean.TRUE when any cache entry was changed, so
         * onPostExecute knows to redraw the rows. With no playlist or no bound cache service it
         * returns FALSE at once.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (owner.playlist == null ||
                owner.audioCacheService == null) {
                return Boolean.valueOf(dataChanged);
            }
            // Connectivity is checked once per run and only gates the restart of QUEUED downloads
            // further down.
            boolean connected = NetworkChecker.isAvailable();
            dataChanged = false;
            if (owner.audioService != null) {
                boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // When the service plays another list, the current item is AudioItem.empty(). A
                // row counts as current only when isCurrentPlaylist is also true, which the later
                // checks require.
                AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = owner.playlist.size();
                // onStop cancels this task, and the loop then stops at the next row. Rows already
                // handled keep their updates.
                for (int j = 0; j < count && !isCancelled(); j++) {
                    AudioItem audioItem = owner.playlist.getItem(j);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentItem);
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem =
                                    owner.audioCacheService.getCacheItem(uri);
                            boolean cacheFileExists;
                            // A complete entry stays complete only while its cache file still
                            // exists; otherwise it is marked incomplete.
                            if (cacheItem.complete) {
                                cacheFileExists = false;
                                if (owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getCachePath(uri)).exists()) {
                                    cacheFileExists = true;
                                }
                                if (!cacheFileExists) {
                                    owner.audioCacheService.setCacheComplete(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                cacheFileExists = false;
                                if (owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getCachePath(uri)).exists()) {
                                    cacheFileExists = true;
                                }
                                if (cacheFileExists) {
                                    owner.audioCacheService.setCacheComplete(uri, true);
                                } else {
                                    owner.audioCacheService.setCacheStatus(uri, CacheItem.Status.NONE);
                                }
                                dataChanged = true;
                            }
                            // status comes from the cacheItem object fetched before the setters
                            // above were called.
                            CacheItem.Status status = cacheItem.status;
                            // While online, QUEUED entries are handed back to the cache service
                            // for download, but only for downloadable, non-live items. This does
                            // not set dataChanged.
                            if (connected && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isDownloadable() &&
                                        !audioItem.source.isLive()) {
                                    owner.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                       (!isCurrentPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING marker left on any row that is not the
                                // service's current item of this list becomes STOPPED. Example:
                                // after a switch from track 2 to track 5, track 2's PLAYING marker
                                // is cleared here.
                                owner.audioCacheService.setCacheStatus(uri, CacheItem.Status.STOPPED);
                                dataChanged = true;
                            }
                        }
                        // The current row's status mirrors the player, even when the URI is not
                        // tracked yet: STREAMING or PLAYING while playing, PAUSED while paused.
                        // Any other player state leaves the status as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setCacheStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    owner.audioCacheService.setCacheStatus(uri, CacheItem.Status.PLAYING);
                                }
                                dataChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setCacheStatus(uri, CacheItem.Status.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service only the file checks run. The continue statements skip
                // rows where nothing changed, so dataChanged is set only after an actual update.
                int count = owner.playlist.size();
                for (int j = 0; j < count && !isCancelled(); j++) {
                    AudioItem audioItem = owner.playlist.getItem(j);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem =
                                    owner.audioCacheService.getCacheItem(uri);
                            boolean cacheFileExists;
                            if (cacheItem.complete) {
                                cacheFileExists = false;
                                if (owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getCachePath(uri)).exists()) {
                                    cacheFileExists = true;
                                }
                                if (!cacheFileExists) {
                                    owner.audioCacheService.setCacheComplete(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                cacheFileExists = false;
                                if (owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getCachePath(uri)).exists()) {
                                    cacheFileExists = true;
                                }
                                if (cacheFileExists) {
                                    owner.audioCacheService.setCacheComplete(uri, true);
                                } else {
                                    owner.audioCacheService.setCacheStatus(uri, CacheItem.Status.NONE);
                                }
                            } else {
                                continue;
                            }
                            dataChanged = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The rows are redrawn only if the task was not cancelled and
         * doInBackground reported a change. The cast holds because doInBackground always returns a
         * Boolean.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean trackInfoEnabled = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the last text given to setTrackTitle, even when the view was missing. Comparing it
     * with the "no track" string decides whether a title may be blanked or replaced. It is saved
     * and restored with the instance state.
     */
    private String statusText;
    /**
     * The fields from here to trackInfoDescription hold the content of the track info dialog (id
     * 2). showTrackInfo or the TrackInfoListener fill them, onPrepareDialog shows them, and they
     * survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched while progress dialog 3 is up. onPrepareDialog
     * reads it to start the loader, and success, cancel or failure set it back to null. It is
     * saved as a parcelable so a restored activity can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    InfoLoadTask trackInfoTask;
    /**
     * The URI whose remote info last came back as HTML. isNewHtml compares against it so that the
     * same live URI skips the remote fetch. It is written from the loader callback, hence
     * volatile.
     */
    volatile String lastHtmlUri;
    /**
     * True when the track resource arrays need expanding through the playlist manager. It decides
     * whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A SourceNames index. Its name is used in share text when no track text can be built.
     * onCreate fills it with the default index if it is still -1.
     */
    int sourceIndex = -1;
    /**
     * Request type 1, 2 or 3 (ringtone, notification, alarm) and the playlist index waiting on a
     * permission grant. Both are -1 when nothing is pending and are kept across the confirm
     * dialog, the system prompt and the settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and reused, so each message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    private int toolbarSwatchColor;
    /**
     * Both colors start as 0xDFFFFFFF, a mostly opaque white, until applyThemeColors assigns theme
     * or swatch colors.
     */
    private int activeControlColor = 0xDFFFFFFF;
    private int inactiveControlColor = 0xDFFFFFFF;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed.
     * Spinner requests made while it is null are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheController pendingCacheRequest;
    /**
     * Records that showRefreshSpinner ran before the menu existed. onCreateOptionsMenu replays the
     * spinner, and the flag is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Tracks the phase of the progress blinker. Each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from loader callbacks
     * touch views and dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever comes
     * first of the audio connection and refreshAdapter consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Keeps the service reference from the binder; service.get() may yield null, which the
        // checks below allow for. The playlist handover then depends on what the service holds. If
        // it holds nothing, it gets this screen's list. If it holds the same list, this screen
        // adopts the service's object so indices and state match the player. If it holds a
        // different non-empty list, it is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) (((ServiceBinder) binder).service.get());
            serviceBound = true;
            updateProgressUi();
            if (audioService != null &&
                isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null ||
                    playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                } else if (playlist.isSamePlaylist(playlistFromService)) {
                    playlist = playlistFromService;
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistFromService);
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending. Either request is
                // consumed, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn after connecting because, without saved preferences, getShuffleMode and
            // getRepeatMode may now fall back to the service's defaults.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) (((ServiceBinder) binder).service.get());
            cacheBound = true;
            // Both cache-file calls happen before the sync task starts, so the task checks the
            // rows against the cache after the merge.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio540684_cache.dat");
            // With the cache service at hand, the rows' cache states are brought in line.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio540684.this;
            cacheSyncTask.execute();
        }

        // A disconnect drops any pending cache request along with the bound flag.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, which makes it blink
     * while paused. stopBlink stops the timer and leaves the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Refreshes the bar and the time text from the service and reposts itself every 1000 ms on the
     * seek bar while the service is playing. It stops on its own once playback stops or the
     * service or seekBar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            // A position of -1 shows 0:00. The bar is still given -1, and ProgressBar clamps that
            // into its range.
            int position = audioService.getPosition();
            String timeText;
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormat.format(position);
            } else {
                seekBar.setProgress(position);
                timeText = "0:00";
            }
            setCurrentTime(timeText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one item. When a title exists, any of artist, album and year are
     * joined in brackets. Example: title "Song", artist "A", no album, year "1985" gives "Song (A,
     * 1985)". If showsUri() is set, a space and the URI follow. With no title the URI alone is
     * used, or "" when it is null or empty. The result is always passed through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        String artistText;
        String titleText;
        if (item != null) {
            titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // Artist, album and year each appear only when non-empty, separated by ", ", so no
                // empty brackets or stray commas are produced.
                if (hasArtist || hasAlbum || hasYear) {
                    String metaText = titleText + " (";
                    if (hasArtist) {
                        metaText = metaText + artistText;
                        if (hasAlbum) {
                            metaText = metaText + ", " + albumText;
                        }
                        if (hasYear) {
                            metaText = metaText + ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        metaText = metaText + albumText;
                        if (hasYear) {
                            metaText = metaText + ", " + yearText;
                        }
                    } else if (hasYear) {
                        metaText = metaText + yearText;
                    }
                    titleText = metaText + ")";
                }
                trackText = titleText;
                if (item.showsUri()) {
                    if (titleText.length() > 0) {
                        titleText = titleText + " ";
                    }
                    trackText = titleText + item.uri;
                }
            } else {
                titleText = item.uri;
                trackText = "";
                if (titleText != null) {
                    trackText = "";
                    if (titleText.length() > 0) {
                        trackText = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * requestType 1, 2 or 3 maps to the ringtone, notification or alarm type. The pending fields
     * are stored first, so a later permission result knows the item. With write-storage permission
     * already granted it acts at once and clears them. Otherwise it shows a rationale dialog or
     * asks the system directly, using requestType as the request code.
     */
    private void setSoundWithPermission(int requestType, int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a confirm dialog explains the need first. OK sends the real
            // permission request, while Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // default falls into the negative branch, so any button other
                                    // than OK cancels the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio540684.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }
            // The result arrives in onRequestPermissionsResult under the same code (1 to 3), which
            // calls setAsRingtone and clears the pending fields.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Request type 3 becomes RingtoneManager.TYPE_ALARM, whose value is 4. Request codes and
        // ringtone types are two separate numberings.
        switch (requestType) {
            default:
                break;
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAge unchanged
     * under the MAX_AGE_MILLISECS key (86400000 ms is 24 hours). The answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.miritix.phillcollins.Audio540684.PlaylistManager.action.LOAD", null, this,
                Audio540684_PlaylistManager.class);
        intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.FILENAME", "Audio540684_playlist.json");
        intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * May be called from a loader callback, so the dialog work is posted to uiHandler. The task
     * and pending item are cleared at once, so a later cancel of dialog 3 finds nothing to cancel.
     * The posted code removes the progress dialog, fills the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                // StreamMetadata.empty() is compared by reference. A missing or empty result gives
                // the item title alone and no stream section.
                if (metadata == null || metadata == StreamMetadata.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String separator = System.getProperty("line.separator");
                    // A stream title is added below the item title after a blank line, built from
                    // two line separators.
                    if (metadata.getTitle().length() > 0) {
                        trackInfoTitle = item.title + separator + separator + metadata.getTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The stream section is five lines: online or offline (any non-zero
                    // onlineStatus counts as online), current and unique listeners, peak
                    // listeners, max listeners and bitrate.
                    trackInfoShoutcast = getString(metadata.onlineStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                            metadata.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + separator +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * A missing view means the controls were not inflated, and the update is skipped.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (order) {
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps the current drawable and only tints it with the active color. The
            // other orders reset the icon and use the inactive color.
            case SHUFFLE:
                imageButton.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The order is applied to this screen's playlist and to the service's playlist, which may be
     * the same list or another one. The mode is then saved under PLAYLIST_MODE, and a toast shows
     * only for a non-empty message, so the menu paths that pass null stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                // When sharesContents reports that the service's list shares its contents with the
                // local list, the shuffle just done on the local list already covers it, so it is
                // not shuffled a second time.
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.sharesContents(playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        // commit() writes synchronously, so getSavedShuffleMode reads the new value straight after
        // this call.
        if ((sharedPreferences = getPrefs()) != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString("PLAYLIST_MODE", order.name());
            editor.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like the shuffle indicator, except that each mode sets its own drawable. ONE_TRACK switches
     * to the repeat-one icon, and ALL_TRACKS and ONE_TRACK use the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service gets the mode first through its own setter, then the local playlist field, the
     * indicator, and the REPEAT_MODE preference. The toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeat = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        if ((prefs = getPrefs()) != null && (editor = prefs.edit()) != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel, and callers tell them apart by the which argument.
     * Back or a touch outside fires cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the caller reports playing and the service plays this
        // screen's list. Exactly one of the two buttons is visible after each call.
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that is not the last one that returned HTML. Example: with
     * lastHtmlUri null, any non-null URI counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtmlUri);
    }

    /**
     * WRITE_SETTINGS cannot be granted by the usual permission prompt, so after confirmation the
     * system's write-settings screen for this package opens. onActivityResult picks up request
     * code 50 and calls setSoundWithPermission again.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data URI names this package so the settings screen opens on
                                // its own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.miritix.phillcollins"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void syncPlaylist(Playlist playlist) {

        Playlist playlistFromService;
        if (audioService != null &&
            playlist != null) {
            playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.initLoader();
                if (!playlistFromService.isSameAs(this.playlist)) {
                    if (playlistFromService.isSamePlaylist(playlist)) {
                        // The service's index is trusted only when the item at that index is the
                        // service's current track. Otherwise the current item is looked up in the
                        // new list, first as an item and then by URI. Example: index -1 gives
                        // sameTrack false, so the lookup runs.
                        int currentIndex = playlistFromService.getCurrentIndex();
                        boolean sameTrack = (currentIndex != -1 &&
                                             AudioItem.isSameTrack(playlistFromService.getItem(currentIndex),
                                                     audioService.getCurrentItem()));
                        if (!sameTrack) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                currentIndex = playlist.indexOf(item);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOf(item.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // hasItem filters out -1 and any index outside the list, so a track
                        // missing from the new list leaves its current index unchanged.
                        if (playlist.hasItem(currentIndex)) {
                            playlist.setCurrent(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                // Copying the state keeps the row markers and the saved playerState in step with
                // the player.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * color -1 means no explicit color. The toolbar theme's primary color is used, or the previous
     * activeControlColor if the theme cannot be resolved. The inactive color starts equal to the
     * active one and is replaced by the theme's value when there is one. Playback buttons and time
     * texts get the active color. The shuffle and repeat indicators get the inactive one until
     * their update methods tint them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeControlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            activeControlColor = color;
        }
        inactiveControlColor = activeControlColor;
        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveControlColor = ThemeUtils.getColorOrDefault(ThemeUtils.getThemedContext(this, themeRes), activeControlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeControlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeControlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeControlColor);
        }
    }


    /**
     * Refuses, with a long toast each time, when external storage is not mounted, there is no
     * playlist or valid item, the item is a live stream, or a ringtone is asked for on a device
     * without telephony. Otherwise the item, the playlist folder and the RingtoneManager type go
     * to SetRingtoneService. Callers pass only the three types that getRingtoneTypeName accepts.
     */
    private void setAsRingtone(int itemIndex, int type) {
        AudioItem selectedItem = null;
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist.hasItem(itemIndex)) {
                selectedItem = playlist.getItem(itemIndex);
            }
            if (selectedItem != null) {
                if (selectedItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone needs a phone radio; notification and alarm sounds do not.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.miritix.phillcollins.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.miritix.phillcollins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.miritix.phillcollins.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The current index is set on the playlist, but the item is taken from the adapter. Without an
     * adapter or an item nothing plays. Nothing happens at all while audioService is null.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrent(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        }
        if (item == null) {
            return;
        }
        // The service is handed this list and reset before the PLAY intent names the index, so the
        // index refers to this screen's list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.resetPlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miritix.phillcollins.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing titleView makes setTrackTitle look the view up again on its next call.
            titleView = null;
            // If the connection was lost, the play intent is also used to rebind, and
            // onServiceConnected refreshes the progress UI later.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lowercases "Audio_event" to "audio_event". All characters are ASCII, so the default locale
     * does not change the result.
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Maps the ringtone, notification and alarm sound types to names. Any other value, 3 included, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * statusText is recorded even when the view is missing, because the blanking rules compare
     * against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A new list built with the current modes is published through setCurrentPlaylist before the
     * EXPAND request goes out. The request names the four resource arrays and the JSON file to
     * save into. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.miritix.phillcollins.Audio540684.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540684_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio540684" + "/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio540684_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540684_track_files);
        serviceIntent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540684_track_titles);
        serviceIntent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540684_track_descriptions);
        serviceIntent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540684_track_types);
        serviceIntent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.FILENAME", "Audio540684_playlist.json");
        serviceIntent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshSpinner();
    }



    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener. Later calls swap the playlist into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio540684));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Autoplay needs both a list and a bound service, or it waits for the connection. && binds
        // tighter than ||, so playback starts when the service is active, or when it is paused on
        // a different list. autoPlayTrack is consumed whether or not it played.
        if (playlist != null &&
            audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                    audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                    audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request the method ends here, and autoPlayPending is left as it
                // is.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // These preferences hold the shuffle and repeat modes under a name
        // shared with other audio screens.
        return getSharedPreferences("com.miritix.phillcollins.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences come first, and the fallbacks apply only when getPrefs returns null.
     * getSavedRepeatMode returns OFF for a missing key, so its result is never null while
     * preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeat;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works the same way as getRepeatMode. A missing PLAYLIST_MODE key yields SEQUENTIAL, so the
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.order;
            } else if (audioService != null) {
                playlistOrder = audioService.getDefaultPlaylistOrder();
            } else {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }


    private Playlist.PlaylistOrder getSavedShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(prefs.
                    getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));

        }
        return order;
    }

    /**
     * Reads listIndex from the activity's own preferences, not the shared audio ones, with 0 as
     * the default. refreshAdapter calls it after each adapter change.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }


        // -1 means no row is fully visible, for example in an empty list, and it is stored as 0 so
        // scrollToPosition gets a valid index.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Serves as the gate for most UI updates: the service must be bound and must hold the same
     * playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23 ||
                Settings.System.canWrite(this));
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE, as on devices
        // without a phone radio, returns false, which hides the ringtone menu entry and blocks
        // setting a ringtone.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage (MEDIA_MOUNTED_READ_ONLY) is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu is not built yet,
     * the request is only recorded.
     */
    private void showRefreshSpinner() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. When the service does
     * not play this list, the bar is disabled and every display is reset to zero with the "no
     * track" title. Otherwise the bar is bound to the track's duration and position, and the time
     * updater is scheduled while playing.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null ||
                !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // With no track loaded, the bar stays enabled at 0 and the times are left unchanged.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service only if none is shown or it reads "no track",
                // so a now-playing text already received is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only touch changes seek, and only while this list is the one playing. The time text
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int position,
                                                    boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormat.format(position));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list to save is handed over through the manager's static slot, and the SAVE intent names
     * only the file.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.miritix.phillcollins.Audio540684.PlaylistManager.action.SAVE", null, this,
                        Audio540684_PlaylistManager.class);
        intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.FILENAME", "Audio540684_playlist.json");
        Audio540684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Does nothing until currentTimeView has been looked up. Stopping always leaves the time
     * visible, whatever phase the blink was in.
     */
    private void stopBlink() {
        if (progressBlinker != null &&
            (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the playlist index.
     * onContextItemSelected decodes both, so the group numbers here and there must stay paired.
     * Entries are added only for a valid index, and the ringtone entry needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null &&
            playlist.hasItem(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item. Otherwise the
                // header falls back to a generic title.
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled &&
                hasTelephony()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // Groups 14 to 17 are play, resume, pause and stop. Pause and stop act only if the
            // service is playing this list.
            contextMenu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
            contextMenu.add(15, itemIndex, 0, R.string.audio_context_menu_resume);
            contextMenu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
            // Downloads are offered only for a file that can be downloaded, never for a live
            // stream, as onContextItemSelected checks.
            if (item != null &&
                item.isDownloadable() &&
                !item.source.isLive()) {
                contextMenu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_reset);
                contextMenu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540684_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent check is delegated to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 is the settings screen opened by requestWriteSettingsPermission. If write
        // access is now granted, the pending action resumes, which may still ask for storage
        // permission. If not, the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                    pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the local cursor moves and the rows are redrawn. With no list a toast explains.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The service is handed this list, and the play intent names its current index, or 0
            // when there is no list, with player type 0.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.miritix.phillcollins.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.miritix.phillcollins.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Any order other than SEQUENTIAL toggles back to SEQUENTIAL. The toast names the new
            // state.
            case R.id.indicator_shuffle:
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu, and -1 means the item did
     * not come from there. Every known group returns true even when its guards block the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 need WRITE_SETTINGS first, then write-storage permission. Each step
            // carries the same group number as its request type.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;

            // Shares the row's text built by buildNowPlayingText, with the source name as a
            // fallback, through a plain-text ACTION_SEND chooser.
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String trackText = buildNowPlayingText(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, SourceNames.getName(this, sourceIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Only stores the item and opens progress dialog 3. onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download and play: a PendingIntent that starts AudioService on this track goes to
            // the cache service with the download. The play intent also carries the playlist id,
            // the manager's action prefix, the title and a PendingIntent for the manager's load
            // request.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null &&
                        audioItem.isDownloadable() &&
                        !audioItem.source.isLive()) {
                        // Two separate RequestCodes values keep the load and play PendingIntents
                        // apart. PendingIntents with equal intents and the same code would
                        // otherwise be shared.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.miritix.phillcollins.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.miritix.phillcollins.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.miritix.phillcollins.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.miritix.phillcollins.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.miritix.phillcollins.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540684_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.miritix.phillcollins.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio540684_PlaylistManager.buildLoadIntent(this, "Audio540684_playlist.json");
                        playIntent.putExtra("com.miritix.phillcollins.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                                // attached.
                                Intent serviceIntent = new Intent("com.miritix.phillcollins.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.miritix.phillcollins.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.miritix.phillcollins.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Plain download, with no autoplay. It uses the bound cache service if there is one,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null &&
                        audioItem.isDownloadable() &&
                        !audioItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.miritix.phillcollins.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.miritix.phillcollins.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service. Otherwise the entry does nothing but still
            // reports handled.
            case 13:
                if (playlist != null &&
                    audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Play and resume both go through playTrack, which restarts the chosen track.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Acts only on a playable row of the list the service is playing. The service is reset
            // before the pause intent is sent. The stop case below follows the same pattern.
            case 16:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.canPlay(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.canPlay(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // For the playing list the player restarts at 0 and the cached progress is zeroed. For
            // other lists only the cached progress is zeroed. The rows are redrawn only if
            // something changed.
            case 18:
                if (audioService != null &&
                    playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.resetPlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the item's cached file, directly when the cache service is bound or through
            // a DELETE intent when it is not.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.miritix.phillcollins.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }


    /**
     * Setup order matters: controls are inflated and wired, the list view is prepared, saved state
     * is restored, then the playlist is obtained. If the manager is idle, an expandable list is
     * loaded from JSON and a plain one is built from the resource arrays at once. While the
     * manager is busy, its broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540684_activity_title);
        // The stub holds the playback controls. If inflation yields no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own id.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // recyclerView must exist in audio_main, since many methods use it without a null check.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        if (sourceIndex == -1) {
            sourceIndex = SourceNames.defaultIndex(this);
        }
        // These keys mirror the ones written in onSaveInstanceState. A restored pending item means
        // a track info fetch must resume.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastHtmlUri = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        if (!Audio540684_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540684_track_types, R.array.Audio540684_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when the track info dialog was showing or being fetched, and
                // 86400000 (24 hours, as milliseconds) otherwise.
                loadPlaylist((showingTrackInfo ||
                              gettingTrackInfo) ?
                        0L : 86400000L);
            } else {
                // Non-expandable tracks need no service. The list is built and shown synchronously
                // with the current modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistPath = ("Audio540684" + "/playlist_0");
                expander = expander.withResources(this, R.array.Audio540684_track_files,
                        R.array.Audio540684_track_titles,
                        R.array.Audio540684_track_descriptions,
                        R.array.Audio540684_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = (getClass().getName());
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Only on a fresh start is expandability worked out here. After recreation the values
            // come from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540684_track_types, R.array.Audio540684_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio540684_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display's rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 applies theme colors until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }


    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill it,
     * and OK or cancel clears showingTrackInfo so a restore does not reopen it. Dialog 3 is an
     * indeterminate progress dialog for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public final void onCancel(DialogInterface dialogInterface) {
                              showingTrackInfo = false;
                          }
                      }
                ).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the loader and clears the pending item. removeDialog discards
                // the dialog so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }


    /**
     * Share is forced into the toolbar when showShareAction is set. Refresh stays only for
     * expandable playlists, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info loader and drops the service reference. The blinker is stopped so it no
     * longer touches the time view.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        progressBlinker.stop();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Only shows the "no current track" toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // restore it after the expand.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist. Without one, handled stays false and super gets
            // the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The text comes from the service if it has a track, whichever list it plays, and
            // otherwise from this list's current item. The source name is the last resort.
            // Example: a service title "X" with showsUri false gives listening_to("X").
            case R.id.share:
                String trackText = "";
                if (audioService != null &&
                    audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                        currentItem.showsUri()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if (playlist != null &&
                           playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, SourceNames.getName(this, sourceIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so super also receives them after the mode
            // change.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        if (!handled) {
            handled = (super.onOptionsItemSelected(menuItem));
        }
        return handled;
    }

    /**
     * Saves the scroll position on each pause, so a later refresh or recreation can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }


    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. Each info
     * section hides its heading, line and text when its value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skips the fill when the dialog is no longer meant to show or its view was never
            // created.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, once the description text
                        // has a height, restoring trackInfoScrollY.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Live streams use the remote loader, unless their URI last returned HTML, in which
            // case the dialog opens at once with no stream data. Assets are read through a file
            // descriptor. Other items go to TrackInfoLoader by URI.
            if (pendingTrackInfoItem != null) {
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingTrackInfoItem.source.isLive()) {
                    if (isNewHtml(pendingTrackInfoItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        RemoteInfoLoader task = new RemoteInfoLoader(new InfoLoadListener() {
                            @Override
                            public final void onInfoReceived(StreamMetadata metadata) {
                                showTrackInfo(pendingItem, metadata);
                            }

                            // An HTML reply records the URI, so later requests for this stream
                            // skip the remote fetch.
                            @Override
                            public final void onInfoReceived(String html) {
                                lastHtmlUri = pendingItem.uri;
                                showTrackInfo(pendingItem, StreamMetadata.empty());
                            }
                        });
                        trackInfoTask = task;
                        task.execute(pendingTrackInfoItem.uri);
                        return;
                    } else {
                        showTrackInfo(pendingTrackInfoItem, StreamMetadata.empty());
                        return;
                    }
                }
                pendingTrackInfoItem = pendingItem;


                TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(String title, String album, String artist, String year) {
                        // Called on the main thread. The progress dialog (id 3) is removed and
                        // the state reset before any field is written; a tag the file lacks
                        // leaves its row hidden.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = pendingItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = pendingItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (pendingTrackInfoItem.isAsset()) {
                    AssetInfoLoader infoLoader = new AssetInfoLoader(trackInfoListener);
                    trackInfoTask = infoLoader;
                    try {
                        // The asset path is prefixed with the playlist folder when there is one.
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        String assetName = pendingTrackInfoItem.uri;
                        if (playlist != null && playlist.folder != null &&
                            !("".equals(playlist.folder))) {
                            assetName = playlist.folder + "/" + assetName;
                        }
                        AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                        infoLoader.execute(assetFd);
                    } catch (IOException e) {
                        // On a failed open the state is cleared, and the dismiss is posted so it
                        // runs after the current showDialog call returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    dialog.dismiss();
                                    removeDialog(3);
                                    Toast.makeText(Audio540684.this, R.string.error_getting_track_info,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    TrackInfoLoader infoLoader = new TrackInfoLoader(trackInfoListener);
                    trackInfoTask = infoLoader;
                    infoLoader.execute(pendingTrackInfoItem.uri);
                }
            } else {
                // With no pending item, for example after a restore without one, the progress
                // dialog closes and an error toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            dialog.dismiss();
                            removeDialog(3);
                            Toast.makeText(Audio540684.this, R.string.error_getting_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }


    /**
     * Checks the radio entries that match the current modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = 0;
                switch (repeatMode) {
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. A grant calls setAsRingtone with the stored
     * item, and a denial does nothing. The pending fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            // Reacts only to EXPANDED (expand again) or SAVED (load with a 24-hour max age). Any
            // other status leaves the list as it is.
            PlaylistStatus status = Audio540684_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read live only while the info dialog is showing. Otherwise the
     * last stored value is kept in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastHtmlUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
            trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only once per start and stop cycle. serviceBindRequested
        // covers the gap before onServiceConnected.
        if (!serviceBound &&
            !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.miritix.phillcollins.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.miritix.phillcollins.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.miritix.phillcollins.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach them. Each is created once and unregistered in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.phillcollins.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.phillcollins.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.phillcollins.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.phillcollins.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.phillcollins.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.phillcollins.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.phillcollins.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.phillcollins.Audio540684.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the reset state at once. The real position follows when the connection or a state
        // broadcast arrives.
        updateProgressUi();
    }

    /**
     * Undoes onStart in reverse. The list is saved when expandable and the manager is idle, the
     * sync task is cancelled, the services are unbound and the receivers removed. The cached views
     * are cleared so later lookups find them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
            !Audio540684_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or whose service disconnected, is released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart binds the cache service whenever it is not connected, so there is always a bind.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }
        // Nulling the cached views makes the next setTrackTitle and updateProgressUi look them up
        // again.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }


    /**
     * A background of -1 leaves the controls' background as it was. The control color is always
     * forwarded, and -1 there also means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main must contain the recycler, the music_controls stub and the ad layout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
