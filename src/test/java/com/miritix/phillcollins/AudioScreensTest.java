/*
 * Runs the two audio screens, Audio540684 and Audio540693, under Robolectric as a user would, and
 * checks the views, toasts, dialogs, preferences and AudioService and AudioCacheService state that
 * follow. setUp starts a MediaServer on port 8085, registers the remote file and the service binds
 * with Host, and empties the three cache maps before any screen opens. Each test opens screens
 * through open, which records the controller, waits for rows, and hands it back; tearDown closes
 * those controllers, destroys both services and closes the server. Helpers act through a row's
 * context menu, a view click or an options item, then call Host.idle so posted work lands before
 * the asserts, and they poll with Host.until where the work ends on another thread.
 */
package com.miritix.phillcollins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import mediaserver.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the two audio screens, run as a user runs them: the screen is launched, its rows,
 * buttons and menus are used, and the real services answer. Host does the system's part; the media
 * server stand-in serves the shipped localhost:8085 tracks. A tall screen shows every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = AudioScreensTest.ManagedDialogs.class)
public class AudioScreensTest {
    /**
     * An activity's managed dialogs as the device runs them: Robolectric's own shadow neither
     * dismisses a removed dialog nor prepares a shown one again.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * With direct = true, the reflector calls Activity's own method bodies, not the shadowed
         * ones, so the two overrides below reach the framework code instead of calling back into
         * themselves.
         */
        @ForType(value = Activity.class, direct = true)
        interface Framework {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }

        /**
         * Runs the framework's showDialog, which creates the dialog once per id and prepares it
         * again on every show; a recreated screen's managed dialog is therefore filled in again.
         */
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        /**
         * The framework's removeDialog dismisses the dialog and forgets it, so the next showDialog
         * for this id builds a new one.
         */
        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Same port that setUp passes to MediaServer.start and same URL that Host.serve maps to the
     * shipped file; it is row 2 of Audio540684 and row 3 of Audio540693.
     */
    private static final String REMOTE = "http://localhost:8085/remote_track.mp3";
    private static final String START = "com.miritix.phillcollins.audio.action.START";
    // Context menu groups: 6 info, 2 notification, 3 alarm, 4 share, 11..19 play and downloads
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6,
            DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, PLAY = 14, RESUME = 15, PAUSE = 16, STOP = 17,
            RESET = 18, DELETE_DOWNLOAD = 19;

    /**
     * Each controller opened through open, so that tearDown can close it even when a test opens
     * more than one screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private MediaServer server;
    private Application app;

    @Before
    public void setUp() throws IOException {
        // A fixed port, not 0, because REMOTE and the screens' lists name localhost:8085.
        server = MediaServer.start(8085, new File("stubs/server/media"));
        app = RuntimeEnvironment.getApplication();
        Host.install();
        Host.serve(REMOTE, new File("stubs/server/media/remote_track.mp3"));
        // Binds to AudioService are answered for both the START and the PLAY action, so the
        // screens' start intent and a download-and-play intent both reach the same service.
        Host.answerBinds(AudioService.class, START, "com.miritix.phillcollins.audio.action.PLAY");
        Host.answerBinds(AudioCacheService.class, "com.miritix.phillcollins.AudioCache.action.START");
        // A new process holds no cache maps.
        for (String cache : new String[] {"audio_cache.dat", "Audio540684_cache.dat", "Audio540693_cache.dat"}) {
            // The general map and the two per-screen maps; putting null makes each screen or
            // service read its cache as if the process were new.
            AudioCacheService.putCache(cache, null);
        }
    }

    @After
    public void tearDown() {
        // Receivers stay in the process-wide LocalBroadcastManager unless the screens and services end.
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        // Both services come from Host, so the instances destroyed here are the ones the screens
        // were bound to.
        Host.service(AudioCacheService.class).onDestroy();
        Host.service(AudioService.class).onDestroy();
        // Frees port 8085 for the next test's setUp.
        server.close();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screenClass) {
        // setup() takes the screen through create, start, post-create and resume, so its menus,
        // bindings and list are in place before the wait below.
        ActivityController<T> screen = Robolectric.buildActivity(screenClass).setup();
        screens.add(screen);
        // An expandable list comes from the playlist manager, after it read the remote playlist.
        Host.until(() -> list(screen.get()).getChildCount() > 0, 10000);
        return screen;
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out; the h1200dp
        // qualifier keeps every row of these lists on screen.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row's context menu item of the group, as a long press shows it; null when not offered. */
    private static MenuItem contextItem(Activity screen, int position, int group) {
        // createContextMenu makes the view ask the screen's onCreateContextMenu, the same path a
        // long press takes, so only items the screen offers for that row appear. The first item in
        // the group wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Activity screen, int position, int group) {
        // Asserts the screen handled the item before idling; a null item, when the group isn't
        // offered, reaches the screen as null.
        assertTrue(screen.onContextItemSelected(contextItem(screen, position, group)));
        // Lets posted work from the selection, such as binder calls and broadcasts, run before the
        // caller asserts.
        Host.idle();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.idle();
    }

    private static AudioService player() {
        return Host.service(AudioService.class);
    }

    private static void awaitState(AudioService.PlaybackState state) {
        // Polls up to 5 seconds, because playback reaches Playing only after the prepare step the
        // player posts.
        Host.until(() -> player().getState() == state, 5000);
    }

    private static String pref(String key) {
        // The screens keep REPEAT_MODE and PLAYLIST_MODE in this file; null means the key was
        // never written.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.miritix.phillcollins.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private static int drawableOf(Activity screen, int id) {
        // Compares icons by the resource id each drawable was inflated from, as drawables have no
        // useful equals.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The alert (not the progress dialog) the screen shows next. */
    private static AlertDialog awaitAlert() {
        // ProgressDialog extends AlertDialog, so without the second check the track info flow's
        // progress dialog would satisfy the wait before its info alert shows.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String sharedText(Activity screen) {
        // Takes the intent off the started-activity queue, so a second call returns the next one.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the background tasks started so far (AsyncTask runs them in order), then for their results. */
    private static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in order, so when this runnable counts down,
        // every task queued before it has finished its background part.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The tasks' results post to the main looper; idling delivers them.
        Host.idle();
    }

    /** The user's answer on the system screen that lets an app change system settings. */
    private void allowWriteSettings(boolean allowed) {
        // The screen learns the user's answer from this app op; MODE_ERRORED is the refusal.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void connect(int type) {
        // A connected network of the given type becomes the active one, as the screens see it when
        // they query connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    @Test
    public void opensWithItsTracksIdleControlsAndTheSavedModes() {
        // Written before open, so the screen reads both modes when it is created.
        app.getSharedPreferences("com.miritix.phillcollins.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();

        Activity screen = open(Audio540684.class).get();

        assertEquals("Music", screen.getActionBar().getTitle());
        String[] titles = {"First Tone", "Second Tone", "Remote Track", "Live Stream"};
        assertEquals(titles.length, list(screen).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText());
        }
        assertEquals("No track selected", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        // Both modes on: the active colour (the toolbar theme's white), and the repeat-one icon.
        PorterDuffColorFilter active = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        assertEquals(active, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(screen, R.id.indicator_repeat));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Activity screen = open(Audio540684.class).get();

        row(screen, 0).performClick();
        awaitState(AudioService.PlaybackState.Playing);

        assertEquals("First Tone", text(screen, R.id.track_title));
        // Expected values come from the player, so the asserts hold whatever the file's length.
        int duration = player().getDuration();
        assertEquals(TimeFormat.format(duration), text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(duration, seekBar.getMax());
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_marker).getVisibility());

        // Advancing the main looper clock by 1100 ms lets the position updater run past one
        // second, which formats as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        ActivityController<Audio540684> controller = open(Audio540684.class);
        Activity screen = controller.get();
        row(screen, 0).performClick();
        awaitState(AudioService.PlaybackState.Playing);

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertTrue(shown(screen, R.id.play));
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true: the time label changes at
        // once, and the player's seek lands only after Host.idle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        assertEquals("0:01", text(screen, R.id.time_current));
        Host.idle();
        assertEquals(1000, player().getPosition());

        click(screen, R.id.next);
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals("Second Tone", player().getTrackTitle());
        click(screen, R.id.prev);
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals("First Tone", player().getTrackTitle());

        // Stop is an options menu item, not a button on the screen.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        Host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals("No track selected", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));

        // Stopped on this list, next moves the player's track without playing, and the highlight follows.
        click(screen, R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_marker).getVisibility());

        // While the player holds another list, next only moves this list's highlighted row.
        Playlist other = new Playlist("other", "other");
        player().setPlaylist(other);
        click(screen, R.id.next);
        assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(other, player().getPlaylist());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuDecideWhatPlaysNext() {
        Activity screen = open(Audio540684.class).get();

        // The indicator toggles the mode, writes the preference and sets the order on the player's
        // playlist, all in one step.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getPlaylist().order);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, player().getPlaylist().order);

        // From a fresh preference file each indicator click moves OFF to ONE_TRACK, then ONE_TRACK
        // to ALL_TRACKS.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(screen, R.id.indicator_repeat));
        click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeat);

        // One track repeats it; with repeat off the next track follows.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        row(screen, 0).performClick();
        awaitState(AudioService.PlaybackState.Playing);
        // Running the clock past the track's length plus 100 ms makes it finish; with repeat one
        // the index stays 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player().getDuration() + 100));
        Host.idle();
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        assertEquals("OFF", pref("REPEAT_MODE"));
        // The same wait with repeat off moves the player on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player().getDuration() + 100));
        Host.idle();
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void sharesARowOrTheCurrentTrack() {
        Activity first = open(Audio540684.class).get();
        // Row 2 is a remote file, so the shared text ends with its URI; the other screen's asset
        // track below shares its title alone.
        choose(first, 2, SHARE);
        assertEquals("Listening to Remote Track " + REMOTE, sharedText(first));

        Activity second = open(Audio540693.class).get();
        row(second, 0).performClick();
        awaitState(AudioService.PlaybackState.Playing);
        assertTrue(shadowOf(second).clickMenuItem(R.id.share));
        assertEquals("Listening to Third Tone", sharedText(second));
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() {
        Activity screen = open(Audio540684.class).get();

        choose(screen, 0, INFO);
        // A progress dialog shows first while the tags are read, and the info alert follows it.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = awaitAlert();
        assertEquals("First Tone", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Tone Samples", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        info.dismiss();

        choose(screen, 3, INFO);
        info = awaitAlert();
        String status = text(info, R.id.shoutcast_text);
        // The status text is the failure message, so a mismatch shows what the dialog held.
        assertTrue(status, status.startsWith("Stream status: online") && status.endsWith("Bitrate: 32 kbps"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();

        // With the server gone the stream's status is missing, and the dialog shows the track alone.
        server.close();
        choose(screen, 3, INFO);
        info = awaitAlert();
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheOtherScreenReadsARemoteFilesTags() {
        Activity screen = open(Audio540693.class).get();

        choose(screen, 1, INFO);
        Dialog info = awaitAlert();
        assertEquals("Remote Track", text(info, R.id.title_text));
        assertEquals("Localhost Media Server", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void setsASoundAfterThePermissionStepsAndRefusesWhatItCannotSet() {
        Activity screen = open(Audio540684.class).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);

        choose(screen, 0, NOTIFICATION);
        AlertDialog ask = awaitAlert();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The permission is granted before the result is delivered, so the screen's next try can
        // set the sound.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null,
                5000);

        // Row 3 is the live stream, refused for any sound before storage is checked.
        choose(screen, 3, ALARM);
        assertEquals("A live stream cannot be used as your alarm sound.", ShadowToast.getTextOfLatestToast());
        // With storage removed, setting row 1 as the alarm fails and the default alarm stays
        // unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 1, ALARM);
        assertEquals("Unable to set the alarm sound because external storage is not available.",
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        assertNotNull(contextItem(screen, 0, RINGTONE));
        // Without a phone the screen offers no ringtone item.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(screen, 0, RINGTONE));
    }

    @Test
    public void downloadsPlaysAndDeletesThroughTheCacheService() {
        Activity screen = open(Audio540684.class).get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Only a downloadable file offers downloads.
        assertNull(contextItem(screen, 0, DOWNLOAD));
        assertNull(contextItem(screen, 3, DOWNLOAD));

        // The download finishes off the main thread, hence the 10 second poll on the cache
        // service.
        choose(screen, 2, DOWNLOAD);
        Host.until(() -> cache.isCached(REMOTE), 10000);
        choose(screen, 2, DELETE_DOWNLOAD);
        Host.until(() -> !cache.isCached(REMOTE), 5000);
        // Deleting the download removes its file from the cache path as well as the entry.
        assertFalse(new File(cache.getCachePath(REMOTE)).exists());

        choose(screen, 2, DOWNLOAD_AND_PLAY);
        // Both conditions at once: the track plays only after the download completes.
        Host.until(() -> cache.isCached(REMOTE) && player().isPlaying(), 10000);
        assertEquals(REMOTE, player().getCurrentItem().uri);
        choose(screen, 2, PAUSE);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        choose(screen, 2, RESUME);
        awaitState(AudioService.PlaybackState.Playing);
        // Running 1.1 seconds first makes a reset that returns under 1000 ms visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        choose(screen, 2, RESET);
        assertTrue(player().getPosition() < 1000);
        choose(screen, 2, STOP);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        choose(screen, 1, PLAY);
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals("Second Tone", player().getTrackTitle());
    }

    @Test
    public void aDownloadStaysWhileItsFileIsThereWithOrWithoutANetwork() throws Exception {
        // Downloaded while on a mobile network; the offline check below then finds the finished
        // file.
        connect(ConnectivityManager.TYPE_MOBILE);
        ActivityController<Audio540693> second = open(Audio540693.class);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(second.get(), 1, DOWNLOAD);
        Host.until(() -> cache.isCached(REMOTE), 10000);

        // Coming back checks the downloads: offline, each screen keeps a file it finds.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        second.pause().stop().restart().start().resume();
        Host.idle();
        awaitTasks();
        assertTrue(cache.getCacheItem(REMOTE).complete);
        // The other screen checks the same REMOTE entry in the shared cache service on opening.
        open(Audio540684.class);
        awaitTasks();
        assertTrue(cache.getCacheItem(REMOTE).complete);

        // A file that is gone is no longer a download.
        assertTrue(new File(cache.getCachePath(REMOTE)).delete());
        open(Audio540684.class);
        awaitTasks();
        assertFalse(cache.getCacheItem(REMOTE).complete);
    }

    @Test
    public void refreshExpandsTheRemotePlaylistWhichIsSavedAndLoadedAgain() {
        ActivityController<Audio540693> controller = open(Audio540693.class);
        Activity screen = controller.get();
        assertEquals("More Music", screen.getActionBar().getTitle());
        // The remote playlist entry is replaced by its two entries.
        RecyclerView.Adapter<?> adapter = list(screen).getAdapter();
        assertEquals(5, adapter.getItemCount());
        assertEquals(REMOTE, ((PlaylistAdapter) adapter).getItem(3).uri);

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the list reloads and collapses when
        // loading ends.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        Host.until(() -> !refresh.isActionViewExpanded(), 10000);
        assertEquals(5, list(screen).getAdapter().getItemCount());

        // Stopping the screen saves its list to the files directory under the screen's name.
        controller.pause().stop();
        Host.idle();
        assertTrue(new File(app.getFilesDir(), "Audio540693_playlist.json").exists());
        // Without the server the list can only come from the saved file.
        server.close();
        Activity again = open(Audio540693.class).get();
        assertEquals(5, list(again).getAdapter().getItemCount());
    }

    @Test
    public void recreatedWhileReadingAnAssetsTagsBeforeItsListIsLoadedAgain() {
        ActivityController<Audio540693> controller = open(Audio540693.class);
        // The tag read starts on the old screen; recreate hands the answer to a new screen that
        // has no list yet, so it toasts and shows no info dialog.
        assertTrue(controller.get().onContextItemSelected(contextItem(controller.get(), 0, INFO)));
        // The new screen asks again before the playlist manager has handed it the list.
        controller.recreate();
        Host.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void goToCurrentTrackAndTheInfoDialogSurvivesRecreation() {
        ActivityController<Audio540684> controller = open(Audio540684.class);
        // No track has played in this test, so there is nothing to go to.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        choose(controller.get(), 1, INFO);
        awaitAlert();
        // ManagedDialogs makes the recreated screen show and prepare its managed dialog again,
        // still for row 1.
        controller.recreate();
        Host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Second Tone", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
    }
}
