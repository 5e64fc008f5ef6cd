package com.miritix.phillcollins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** Plays the tracks of a playlist with MediaPlayer and tells the screens what it does through local broadcasts. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Sent by name in the STATE extra; the names must stay valid constants. */
    public enum PlaybackState {
        Stopped,
        Paused,
        Playing,
        Preparing
    }

    private static final String ACTION_PREFIX = "com.miritix.phillcollins.audio.action.";
    private static final String BROADCAST_PREFIX = "com.miritix.phillcollins.broadcast.";
    private static final String EXTRA_PREFIX = "com.miritix.phillcollins.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    /** The download cache whose finished copies are played instead of the remote files. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 540601;
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running service, which the playlist managers reach through onPlaylistLoaded and onPlaylistExpanded. */
    private static AudioService instance;

    /** Track played by a play intent that names none (or names no track of the playlist). */
    public int startIndex;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private int lastStartId;

    // A play intent for a playlist this service doesn't hold waits here until its manager loads it.
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver notLoadedReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the service on the main thread, so everything posted to it runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once playback leaves Playing; setState also cancels it.
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                // Reposts itself every second while playing.
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer service instance has taken the slot.
        if (instance == this) {
            instance = null;
        }
        // Unregisters a waiting receiver so it does not outlive the service.
        forgetPendingPlay();
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A missing or unknown action does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            next();
        } else if (getPreviousAction().equals(action)) {
            previous();
        }
        // If the process is killed, the service is not restarted and playback does not resume on
        // its own.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist mirrors the service's state so the screens can read it from the
            // playlist.
            playlist.playbackState = state;
        }
    }

    /** The screens take over playback: a play still waiting for its playlist to load is dropped unless kept. */
    public void resetPlayback(boolean keepPendingPlay) {
        if (!keepPendingPlay) {
            forgetPendingPlay();
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeat = repeatMode;
        }
    }

    /** The repeat mode last set on this service. */
    public Playlist.RepeatMode getDefaultRepeatMode() {
        return repeatMode;
    }

    /** The order of the playlist held, sequential without one. */
    public Playlist.PlaylistOrder getDefaultPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The item playing, paused or being prepared; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return getTitleOf(currentItem);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing or getting ready to play. */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a live stream is the current item. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isLive();
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // player is set whenever prepared is true, since releasePlayer clears prepared before
        // dropping the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeking before onPrepared is ignored.
        if (prepared) {
            player.seekTo(position);
            broadcastPosition();
        }
    }

    /** The playlist manager has loaded a playlist: a play waiting for it starts, a stopped copy is replaced. */
    public static void onPlaylistLoaded(Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        // The managers call this from their worker thread.
        service.handler.post(() -> service.playlistLoaded(playlist));
    }

    /**
     * The playlist manager has expanded the playlist given: a stopped service lets its copy from before
     * go, so the screen hands over the expanded one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(() -> {
            // Only a stopped service lets go; one playing or paused keeps the copy it plays from.
            if (playlist.isSamePlaylist(service.playlist) && service.isStopped()) {
                service.playlist = null;
            }
        });
    }

    private void playlistLoaded(Playlist loaded) {
        // A play waiting for this id wins; its saved index is applied to the loaded playlist.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            final int index = pendingIndex;
            forgetPendingPlay();
            setPlaylist(loaded);
            play(index);
        } else if (loaded.isSamePlaylist(playlist) && isStopped()) {
            setPlaylist(loaded);
        }
    }

    private void onPlayIntent(Intent intent) {
        // Echoed in every STATE_CHANGED broadcast so the screens can tell whose play it was.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // A missing index falls back to startIndex; play does the same for an index out of range.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without a playlist id the held playlist is played.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download and play for a playlist this service doesn't hold: have its manager load it.
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        play(index);
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a way to load the playlist the play fails at once.
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_playlist_not_loaded));
            return;
        }
        // Only one play waits at a time; a newer request replaces the older one and its receiver.
        forgetPendingPlay();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // The manager reports a playlist it can't load under its prefix; the wait ends then.
            notLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    final String title = pendingTitle;
                    forgetPendingPlay();
                    broadcastError(title != null ? getString(R.string.error_playlist_not_loaded_for, title)
                            : getString(R.string.error_playlist_not_loaded));
                }
            };
            // Both PLAYLIST_NOT_LOADED and ERROR end the wait; the manager must send them with the
            // default category to match.
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(notLoadedReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent will never load the playlist, so the wait ends here.
            forgetPendingPlay();
            broadcastError(getString(R.string.error_playlist_not_loaded));
        }
    }

    private void forgetPendingPlay() {
        pendingPlaylistId = null;
        pendingTitle = null;
        // pendingIndex is left as it is; it is read only while pendingPlaylistId is set.
        if (notLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(notLoadedReceiver);
            notLoadedReceiver = null;
        }
    }

    /** Plays the track at the index, or resumes it when it is the paused one. */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.hasItem(index)) {
            index = startIndex;
        }
        // Resuming needs the same index and the same track, because the playlist may have been
        // replaced while paused.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            // Paused is reached only from Playing, so a player is set here.
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrent(index);
        startCurrent();
    }

    /** Starts the playlist's current item from its beginning. */
    private void startCurrent() {
        // The old player is released first, so at most one player exists.
        releasePlayer();
        final AudioItem item = playlist.getCurrentItem();
        // When the playlist refuses the item, playback stops instead.
        if (item == null || !playlist.canPlay(playlist.getCurrentIndex())) {
            stop();
            return;
        }
        currentItem = item;
        // Sent before preparing, so the screens show the new track while it loads.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String assetName = item.uri;
                // Assets are looked up under the playlist's folder when it has one: folder "rock"
                // and uri "a.mp3" open "rock/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    assetName = playlist.folder + "/" + assetName;
                }
                // The descriptor may be closed as soon as setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(assetName)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // A finished download in the cache is played instead of the remote file.
                final String cachedPath = getCachedPath(item.uri);
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(getString(R.string.error_playing_track, getTitleOf(item)));
            return;
        }
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        // Returns at once; onPrepared then starts playback, and onError stops it.
        player.prepareAsync();
    }

    /** Path of the finished download of the uri, or null when the cache holds none. */
    private static String getCachedPath(String uri) {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null || !cache.isCached(uri)) {
            return null;
        }
        final String path = cache.getPath(uri);
        // A cache entry whose file is gone counts as not cached; getPath's "" never exists.
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The repeat mode and order of the playlist decide what comes next.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before stop, which clears currentItem.
        final AudioItem item = currentItem;
        stop();
        broadcastError(getString(R.string.error_playing_track, getTitleOf(item)));
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Stops playing; the service then stays only while a screen is bound to it. */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        // With the last start id, the service does not stop if a newer start has arrived since.
        stopSelf(lastStartId);
    }

    /** Next track: played at once unless the service is stopped, when only the current track moves. */
    private void next() {
        // The playlist decides by repeat mode and order; false means there is no next track and
        // nothing changes.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            changeTrack();
        }
    }

    private void previous() {
        if (playlist != null && playlist.moveToPrevious()) {
            changeTrack();
        }
    }

    private void changeTrack() {
        if (state == PlaybackState.Stopped) {
            // The screens redraw their list on a state change, so the highlighted row follows.
            setState(PlaybackState.Stopped);
        } else {
            startCurrent();
        }
    }

    private void releasePlayer() {
        // prepared is cleared first so getPosition and getDuration never reach a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Any pending position update is cancelled, so only one runs at a time.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
            // Entered on every move to Playing, which also refreshes the title in the
            // notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification; Paused leaves it shown but leaves the foreground.
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        }
        final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /** A plain notification naming the track, which keeps playback going while no screen is shown. */
    private Notification buildNotification() {
        final Notification.Builder builder;
        // Channels exist only from API 26; creating one with an id that already exists keeps that
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getTrackTitle())
                .setOngoing(true)
                .build();
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(intent);
    }

    private void broadcastPosition() {
        final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private static String getTitleOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        // The uri stands in when the title is null or empty.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }
}
