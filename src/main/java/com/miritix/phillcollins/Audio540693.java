/*
 * Runs a screen that shows a list of audio tracks and controls their playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. The list is either built
 * straight from string-array resources in onCreate or, when it can be expanded, loaded and
 * expanded by Audio540693_PlaylistManager. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver turns each answer into a new playlist that is handed to the service.
 * onStart binds both services and registers three receivers; onStop saves, cancels, unbinds and
 * unregisters them, so every handler has to cope with audioService or cacheService being null.
 * Service broadcasts and a one-second progress runnable keep the seek bar, the buttons and the
 * title current, while repeat and shuffle modes are stored in shared preferences. Per-row context
 * menus offer track info dialogs, permission-gated ringtone setting, sharing, downloads and
 * playback commands.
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
 * Serves as the click listener for its own control buttons, and as the item-click and context-menu
 * listener for the playlist rows given to PlaylistAdapter.
 */
public class Audio540693 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

	private static boolean featureEnabled = true;

	/**
	 * Lowercases the type name and appends the suffix, which gives audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(com.miritix.phillcollins.R.string.Audio540693_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Group ids for the per-row context menu. onCreateItemContextMenu adds items with one of these
	 * as the group and the row position as the item id, and onContextItemSelected switches on the
	 * group. They start at 11, which keeps them apart from the local codes 1 to 4 and 6 used there
	 * for ringtone, notification, alarm, share and info.
	 */
	private static final int IDM_DOWNLOAD_AND_PLAY = 11;
	private static final int IDM_DOWNLOAD = 12;
	private static final int IDM_CANCEL_DOWNLOAD = 13;
	private static final int IDM_PLAY = 14;
	private static final int IDM_RESUME = 15;
	private static final int IDM_PAUSE = 16;
	private static final int IDM_STOP = 17;
	private static final int IDM_RESET = 18;
	private static final int IDM_DELETE_DOWNLOAD = 19;

	/**
	 * Name of the file the playlist manager loads from and saves to. It goes with the LOAD, EXPAND
	 * and SAVE requests and with createIntent on the download-and-play path.
	 */
	private static final String PLAYLIST_FILENAME = "Audio540693_playlist.json";

	/**
	 * Set when showRefreshButton runs before the options menu exists, so onCreateOptionsMenu can
	 * expand the refresh action later. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist. It decides whether onCreateOptionsMenu keeps the
	 * refresh item or removes it, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Set true while the activity hands on state for a configuration change, and set false again
	 * in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog. showTrackInfo or the TrackInfoListener fills these fields,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose info is being fetched; a non-null value means a lookup is pending. onCreate
	 * treats a restored value as info still being fetched, so the playlist then loads with a
	 * maximum age of zero.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * URI of a live stream whose lookup returned a page instead of stream metadata. hasNewHtml
	 * compares against it, so that stream skips a repeat remote query.
	 */
	volatile String lastHtmlUri;
	/**
	 * True while the info dialog is up. Its OK and cancel handlers clear it, it is saved across
	 * recreation, and it decides whether onPrepareDialog fills the info view.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 until onCreate sets a default from SourceNames; the share paths use it to name the app.
	 */
	int sourceIndex = -1;

	// Background color of the music controls
	private int toolbarColor;

	/**
	 * Whether the playlist comes through the playlist manager (load, expand, save) instead of
	 * being built from resources in onCreate. onStop and onRestart act only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or the service connection plays track 0 once both a playlist and the
	 * service are present, and then clears it.
	 */
	private boolean autoPlayFirst;
	private Playlist playlist;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once,
	 * by whichever of refreshList and onServiceConnected first has both a playlist and the
	 * service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTrackTitle. It is compared with the no_track string to tell a real
	 * status from the default, and it is saved across recreation.
	 */
	private String statusText;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission; both are
	 * -1 when nothing is pending. They survive the trip through the permission dialog or the
	 * write-settings screen, and every outcome resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Built when the activity is constructed, so it posts to that thread's looper. It defers
	 * dialog removal and display out of onPrepareDialog and the loader callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.miritix.phillcollins.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.miritix.phillcollins.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. A loaded or expanded list replaces the current one
	 * and keeps the user's repeat and shuffle modes; a failed load starts an expansion; an
	 * expansion error hides the progress action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.phillcollins.Audio540693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, because afterwards playlist is the new object. A
				// service with no playlist counts as playing this one, so the service also adopts
				// the new list.
				boolean wasPlayingFromCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap, so the stored preference, or the old list's
				// values, carry over to the freshly loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				// getCurrentPlaylist hands over the list parked by the manager. A null result means
				// there is nothing new, and the current list stays in place.
				Playlist newPlaylist = Audio540693_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeat = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Sends the loaded list back to the manager, which parks it again as the
					// current playlist and saves it to PLAYLIST_FILENAME.
					savePlaylist();
					if (wasPlayingFromCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					// A paused session on this list starts the time display blinking again, as the
					// Paused broadcast does.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.miritix.phillcollins.Audio540693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load failed, so the playlist needs to be expanded
				expandPlaylist();
			} else if ("com.miritix.phillcollins.Audio540693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Performs the same swap as the loaded case but without a save, because
				// expandPlaylist already asks the manager to save after expanding. The progress
				// action is hidden even when the manager returns no list.
				boolean wasPlayingFromCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio540693_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeat = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (wasPlayingFromCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshButton();
			} else if ("com.miritix.phillcollins.Audio540693.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.miritix.phillcollins.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus. Only ERROR_EXPANDING leads to an action, and that action
					// hides the progress indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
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
	 * Copies the service's broadcasts into the player controls. Every broadcast is dropped unless
	 * the service plays this screen's playlist, so playback started elsewhere does not move these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.miritix.phillcollins.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.miritix.phillcollins.extra.STATE");
				intent.getIntExtra("com.miritix.phillcollins.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// While a track loads, the pause button shows and the position returns to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop sets seekBar to null, so the bar is looked up again here before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) Audio540693.this.findViewById(com.miritix.phillcollins.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Clear retained status text if stopped but not released,
						// so that when switching next, default text will be used
						if (Audio540693.this.statusText != null &&
								!Audio540693.this.statusText.equals(Audio540693.this.getString(com.miritix.phillcollins.R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// updatePlayerControls reads the duration again and restarts the progress
					// updater, which stopped rescheduling itself when playback stopped.
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused shows the play button and starts the elapsed time blinking; the other
					// cases stop the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
				// Redraws the rows so each one's play state follows the new state. recyclerView is
				// set in onCreate, before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.miritix.phillcollins.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes in milliseconds, as TimeFormat formats it, and fills both the
				// bar and the elapsed-time label.
				if (seekBar != null) {
					int seekTo = intent.getIntExtra("com.miritix.phillcollins.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setCurrentTimeText(TimeFormat.format(seekTo));
				}
			} else if ("com.miritix.phillcollins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackInfo = intent.getStringExtra("com.miritix.phillcollins.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track. Otherwise, while the service is stopped and
				// statusText still holds a real title, the title is blanked. For example, with the
				// state Stopped and statusText holding an old track name, any incoming title
				// becomes the empty string, matching the Stopped case above.
				if (trackInfo == null || trackInfo.length() == 0) {
					trackInfo = getString(com.miritix.phillcollins.R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Clear retained status text if stopped but not released,
						// so that when switching next, default text will be used
						if (Audio540693.this.statusText != null &&
								!Audio540693.this.statusText.equals(Audio540693.this.getString(com.miritix.phillcollins.R.string.no_track))) {
							trackInfo = "";
						}
					}
				}
				setTrackTitle(trackInfo);
			} else if (!"com.miritix.phillcollins.broadcast.TRACK_CHANGED".equals(action)
					&& "com.miritix.phillcollins.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.miritix.phillcollins.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Named preferences file for repeat and shuffle modes. The list position and the player state
	 * go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_FILENAME = "com.miritix.phillcollins.AudioActivity";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	// Brings the cache statuses of the playlist's tracks in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Assigned by the cache connection before execute. The task reads the owner's playlist,
		 * services and recycler view directly rather than copies of them.
		 */
		Audio540693 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean isWifiAvailable = NetworkChecker.isWifiAvailable();
				if (owner.audioService != null) {
					boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another playlist is playing, the empty item is used, so no row matches
					// as current.
					AudioItem playingItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem = item.matches(playingItem);
							if (owner.cacheService.isTracked(uri)) {
								CacheItem ci = owner.cacheService.getCacheItem(uri);
								if (ci.complete) {
									// A stored entry counts as present only while its cache file
									// exists; otherwise it is marked incomplete.
									boolean uriFileExists = owner.cacheService != null &&
											ci.fileName != null && ci.fileName.length() > 0 &&
											new File(owner.cacheService.getCachePath(uri)).exists();
									if (!uriFileExists) {
										owner.cacheService.setCacheComplete(uri, false);
										cacheChanged = true;
									}
								} else if (ci.status == CacheItem.Status.DOWNLOADED) {
									boolean uriFileExists = owner.cacheService != null &&
											ci.fileName != null && ci.fileName.length() > 0 &&
											new File(owner.cacheService.getCachePath(uri)).exists();
									if (uriFileExists) {
										owner.cacheService.setCacheComplete(uri, true);
									} else {
										owner.cacheService.setCacheStatus(uri, CacheItem.Status.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.Status status = ci.status;
								// A queued row starts downloading only while Wi-Fi is available,
								// and only if it is downloadable and not live.
								if (isWifiAvailable && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playingCurrentPlaylist || !currentItem)) {
									owner.cacheService.setCacheStatus(uri, CacheItem.Status.STOPPED);
									cacheChanged = true;
								}
							}
							// For the current row, playing maps to STREAMING or PLAYING depending
							// on how the service plays it, and paused maps to PAUSED. Any other
							// state skips the row via continue, leaving its status as it was.
							if (playingCurrentPlaylist && currentItem) {
								CacheItem.Status uriStatus;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										uriStatus = CacheItem.Status.STREAMING;
									} else {
										uriStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									uriStatus = CacheItem.Status.PAUSED;
								}
								owner.cacheService.setCacheStatus(uri, uriStatus);
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without the audio service, no row can be current, so only the complete flags
					// are brought in line with the files on disk.
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.isTracked(uri)) {
								CacheItem ci = owner.cacheService.getCacheItem(uri);
								if (ci.complete) {
									boolean uriFileExists = owner.cacheService != null &&
											ci.fileName != null && ci.fileName.length() > 0 &&
											new File(owner.cacheService.getCachePath(uri)).exists();
									if (!uriFileExists) {
										owner.cacheService.setCacheComplete(uri, false);
										cacheChanged = true;
									}
								} else if (ci.status == CacheItem.Status.DOWNLOADED) {
									boolean uriFileExists = owner.cacheService != null &&
											ci.fileName != null && ci.fileName.length() > 0 &&
											new File(owner.cacheService.getCachePath(uri)).exists();
									if (uriFileExists) {
										owner.cacheService.setCacheComplete(uri, true);
									} else {
										owner.cacheService.setCacheStatus(uri, CacheItem.Status.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean)result;
			if (!isCancelled() && cacheChanged) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Many handlers check this, so that playback started from another playlist leaves this
	 * screen's controls alone.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A color of -1 means no color was supplied: the primary color of the toolbar theme is used if
	 * one resolves, and otherwise the previous activeColor stays. inactiveColor starts equal to
	 * activeColor and is replaced from the toolbar theme when one resolves. Play, pause, previous,
	 * next and the title and time texts take the active color; the shuffle and repeat indicators
	 * take the inactive one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeRes = ThemeUtils.resolveThemeRes(Audio540693.this, com.miritix.phillcollins.R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio540693.this, toolbarThemeRes));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarThemeRes = ThemeUtils.resolveThemeRes(Audio540693.this, com.miritix.phillcollins.R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			Context themeContext = ThemeUtils.getThemedContext(Audio540693.this, toolbarThemeRes);
			inactiveColor = ThemeUtils.getColorOrDefault(themeContext, activeColor);
		}
		{
			ImageView button = (ImageView)findViewById(com.miritix.phillcollins.R.id.play);
			if (button != null) {
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView button = (ImageView)findViewById(com.miritix.phillcollins.R.id.pause);
			if (button != null) {
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView textView = (TextView)findViewById(com.miritix.phillcollins.R.id.track_title);
			if (textView != null) {
				textView.setTextColor(activeColor);
			}
		}
		{
			TextView textView = (TextView)findViewById(com.miritix.phillcollins.R.id.time_current);
			if (textView != null) {
				textView.setTextColor(activeColor);
			}
		}
		{
			ImageView button = (ImageView)findViewById(com.miritix.phillcollins.R.id.prev);
			if (button != null) {
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView button = (ImageView)findViewById(com.miritix.phillcollins.R.id.next);
			if (button != null) {
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView button = (ImageView)findViewById(com.miritix.phillcollins.R.id.indicator_shuffle);
			if (button != null) {
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView button = (ImageView)findViewById(com.miritix.phillcollins.R.id.indicator_repeat);
			if (button != null) {
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView textView = (TextView)findViewById(com.miritix.phillcollins.R.id.time_total);
			if (textView != null) {
				textView.setTextColor(activeColor);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		// loadRepeatMode returns the stored mode, or OFF, whenever preferences exist. The
		// fallbacks here therefore apply only when getPrefs yields null: first the playlist's
		// mode, then the service default, then OFF.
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

	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder shuffleMode = loadShuffleMode();
		// Same rule as getRepeatMode: the stored order or SEQUENTIAL whenever preferences exist,
		// with the playlist, the service default and SEQUENTIAL as fallbacks in that order.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.order;
			} else if (audioService != null) {
				shuffleMode = audioService.getDefaultPlaylistOrder();
			} else {
				shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.PlaylistOrder loadShuffleMode() {
		Playlist.PlaylistOrder shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
            // The key is named PLAYLIST_MODE but holds a PlaylistOrder name. valueOf throws on any
            // other text.
            shuffleMode = Playlist.PlaylistOrder.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Reads both modes again, so the indicators show the stored choice rather than whatever a
	 * freshly loaded list carried.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reads from the activity's own preferences (getPreferences), not PREFS_FILENAME, and scrolls
	 * to row 0 when nothing has been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list, and that is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(LIST_INDEX_KEY, index);
					// Also records the playlist's playback state name and current index; commit
					// writes them synchronously before returning.
					if (playlist != null) {
						prefsEditor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu is about to show.
	 * Any order other than SEQUENTIAL checks shuffle on, and an unexpected repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		{
			MenuItem item = menu.findItem(com.miritix.phillcollins.R.id.shuffle_mode);
			if (item != null) {
				SubMenu submenu = item.getSubMenu();
				if (submenu != null) {
					Playlist.PlaylistOrder shuffleMode = getShuffleMode();
					item = submenu.findItem(shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ? com.miritix.phillcollins.R.id.shuffle_mode_off : com.miritix.phillcollins.R.id.shuffle_mode_on);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}
		{
			MenuItem item = menu.findItem(com.miritix.phillcollins.R.id.repeat_mode);
			if (item != null) {
				SubMenu submenu = item.getSubMenu();
				if (submenu != null) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					int id;
					switch (repeatMode) {
						case ONE_TRACK:
							id = com.miritix.phillcollins.R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							id = com.miritix.phillcollins.R.id.repeat_mode_all;
							break;
						case OFF:
						default:
							id = com.miritix.phillcollins.R.id.repeat_mode_off;
							break;
					}
					item = submenu.findItem(id);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the order to this screen's playlist and to the list the service plays. SHUFFLE
	 * reshuffles the local list, and the service's list as well unless sharesContents reports that
	 * it shares contents with the local one. The choice is then stored under SHUFFLE_MODE_KEY and
	 * a non-empty msg is toasted; menu choices pass null and stay silent.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String msg) {
		if (playlist != null) {
			playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playingList = audioService != null ? audioService.getPlaylist() : null;
		if (playingList != null) {
			playingList.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				if (playlist == null || !playingList.sharesContents(playlist)) {
					playingList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(SHUFFLE_MODE_KEY, mode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it inactive, SHUFFLE keeps the icon and tints it
	 * active, and any other order resets and tints it inactive and returns early.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
		int color;
		ImageButton indicator = (ImageButton)findViewById(com.miritix.phillcollins.R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(
							getResources().getDrawable(com.miritix.phillcollins.R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(com.miritix.phillcollins.R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service first and to the local list second, then stores it under
	 * REPEAT_MODE_KEY, so getRepeatMode returns it from now on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeat = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
	 * in the active color, and ALL_TRACKS shows the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView indicator = (ImageView)findViewById(com.miritix.phillcollins.R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(
							getResources().getDrawable(com.miritix.phillcollins.R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(com.miritix.phillcollins.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(com.miritix.phillcollins.R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, com.miritix.phillcollins.R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(com.miritix.phillcollins.R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * From API 23 (M), writing system settings needs a grant the user gives in a settings screen;
	 * below that the method returns true without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * PHONE_TYPE_NONE means the device has no telephony radio, and then the ringtone option is
	 * refused or hidden. A missing TelephonyManager is treated as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMan != null) {
			int phoneType = telMan.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Records the request so that the asynchronous result can finish it. If storage writing is
	 * already granted, the sound is set at once and the pending state is cleared. Otherwise the
	 * system permission dialog, preceded by an explanation when the platform asks for one, hands
	 * the outcome to onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(Audio540693.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio540693.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first; the permission is requested once the user agrees
				showAlertDialog(
						getString(com.miritix.phillcollins.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still holds requestCode here, unless
										// a later request has replaced it while the explanation
										// was showing.
										ActivityCompat.requestPermissions(Audio540693.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio540693.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission was previously granted
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;

		}

	}

	/**
	 * Asks the user to open the system write-settings screen for this package. The return comes to
	 * onActivityResult with request code 50, which then continues with the storage permission.
	 */
	private void showWriteSettingsDialog(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showAlertDialog(getString(com.miritix.phillcollins.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								grantIntent.setData(Uri.parse("package:com.miritix.phillcollins"));
								startActivityForResult(grantIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 marks a return from the write-settings screen. The grant is read again from
		// canWriteSettings rather than from resultCode, and a pending ringtone request continues
		// only if both its fields were kept.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 map to ringtone, notification and alarm, as in
		// requestStoragePermission. An empty grantResults array counts as denied. The pending
		// state is cleared in every case, including codes passed on to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a back press
	 * goes to cancelListener.
	 */
	private void showAlertDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(Audio540693.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time
	 * showDialog shows them.
	 */
	private static final int IDD_TRACK_INFO = 2;
	private static final int IDD_TRACK_INFO_PROGRESS = 3;

	/**
	 * Only the three RingtoneManager types have names here; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = com.miritix.phillcollins.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = com.miritix.phillcollins.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = com.miritix.phillcollins.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
	 * valid, that the track is not a live stream and, for the ringtone type only, that the device
	 * has a phone radio. The first failure shows a toast and returns. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			String name = getRingtoneTypeName(type);
			Toast.makeText(Audio540693.this, getString(com.miritix.phillcollins.R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
			return;
		} else if (playlist == null) {
			Toast.makeText(Audio540693.this, com.miritix.phillcollins.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// hasItem guards the index, which can be -1 when the pending state was already cleared
		// before the permission result arrived.
		AudioItem ti = playlist.hasItem(position) ? playlist.getItem(position) : null;
		if (ti == null) {
			Toast.makeText(Audio540693.this, com.miritix.phillcollins.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		} else if (ti.source.isLive()) {
			String name = getRingtoneTypeName(type);
			Toast.makeText(Audio540693.this, getString(com.miritix.phillcollins.R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
			return;
		} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Audio540693.this, com.miritix.phillcollins.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(Audio540693.this, SetRingtoneService.class);
		intent.putExtra("com.miritix.phillcollins.SetRingtoneService.AUDIO_ITEM", ti);
		intent.putExtra("com.miritix.phillcollins.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.miritix.phillcollins.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.miritix.phillcollins.R.string.Audio540693_activity_title);

		// Inflates the music controls into the stub. setInflatedId(NO_ID) leaves the inflated root
		// with its own id instead of giving it the stub's.
		ViewStub stub = (ViewStub)findViewById(com.miritix.phillcollins.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.miritix.phillcollins.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (contentView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity handles clicks for play, pause, previous, next and both indicators in
        // onClick; a control missing from the layout is simply skipped.
        if (playButton == null) {
			playButton = (ImageButton) findViewById(com.miritix.phillcollins.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.miritix.phillcollins.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton)findViewById(com.miritix.phillcollins.R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(com.miritix.phillcollins.R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(com.miritix.phillcollins.R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(com.miritix.phillcollins.R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// Set up recycler view
		recyclerView = (RecyclerView) findViewById(com.miritix.phillcollins.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Handle default theme color assignment
		if (sourceIndex == -1) {
			sourceIndex = SourceNames.defaultIndex(this);
		}

		boolean gettingTrackInfo;
		// A restored trackInfoItem means a lookup was in progress, so it counts as getting track
		// info. With either flag set, the playlist below loads with a maximum age of zero.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastHtmlUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent launchingIntent = getIntent();
		if (launchingIntent != null) {
			autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
			launchingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// While the manager is already loading or expanding, for example after recreation, no new
		// request is sent; only the refresh flags and the progress action are restored.
		boolean isLoading = Audio540693_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, com.miritix.phillcollins.R.array.Audio540693_track_types, com.miritix.phillcollins.R.array.Audio540693_track_files);
			if (playlistExpandable) {
				// Load the playlist (will be expanded later if necessary)
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms is the maximum age passed to the manager for
				// the saved file.
				long expirationMillis = 24 * 60 * 60 * 1000; // 24 hours
				if (showingTrackInfo || gettingTrackInfo) {
					expirationMillis = 0;
				}
				loadPlaylist(expirationMillis);
			} else {
				// Build the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistPath = "Audio540693/playlist_1";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					com.miritix.phillcollins.R.array.Audio540693_track_files,
					com.miritix.phillcollins.R.array.Audio540693_track_titles,
					com.miritix.phillcollins.R.array.Audio540693_track_descriptions,
					com.miritix.phillcollins.R.array.Audio540693_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// After recreation these flags come from the bundle; on a fresh start they are worked
			// out here. The progress action shows only while the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.miritix.phillcollins.R.array.Audio540693_track_types,
						com.miritix.phillcollins.R.array.Audio540693_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio540693_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

		// Let the volume keys control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(com.miritix.phillcollins.R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Uses the toolbar theme colors until onToolbarSwatchReady supplies the real ones.
		applyThemeColors(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.miritix.phillcollins.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(com.miritix.phillcollins.R.layout.audio_main);
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.miritix.phillcollins.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	// Stop blinking and restore time view visibility in case they were on
	void stopBlink() {
		// Does nothing until setCurrentTimeText has looked up currentTimeView.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts an update to show elapsed time and progress during playback.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Repeat every second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void showRefreshButton() {
		// When the menu does not exist yet, the request is remembered in startProgressWhenReady
		// and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			// startProgressWhenReady is cleared even when there is no menu item, so a menu created
			// later does not show a progress indicator for work that has already finished.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Stop progress or progress will start when it's created,
		// e.g. if playlist expansion has already completed
		startProgressWhenReady = false;
	}

	private void loadPlaylist(long expirationMillis) {
		// Asks the playlist manager service to load PLAYLIST_FILENAME subject to the given maximum
		// age. The answer comes as one of the manager broadcasts that PlaylistManagerReceiver
		// handles.
		Intent intent = new Intent("com.miritix.phillcollins.Audio540693.PlaylistManager.action.LOAD", null,
				this, Audio540693_PlaylistManager.class);
		intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem ti, final StreamMetadata metadata) {
		// Clearing these first marks the lookup as finished, so a later onPrepareDialog of the
		// progress dialog only removes it.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(IDD_TRACK_INFO_PROGRESS);

					// Null or empty metadata falls to the title-only branch. With metadata, the
					// title gains the stream's current title after a blank line, and the stream
					// section lists status, current and unique listeners, peak, maximum and
					// bitrate on separate lines. For example, item title A with stream title B
					// gives A, two line separators, then B.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String line = System.getProperty("line.separator");
						trackTitle = metadata.getTitle().length() > 0 ? ti.title + line + line +
								metadata.getTitle() : ti.title;
						trackShoutcast = getString(metadata.onlineStatus != 0 ? com.miritix.phillcollins.R.string.metadata_status_online : com.miritix.phillcollins.R.string.metadata_status_offline) + line +
								getString(com.miritix.phillcollins.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
								getString(com.miritix.phillcollins.R.string.metadata_peak_listeners, metadata.peakListeners) + line +
								getString(com.miritix.phillcollins.R.string.metadata_max_listeners, metadata.maxListeners) + line +
								getString(com.miritix.phillcollins.R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = ti.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = ti.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(IDD_TRACK_INFO);
					hasNewHtml(ti.uri);
				}
			});
		}
	}

	/**
	 * Marks the row current, hands this playlist to the service, resets it and sends the play
	 * action with the index. If the connection has dropped, the same intent also binds again;
	 * otherwise the controls refresh at once. Nothing is sent when the adapter has no item at that
	 * index or there is no service.
	 */
	private void playTrack(int trackNdx) {
		if (playlist != null) {
			playlist.setCurrent(trackNdx);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackNdx) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.resetPlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio540693.this, audioService.getClass());
			intent.putExtra("com.miritix.phillcollins.extra.TRACK_INDEX", trackNdx);
			startService(intent);
			// Dropping the cached title view makes setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause shows only when the service is playing
		// and the playlist it plays is this one.
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.miritix.phillcollins.R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.miritix.phillcollins.R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlayerControls() {
		// Found again on every call, because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(com.miritix.phillcollins.R.id.seekbar);
		if (seekBar != null) {
			// With this playlist playing, seeking is enabled, the maximum becomes the duration,
			// and a position or duration of -1 shows as 0:00. The title is replaced only when no
			// view is cached yet or it still shows no_track, which keeps a status message the
			// service set. The updater restarts only while playing.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.miritix.phillcollins.R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String timeString;
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(onSeekChange);
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Without this playlist playing, every control returns to an idle state and the rows
			// are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(com.miritix.phillcollins.R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use and afterwards only has its playlist swapped, which
		// keeps the same adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.miritix.phillcollins.R.layout.audio_list_row_audio540693));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// The condition reads: stopped, or paused on another playlist; && binds tighter than
			// ||. For example, autoPlayTrack 3 with the service stopped plays row 3, while the
			// service paused on this very playlist plays nothing, yet the request is still used up
			// and reset to -1.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	// Hands the new playlist to the service, keeping the current track selected if possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initLoader();
				// When the service's list is the same as the screen's playlist field, only the
				// state is copied. A service list that is neither that nor the same playlist as
				// the new one is left alone and not replaced.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still names the playing item; otherwise
					// the playing item is looked up in the new list, first as an item and then by
					// URI. For example, index 4 naming another item with the playing item found at
					// 7 makes row 7 current. Without a current item, or when it is not found, -1
					// fails hasItem and nothing is selected.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.hasItem(index)) {
						newPlaylist.setCurrent(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play always points the service at this playlist and starts at its current index, or
			// at 0 without a playlist.
			if (id == com.miritix.phillcollins.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.miritix.phillcollins.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.miritix.phillcollins.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.miritix.phillcollins.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.miritix.phillcollins.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.miritix.phillcollins.R.id.prev) {
				// Previous and next go to the service only while it plays this list; otherwise
				// they move the local selection and redraw, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.miritix.phillcollins.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.miritix.phillcollins.R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.miritix.phillcollins.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.miritix.phillcollins.R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(com.miritix.phillcollins.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(com.miritix.phillcollins.R.string.audio_shuffle_is_off));
				}
			} else if (id == com.miritix.phillcollins.R.id.indicator_repeat) {
				// Each tap moves one step along OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the
				// new mode.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.miritix.phillcollins.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.miritix.phillcollins.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.miritix.phillcollins.R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.miritix.phillcollins.R.menu.audio_list_options_menu, menu);

		// When sharing sits in the action bar it is always shown with its icon; otherwise the
		// share item is removed from the menu.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(com.miritix.phillcollins.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(com.miritix.phillcollins.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.miritix.phillcollins.R.id.share);
		}

		// The refresh item is kept only for an expandable playlist, and a progress request made
		// before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.miritix.phillcollins.R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.miritix.phillcollins.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int controlColor) {
		// -1 means no background color was supplied. controlColor goes to applyThemeColors, where
		// -1 again means the toolbar theme is used.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			// Set the music player background to the same color as the toolbar
			LinearLayout controls = (LinearLayout) findViewById(com.miritix.phillcollins.R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(controlColor);
	}

	private void setTrackTitle(String title) {
		// The text is recorded in statusText even before the view exists, so onSaveInstanceState
		// and the no_track checks still see it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.miritix.phillcollins.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so the time blinks
	 * while paused; stopBlink makes it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
					timeTextVisible = !timeTextVisible;
				}
			}
		}
	);

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.miritix.phillcollins.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarting marks a bind that is in flight and stays set until onStop, so a second
		// onStart does not bind twice.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent intent = new Intent("com.miritix.phillcollins.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.miritix.phillcollins.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever it is not connected; its connection then starts the
		// cache sync.
		if (!cacheServiceBound) {
			bindService(new Intent("com.miritix.phillcollins.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when not already held, and onStop sets each back to
		// null, so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.phillcollins.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.miritix.phillcollins.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.miritix.phillcollins.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.miritix.phillcollins.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.miritix.phillcollins.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.phillcollins.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.miritix.phillcollins.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.phillcollins.Audio540693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.miritix.phillcollins.Audio540693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.miritix.phillcollins.Audio540693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.miritix.phillcollins.Audio540693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.miritix.phillcollins.Audio540693.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Shows the idle state until the service connects, at which point onServiceConnected
		// refreshes the controls again.
		updatePlayerControls();
	}

	private boolean hasNewHtml(String uri) {
		// True for any URI other than lastHtmlUri; a null URI is never new.
		return uri != null && !uri.equals(lastHtmlUri);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(Audio540693.this, (LinearLayout)findViewById(com.miritix.phillcollins.R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio540693_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancelling before unbinding keeps the task from running on after this point and
		// redrawing a list that is no longer visible.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection, or whose service disconnected, is released too.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// onStart binds the cache service whenever it is not connected, so there is always a bind.
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The title view and the seek bar are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtmlUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.miritix.phillcollins.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Parks a fresh playlist that is not yet expanded with the manager through setCurrentPlaylist,
	 * then sends EXPAND with the four resource arrays and the file name and asks for a save
	 * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the progress action shows
	 * meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.miritix.phillcollins.Audio540693.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio540693_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistPath = "Audio540693/playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio540693_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.FILES_RES_ID", com.miritix.phillcollins.R.array.Audio540693_track_files);
		intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.TITLES_RES_ID", com.miritix.phillcollins.R.array.Audio540693_track_titles);
		intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.miritix.phillcollins.R.array.Audio540693_track_descriptions);
		intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.miritix.phillcollins.R.array.Audio540693_track_types);
		intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshButton();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// Shuffle choices leave handled false, so the base class also sees them; repeat choices
		// count as handled only when a playlist exists.
		switch (id) {
			case com.miritix.phillcollins.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case com.miritix.phillcollins.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;

			case com.miritix.phillcollins.R.id.repeat_mode_all:
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case com.miritix.phillcollins.R.id.repeat_mode_single:
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case com.miritix.phillcollins.R.id.repeat_mode_off:
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case com.miritix.phillcollins.R.id.refresh:
				handled = true;
				// The list position is saved before expanding, so refreshList can scroll back once
				// the new list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case com.miritix.phillcollins.R.id.goto_current_track:
				Toast.makeText(this, com.miritix.phillcollins.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case com.miritix.phillcollins.R.id.stop:
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case com.miritix.phillcollins.R.id.share:
				handled = true;
				// Uses the service's track title first, adding the item's URI when the item shows
				// it, then the playlist's current item, then the app name. For example, a title
				// Song with its URI shown gives listening_to with Song, followed by a space and
				// the URI.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(com.miritix.phillcollins.R.string.no_track))) {
						text = getString(com.miritix.phillcollins.R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					String appName = SourceNames.getName(Audio540693.this, sourceIndex);
					text = getString(com.miritix.phillcollins.R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			default:
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Builds the title with album, artist and year in parentheses, skipping empty ones, then adds
	 * the URI if the item shows it. For example, title T with artist R and year Y and no album
	 * gives T (R, Y). Without a title, the URI alone is used. The result is always wrapped in
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			text = item.title;
			if (hasAlbum || hasArtist || hasYear) {
				text += " (";
				if (hasAlbum) {
					text += album;
					if (hasArtist) {
						text += ", " + artist;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasArtist) {
					text += artist;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}
			if (item.showsUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			text = item.uri;
		}

		return getString(com.miritix.phillcollins.R.string.listening_to, text);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		Dialog dialog = null;
		// Each id is built once and then refilled by onPrepareDialog on every showDialog.
		// Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
		// showDialog builds it afresh.
		switch (id) {
			case IDD_TRACK_INFO:
				trackInfoView = LayoutInflater.from(Audio540693.this).inflate(com.miritix.phillcollins.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio540693.this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case IDD_TRACK_INFO_PROGRESS:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.miritix.phillcollins.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(IDD_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The progress dialog starts the lookup that matches the track type. Live streams fetch
	 * metadata unless their URI matches lastHtmlUri, asset files read tags from the package, and
	 * others read tags from their URL.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case IDD_TRACK_INFO_PROGRESS: {
				final AudioItem ti = trackInfoItem;
				// Lookup starts only when a track was chosen. A null trackInfoItem, for example
				// after a finished lookup, only removes the progress dialog, posted so that the
				// removal runs after this call.
				if (ti != null) {
					if (ti.source.isLive()) {
						// A live stream whose URI matches lastHtmlUri skips the remote query and
						// shows only the item's own title and description.
						if (hasNewHtml(ti.uri)) {
							trackInfoItem = ti;
							RemoteInfoLoader metadataTask = new RemoteInfoLoader(new InfoLoadListener() {
								@Override
								public void onInfoReceived(StreamMetadata metadata) {
									showTrackInfo(ti, metadata);
								}

								@Override
								public void onInfoReceived(String page) {
									// A page instead of stream data: the uri is remembered, so
									// later requests for it skip the remote query.
									lastHtmlUri = ti.uri;
									showTrackInfo(ti, StreamMetadata.empty());
								}
							});
							trackInfoTask = metadataTask;
							metadataTask.execute(ti.uri);
							break;
						}
						showTrackInfo(ti, StreamMetadata.empty());
						break;
					}
					// Reset to the same value so the pending lookup stays recorded until the
					// listener clears it.
					trackInfoItem = ti;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(String title, String album, String artist, String year) {
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(IDD_TRACK_INFO_PROGRESS);
							// An empty tag title falls back to the item title; the stream section
							// stays empty for tagged files.
							trackTitle = title != null && title.length() > 0 ? title : ti.title;
							trackAlbum = album;
							trackArtist = artist;
							trackYear = year;
							trackShoutcast = "";
							trackDescription = ti.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(IDD_TRACK_INFO);
						}
					};
					if (ti.isAsset()) {
						AssetInfoLoader assetTask = new AssetInfoLoader(listener);
						trackInfoTask = assetTask;
						try {
							String uri = ti.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder audio and uri a.mp3 give audio/a.mp3; a null or
							// empty folder leaves the uri unchanged.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// openFd fails on compressed assets or missing files. The catch below
							// clears the lookup, closes the progress dialog and says so.
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										// The progress dialog goes first, so the toast is not shown
										// behind it.
										removeDialog(IDD_TRACK_INFO_PROGRESS);
										Toast.makeText(Audio540693.this,
												com.miritix.phillcollins.R.string.unable_to_get_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
						break;
					}
					TrackInfoLoader tagTask = new TrackInfoLoader(listener);
					trackInfoTask = tagTask;
					tagTask.execute(ti.uri);
					break;
				}
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(IDD_TRACK_INFO_PROGRESS);
						}
					});
				}
				break;
			}
			case IDD_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					{
						final TextView textView = (TextView)trackInfoView.findViewById(com.miritix.phillcollins.R.id.title_text);
						if (textView != null) {
							String title = trackTitle;
							// An empty title shows the track_has_no_title string instead.
							if (title == null || title.length() == 0) {
								title = getString(com.miritix.phillcollins.R.string.track_has_no_title);
							}
							textView.setText(title);
						}
					}
					{
						// Each section below shows its heading, divider and text only when its
						// value is non-empty, and hides all three otherwise.
						View artistHeading = trackInfoView.findViewById(com.miritix.phillcollins.R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(com.miritix.phillcollins.R.id.artist_line);
						final TextView textView = (TextView)trackInfoView.findViewById(com.miritix.phillcollins.R.id.artist_text);
						if (trackArtist != null && trackArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					{
						View albumHeading = trackInfoView.findViewById(com.miritix.phillcollins.R.id.album_heading);
						View albumLine = trackInfoView.findViewById(com.miritix.phillcollins.R.id.album_line);
						final TextView textView = (TextView)trackInfoView.findViewById(com.miritix.phillcollins.R.id.album_text);
						if (trackAlbum != null && trackAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					{
						View yearHeading = trackInfoView.findViewById(com.miritix.phillcollins.R.id.year_heading);
						View yearLine = trackInfoView.findViewById(com.miritix.phillcollins.R.id.year_line);
						final TextView textView = (TextView)trackInfoView.findViewById(com.miritix.phillcollins.R.id.year_text);
						if (trackYear != null && trackYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					{
						View shoutCastHeading = trackInfoView.findViewById(com.miritix.phillcollins.R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(com.miritix.phillcollins.R.id.shoutcast_line);
						final TextView textView = (TextView)trackInfoView.findViewById(com.miritix.phillcollins.R.id.shoutcast_text);
						if (trackShoutcast != null && trackShoutcast.length() > 0) {
							if (shoutCastHeading != null) {
								shoutCastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutCastHeading != null) {
								shoutCastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
					{
						View descriptionHeading = trackInfoView.findViewById(com.miritix.phillcollins.R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(com.miritix.phillcollins.R.id.description_line);
						final TextView textView = (TextView)trackInfoView.findViewById(com.miritix.phillcollins.R.id.description_text);
						if (trackDescription != null && trackDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackDescription);
								textView.setVisibility(View.VISIBLE);
								// Restore the saved scroll position
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.miritix.phillcollins.R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so that it runs after the new text has
									// been laid out; scrolling straight away would have no effect.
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
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	private final SeekBar.OnSeekBarChangeListener onSeekChange = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags act. The service seeks only while it plays this playlist, but the
			// time label follows the thumb either way.
			if (fromUser && audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
				}
				// Inform the user of the new seek position here
				setCurrentTimeText(TimeFormat.format(progress));
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state, an expandable playlist is refreshed according to the
		// manager's status: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and
		// any other status does nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio540693_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long expirationMillis = 24 * 60 * 60 * 1000; // 24 hours
				loadPlaylist(expirationMillis);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position even if the process is killed after pausing.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int RINGTONE = 1;
		final int NOTIFICATION = 2;
		final int ALARM = 3;
		final int SHARE = 4;
		final int INFO = 6;

		// The row position travels as the item id and the action as the group id, matching
		// onCreateItemContextMenu.
		int pos = item.getItemId();
		// The -1 check sends items without a row position to the base class.
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		int id = item.getGroupId();
		switch (id) {
			case INFO:
				if (playlist != null) {
					AudioItem ti = playlist.getItem(pos);
					if (ti != null) {
						trackInfoItem = ti;
						showDialog(IDD_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case RINGTONE:
				// The write-settings grant is checked first, then storage. Without the grant, the
				// settings screen is shown, and its return continues in onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(RINGTONE, pos);
					} else {
						showWriteSettingsDialog(RINGTONE, pos);
					}
				}
				break;

			case NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(NOTIFICATION, pos);
					} else {
						showWriteSettingsDialog(NOTIFICATION, pos);
					}
				}
				break;
			case ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(ALARM, pos);
					} else {
						showWriteSettingsDialog(ALARM, pos);
					}
				}
				break;

			case SHARE:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem ti = playlist.getItem(pos);
						if (ti != null) {
							String text = buildNowPlayingText(ti);
							if (text.length() == 0) {
								text = getString(com.miritix.phillcollins.R.string.listening_to,
										SourceNames.getName(this, sourceIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, com.miritix.phillcollins.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.miritix.phillcollins.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Builds a pending play intent carrying the row, player type, playlist id, the
			// manager's action prefix, the title and a pending load intent, then hands it to the
			// cache service so playback starts after the download. Each PendingIntent gets a fresh
			// code from RequestCodes, so they do not replace one another. Without a bound cache
			// service, the same request goes out as a DOWNLOAD intent.
			case IDM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.miritix.phillcollins.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.miritix.phillcollins.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.miritix.phillcollins.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.miritix.phillcollins.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.miritix.phillcollins.extra.PLAYLIST_MANAGER_PREFIX", Audio540693_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.miritix.phillcollins.extra.TITLE", title);
						}
						Intent loadIntent = Audio540693_PlaylistManager.createIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.miritix.phillcollins.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.miritix.phillcollins.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.miritix.phillcollins.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.miritix.phillcollins.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, com.miritix.phillcollins.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case IDM_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Without a bound cache service, the download goes out as an intent with
						// autoplay off.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.miritix.phillcollins.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.miritix.phillcollins.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;

			case IDM_CANCEL_DOWNLOAD:
				// Cancelling works only through a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case IDM_PLAY:
			case IDM_RESUME:
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service plays this playlist and canPlay accepts the
			// row.
			case IDM_PAUSE:
				if (audioService != null && playlist != null) {
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentPlaylist && playlist.canPlay(pos)) {
						audioService.startIndex = 0;
						audioService.resetPlayback(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio540693.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case IDM_STOP:
				if (audioService != null && playlist != null) {
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentPlaylist && playlist.canPlay(pos)) {
						audioService.startIndex = 0;
						audioService.resetPlayback(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio540693.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Rewinds the row's saved progress to 0. When the row is playable here and the service
			// plays this list, the service also seeks to 0; otherwise only the cache progress is
			// reset, if the cache service is bound. The list is redrawn only when something was
			// reset.
			case IDM_RESET:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentPlaylist && playlist.canPlay(pos)) {
						audioService.startIndex = 0;
						audioService.resetPlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setCacheProgress(playlist.getUri(pos), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setCacheProgress(playlist.getUri(pos), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case IDM_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.miritix.phillcollins.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.miritix.phillcollins.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		final int RINGTONE = 1;
		final int NOTIFICATION = 2;
		final int ALARM = 3;
		final int SHARE = 4;
		final int INFO = 6;

		// The group carries the action and the item id carries the row position, and
		// onContextItemSelected reads both back. Nothing is added for a position outside the
		// playlist.
		if (playlist != null && playlist.hasItem(position)) {
			AudioItem ti = playlist.getItem(position);
			if (ti != null) {
				menu.setHeaderTitle(ti.title);
				menu.add(INFO, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.miritix.phillcollins.R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(RINGTONE, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_share);
			}
			menu.add(IDM_PLAY, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_play);
			menu.add(IDM_RESUME, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_resume);
			menu.add(IDM_PAUSE, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_pause);
			menu.add(IDM_STOP, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_stop);
			// Downloads are offered only for a file that can be downloaded, never for a live
			// stream, as onContextItemSelected checks.
			if (ti != null && ti.isDownloadable() && !ti.source.isLive()) {
				menu.add(IDM_DOWNLOAD_AND_PLAY, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_download_and_play);
				menu.add(IDM_DOWNLOAD, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_download);
				menu.add(IDM_CANCEL_DOWNLOAD, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_cancel_download);
				menu.add(IDM_RESET, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_reset);
				menu.add(IDM_DELETE_DOWNLOAD, position, 0, com.miritix.phillcollins.R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Feature switches for the context menu entries and the share action, all on in this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * Set when the service connects and cleared in onDestroy; onServiceDisconnected leaves the
	 * reference in place.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean timeTextVisible = false;

	/**
	 * On connect, refreshes the controls, starts the blink if the service is paused on this
	 * playlist, and then reconciles the playlists. A non-empty service list with the same identity
	 * is adopted, so both share one object; a missing or empty one receives this list; a different
	 * non-empty list keeps playing. A pending auto-play then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			updatePlayerControls();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.resetPlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.resetPlayback(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Selects audio_cache.dat, merges Audio540693_cache.dat, and then starts a
			// CacheSyncTask so the rows' cache states match the files.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.service.get();
			cacheServiceBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Audio540693_cache.dat");
			// With the cache service at hand, the rows' cache states are brought in line.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio540693.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	/**
	 * A single Toast is reused, so a new message replaces the current one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Convenience for showing toast messages.
	 *
	 * @param msg the message to show
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}

		int duration = Toast.LENGTH_SHORT;

		if (toast == null) {
			toast = Toast.makeText(Audio540693.this, "", duration);
		}

		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	@Override
	public void onDestroy() {
		// The running info lookup is cancelled and its item dropped, so the lookup's callbacks
		// find no pending track.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	/**
	 * Plays the clicked track.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Set when the cache service connects; the menu actions fall back to AudioCacheService intents
	 * while it is null.
	 */
	private AudioCacheService cacheService;
	AudioCacheController pendingTask;

	/**
	 * The playlist travels through the manager's static current-playlist slot rather than through
	 * the intent, so setCurrentPlaylist has to run before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.miritix.phillcollins.Audio540693.PlaylistManager.action.SAVE", null,
				Audio540693.this, Audio540693_PlaylistManager.class);
		intent.putExtra("com.miritix.phillcollins.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio540693_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Starting control colors, used until applyThemeColors assigns theme or swatch colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
}
