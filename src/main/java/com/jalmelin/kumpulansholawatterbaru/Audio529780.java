/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService, with downloads and cached files handled by AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded and expanded by the
 * Audio529780_PlaylistManager service, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them. When the binding completes, onServiceConnected
 * reconciles the activity's playlist with the service's and may start an auto-play. The track
 * context menu sets sounds after a storage or write-settings permission round trip, shares,
 * downloads, and fetches track info in background tasks shown through managed dialogs. Shuffle and
 * repeat modes are stored in shared preferences and applied to both playlists.
 */
package com.jalmelin.kumpulansholawatterbaru;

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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so updateRecyclerAdapter passes this activity to PlaylistAdapter three
 * times.
 */
public class Audio529780 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Folder key given to every playlist expander; onPrepareDialog also uses it as the asset
	 * folder when there is no playlist.
	 */
	private static final String AUDIO_PLAYLIST = "Audio529780/playlist_970224_810505_529780";
	/**
	 * Playlist file that the manager loads, saves and expands into; the autoplay download intent
	 * also reloads the playlist from this name.
	 */
	private static final String PLAYLIST_FILENAME = "Audio529780_playlist.json";

	/**
	 * Preference keys in getAppPreferences; the stored values are enum constant names, read back
	 * with valueOf.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Ids for the managed dialogs opened with showDialog and built in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	// Context menu groups
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Context menu group ids: onCreateTrackMenu puts the action in the group id and the track
	 * index in the item id, and onContextItemSelected decodes both.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Further group ids that onContextItemSelected dispatches on, for download, cache and
	 * transport actions on a single track.
	 */
	private static final int REQUEST_QUEUE_DOWNLOAD = 11;
	private static final int REQUEST_DOWNLOAD_TRACK = 12;
	private static final int REQUEST_CANCEL_DOWNLOADS = 13;
	private static final int REQUEST_PLAY_TRACK_NOW = 14;
	private static final int REQUEST_STREAM_TRACK_NOW = 15;
	private static final int REQUEST_PAUSE_AUDIO = 16;
	private static final int REQUEST_STOP_AUDIO = 17;
	private static final int REQUEST_RESET_PLAY_TIME = 18;
	private static final int REQUEST_REMOVE_FILE_FROM_CACHE = 19;

	// Permission request codes
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	/**
	 * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult maps
	 * each one back to a RingtoneManager type. They share the values 1 to 3 with the menu groups,
	 * but the two sets are only ever compared in separate switches.
	 */
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_SYSTEM_PERMISSION_ACCESS = 50;

	/**
	 * Background color of the music controls, taken from the swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text put in the title view, recorded even when the view is missing; it is saved across
	 * recreation and compared to the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; it is null until the binding completes,
	 * so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	/**
	 * When no cache service is connected, the download and delete actions start AudioCacheService
	 * with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcasts carry player, ringtone and playlist-manager events; receivers are
	 * registered on it in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so a pending sync does not refresh a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track info dialog, saved in the bundle and reapplied after
	 * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown by the track info dialog, filled by setTrackInfo and saved across recreation;
	 * empty or null values hide the matching section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Track whose info is being fetched; set before the progress dialog is shown, read in
	 * onPrepareDialog, and cleared when the result arrives, on cancel and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;

	// the last HTML we received for which we could find no track data
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager must load or expand; it
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; whichever of
	 * onServiceConnected and updateRecyclerAdapter first has both a playlist and a service
	 * consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a retained instance for a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshSpinning remembers a request to show refresh progress made before the menu existed,
	 * and onCreateOptionsMenu replays it; refreshNeeded keeps the refresh item in the menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	boolean showingTrackInfo;

	/**
	 * May be replaced by the service's own instance in onServiceConnected or by the manager's
	 * result in PlaylistManagerReceiver, so other code should not hold on to an old reference.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceHandle pendingCacheBinding;

	/**
	 * Looked up lazily with findViewById; onStop sets seekBar and titleView to null so they are
	 * found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions pass it to
	 * AppInfo.getAppName for the fallback text.
	 */
	int defaultArtResId = -1;

	// Pending permission request parameters
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	// tint used by the current toolbar theme
	private int themeTint = 0xDFFFFFFF;

	// tint used for indicators that are not active
	private int accentTint = 0xDFFFFFFF;

	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected; onStop unbinds if
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These gate the track context menu entries and the matching actions in onContextItemSelected;
	 * all start false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShareTrack = false;
	private boolean shareMenuVisible = false;
	/**
	 * Toggled on each tick of the blink runnable, so the current time alternates between shown and
	 * hidden.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created during construction on the main thread, so work posted to it runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 for none; it takes precedence over
	 * autoPlayPending and is cleared once either auto-play path has run.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; later steps check audioService for
			// null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Runs first so the seek bar, times and title reflect the service's state before any
			// auto-play changes it.
			updatePlaybackUi(); // display track title and progress bar

			// only blink the time when the player is paused on this playlist
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}

			// if playlist from service is null or empty, set service playlist to current one
			if (playlist != null && audioService != null)
			{
				Playlist legacyPlaylist = audioService.getPlaylist();

				if (legacyPlaylist != null && legacyPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(legacyPlaylist))
					{
						// store the service playlist as the current playlist
						playlist = legacyPlaylist;

						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(legacyPlaylist);
						}
					}
				}
				else
				{
					// playlist is null or empty, set it to current value
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play may only start when it interrupts nothing: the player is stopped, or
				// it is paused on some other playlist. Example: paused on this playlist gives
				// false, so the paused track stays paused.
				boolean canAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Both auto-play requests are cleared whether or not playback started, so a later
				// reconnection does not start a track the user did not pick.
				if (autoPlayTrack >= 0)
				{
					// resume or start playing new track
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}

			// Shuffle and repeat can now fall back to the service's modes, so the indicators are
			// refreshed last.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Selects the shared cache file and then folds this activity's own cache file into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio529780_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingCacheBinding = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					int vis = (titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					currentTimeView.setVisibility(vis);
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});

	/**
	 * Reschedules itself every 1000 ms while the service is playing; it stops when playback stops
	 * or when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					// The service reports -1 when it has no position; the text then reads 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Reconciles the cache record of each playlist track with the files on disk and with the
	 * player's state, in the background. The caller must set activity before execute; the Boolean
	 * result says whether any record changed so onPostExecute can refresh the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio529780 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean madeChanges = false;
			// Without a playlist or a connected cache service there is nothing to compare, so
			// FALSE is returned.
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService cs = activity.cacheService;
				}
				return madeChanges;
			}

			// Read once, so the whole pass uses the same settings.
			boolean cachingEnabled = CacheSettings.isCachingEnabled();
			boolean autoWifiDownloadSetting = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null)
			{
				// isPlaylistActive tells whether the player holds this playlist; only then can a
				// track here be the one in the player.
				boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When another playlist is active, an empty item stands in so isSameItem is
				// false for every track here.
				AudioItem currentItem = (isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled()) break;
					boolean keepItem = false;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String fileUri = item.uri;
					boolean isInPlayer = item.isSameItem(currentItem);
					if (activity.cacheService.hasItem(fileUri))
					{
						CacheItem ci = activity.cacheService.getItem(fileUri);
						// With caching turned off keepItem is false, so a track marked available
						// is marked unavailable even if its file is still present.
						if (ci.available)
						{
							// item is cached, verify that it
							// actually exists in the file system
							keepItem = cachingEnabled ?
								cacheFileExists(activity, ci.fileName) : false;
							if (!keepItem)
							{
								// cache file no longer exists, remove it from cache
								activity.cacheService.setAvailable(fileUri, false);
								madeChanges = true;
							}
						}
						else if (ci.state == CacheItem.CacheState.DOWNLOADED)
						{
							// item has been marked as downloaded but
							// the cached flag has not been set
							keepItem = cachingEnabled ?
								cacheFileExists(activity, ci.fileName) : false;
							if (keepItem)
							{
								activity.cacheService.setAvailable(fileUri, true);
							}
							else
							{
								activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
							}
							madeChanges = true;
						}

						CacheItem.CacheState state = ci.state;
						// With automatic download on, a track still QUEUED is put back on the
						// download queue unless it is a live stream or not downloadable.
						if (autoWifiDownloadSetting &&
							state == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
							{
								// still queued for download,
								// put it back on the download queue
								activity.cacheService.queueDownload(item.uri);
							}
						}
						else if (state == CacheItem.CacheState.PLAYING ||
								 state == CacheItem.CacheState.STREAMING)
						{
							if (!isPlaylistActive || !isInPlayer)
							{
								activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
								madeChanges = true;
							}
						}
					}

					// The track in the player gets its state from the live player: STREAMING or
					// PLAYING while playing, PAUSED when paused, and no change otherwise.
					if (isPlaylistActive && isInPlayer)
					{
						// isStreaming is only asked while playing and isPaused only while not
						// playing, so each branch makes one extra service call at most.
						boolean isPlaying =
							activity.audioService.isPlaying(),
							isStreaming = (isPlaying ? activity.audioService.isStreaming() : false),
							isPaused = (isPlaying ? false : activity.audioService.isPaused());
						if (isPlaying)
						{
							activity.cacheService.setStatus(fileUri,
								isStreaming ?
									CacheItem.CacheState.STREAMING :
									CacheItem.CacheState.PLAYING);
							madeChanges = true;
						}
						else if (isPaused)
						{
							activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
							madeChanges = true;
						}
					}
				}
			}
			else
			{
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled()) break;
					boolean keepItem = false;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String fileUri = item.uri;
					if (activity.cacheService.hasItem(fileUri))
					{
						CacheItem ci = activity.cacheService.getItem(fileUri);
						if (ci.available)
						{
							// item is cached, verify that it
							// actually exists in the file system
							keepItem = cachingEnabled ? cacheFileExists(activity, ci.fileName) : false;
							if (!keepItem)
							{
								// cache file no longer exists, remove it from cache
								activity.cacheService.setAvailable(fileUri, false);
								madeChanges = true;
							}
						}
						else if (ci.state == CacheItem.CacheState.DOWNLOADED)
						{
							// item has been marked as downloaded but
							// the cached flag has not been set
							keepItem = cachingEnabled ? cacheFileExists(activity, ci.fileName) : false;
							if (keepItem)
							{
								activity.cacheService.setAvailable(fileUri, true);
							}
							else
							{
								activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
							}
							madeChanges = true;
						}
					}
				}
			}

			return (madeChanges ? Boolean.TRUE : Boolean.FALSE);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean b = (Boolean) result;
			// The result is unboxed, and the list is refreshed only when something changed and the
			// task was not cancelled meanwhile.
			if (!isCancelled() && b && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is delegated to the shared static checker.
		return Audio529780.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio529780_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Yields "audio_event", the lowercased type name plus a suffix.
	 */
	private static String getAudioEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * False for a null or empty file name or when no cache service is connected; otherwise the
	 * name is resolved to a path by the cache service and checked on disk.
	 */
	private static boolean cacheFileExists(Audio529780 activity, String path)
	{
		return activity.cacheService != null && path != null && path.length() > 0 &&
			new File(activity.cacheService.getFilePath(path)).exists();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds the "listening to" text for one track: the title plus whatever of artist, album and
	 * year exist in parentheses, then the URI for a remote item. Example: title "A", artist "B",
	 * year "2000", no album gives "A (B, 2000)". An item without a title contributes its URI
	 * alone, and a null item contributes an empty string.
	 */
	private String getTrackDescription(AudioItem item)
	{
		String desc = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					String titleInfo = title + " (";
					if (haveArtist)
					{
						titleInfo += artist;
						if (haveAlbum)
						{
							titleInfo += ", " + album;
						}
						if (haveYear)
						{
							titleInfo += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						titleInfo += album;
						if (haveYear)
						{
							titleInfo += ", " + year;
						}
					}
					else // just year
					{
						titleInfo += year;
					}
					title = titleInfo + ")";
				}

				if (item.isRemote())
				{
					// Remote items also carry their URI so the person receiving the text can open
					// the stream.
					desc = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					desc = title;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					desc = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * From API 23 writing system settings needs a runtime grant checked with
	 * Settings.System.canWrite; on older releases it is granted at install time.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// called when the user wants to change an existing system sound
	private void requestSetSound(int requestCode, int trackNumber)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackNumber;

		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				// Dismissing the explanation without choosing drops the pending request, so a
				// later permission result cannot act on a stale track.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio529780.this.pendingPermissionRequest = -1;
							Audio529780.this.pendingPermissionTrack = -1;
						}
					};
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
								{
									// Prompt the user once explanation has been shown
									ActivityCompat.requestPermissions(Audio529780.this,
										new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											Audio529780.this.pendingPermissionRequest);
									break;
								}
								case Dialog.BUTTON_NEGATIVE:
								default:
								{
									Audio529780.this.pendingPermissionRequest = -1;
									Audio529780.this.pendingPermissionTrack = -1;
									break;
								}
							}
						}
					};
				showConfirmDialog(message, clickListener, cancelListener);
			}
			else
			{
				// request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			// The pending values stay set here because onRequestPermissionsResult needs the track
			// number.
			return;
		}

		// Permission has already been granted
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			{
				setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
			{
				setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		// The request has been served, so the pending pair is cleared.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * One click listener serves both buttons; its which argument tells positive from negative.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
									DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// called when the app needs the user to allow it to write system settings
	private void requestWriteSettingsPermission(int requestCode, int trackNumber)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackNumber;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			};
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
						{
							// Writing system settings is a special permission
							// that must be granted by the user in the system settings menu
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI makes the settings screen open the toggle for this
							// app directly.
							intent.setData(Uri.parse("package:" + "com.jalmelin.kumpulansholawatterbaru"));
							startActivityForResult(intent, Audio529780.REQUEST_SYSTEM_PERMISSION_ACCESS);
							break;
						}
						case Dialog.BUTTON_NEGATIVE:
						default:
						{
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}
			};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// The settings screen returns no useful result code, so the grant is checked again;
			// the pending request resumes only if both the action and the track were kept.
			case Audio529780.REQUEST_SYSTEM_PERMISSION_ACCESS:
			{
				boolean permissionGranted = canWriteSettings();
				if (permissionGranted)
				{
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					{
						requestSetSound(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The permission result carries no track, so the one saved in pendingPermissionTrack is
		// used. Empty grantResults, as when the request is interrupted, counts as a denial. The
		// pending pair is cleared whatever the outcome, including for codes passed to the
		// superclass.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	// called when the user wants to set a ringtone, notification or alarm sound
	private void setAsSound(int trackNumber, int ringtoneType)
	{
		// Final step of setting a sound. Needs mounted external storage, a playlist and a valid
		// track; live streams are refused, and a ringtone additionally needs telephony. The work
		// itself is done by SetRingtoneService from the track, playlist folder and RingtoneManager
		// type extras, and its outcome is broadcast to SetRingtoneReceiver.
		String sdstate = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(sdstate))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackNumber))
				{
					item = playlist.getItem(trackNumber);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Live streams cannot be set as ringtones
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// Example: a tablet without a phone radio has no telephony, so a ringtone
						// is refused while a notification or alarm sound is still allowed.
						boolean canSet = (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE);
						if (canSet)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							// A ringtone cannot be set on a device without a telephony radio
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// A negative index, such as a row without an adapter position, is ignored.
		if (trackIndex < 0)
		{
			return;
		}
		playTrack(trackIndex);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the long-press menu for one track: each entry's group id is the action and its item id
	 * the track index, which onContextItemSelected decodes. Track info is offered only when the
	 * item exists, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony())
			{
				menu.add(REQUEST_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound)
			{
				menu.add(REQUEST_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound)
			{
				menu.add(REQUEST_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShareTrack)
			{
				menu.add(REQUEST_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackNumber = item.getItemId();
		// Items with id -1 do not carry a track index and go to the superclass.
		if (trackNumber == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info is fetched asynchronously: the item is stored and the progress dialog shown,
		// and onPrepareDialog for that dialog starts the fetch.
		if (groupId == CONTEXT_MENU_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(trackNumber);
				if (trackItem != null)
				{
					trackItem.type.isLiveStream();
					pendingTrackItem = trackItem;
					showDialog(PROGRESS_DIALOG);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case REQUEST_SET_RINGTONE:
			{
				if (canSetRingtone)
				{
					// With write-settings access the flow goes straight to the storage permission
					// check; otherwise the settings screen is requested first and resumes the same
					// action on return.
					if (canWriteSettings())
					{
						requestSetSound(PERMISSION_REQUEST_SET_RINGTONE, trackNumber);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackNumber);
					}
					return true;
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND:
			{
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						requestSetSound(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackNumber);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackNumber);
					}
					return true;
				}
				break;
			}
			case REQUEST_SET_ALARM_SOUND:
			{
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						requestSetSound(PERMISSION_REQUEST_SET_ALARM_SOUND, trackNumber);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackNumber);
					}
					return true;
				}
				break;
			}
			case REQUEST_SHARE_TRACK:
			{
				if (canShareTrack)
				{
					// Builds a plain-text ACTION_SEND from the track's description; a missing
					// playlist or item only shows an error toast and starts nothing.
					String text = null;
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackNumber);
						if (trackItem != null)
						{
							text = getTrackDescription(trackItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
									AppInfo.getAppName(this, defaultArtResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							// Could not get the selected item
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// There is no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			// Starts a download that plays the track when it completes. The autoplay PendingIntent
			// targets AudioService's PLAY action with the track index, playlist id, manager prefix
			// and title, and carries a nested PendingIntent that reloads the playlist from
			// PLAYLIST_FILENAME, so playback can start even if this activity is gone.
			case REQUEST_QUEUE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackNumber);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from
						// NotificationIdGenerator, because PendingIntents whose intents differ
						// only in extras are otherwise treated as the same one and would share
						// stale extras.
						int autoplayRequestCode = NotificationIdGenerator.next();

						Playlist pl = playlist;
						String title = trackItem.title;

						// intent that plays the track once it has been downloaded
						Intent notificationIntent = new Intent(
							"com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY", null, this, AudioService.class);
						notificationIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", trackNumber);
						notificationIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
						if (pl != null)
						{
							notificationIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID",
								pl.id);
						}
						notificationIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX",
							Audio529780_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							notificationIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
						}

						// Get the intent to load the playlist
						Intent loadIntent = Audio529780_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						notificationIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent =
							PendingIntent.getService(this, autoplayRequestCode, notificationIntent, 0);
						if (autoplayIntent != null)
						{
							// A connected cache service takes the request directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// same URI and autoplay intent.
							if (cacheService != null)
							{
								cacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadRequestIntent =
									new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadRequestIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", trackItem.uri);
								downloadRequestIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
								downloadRequestIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadRequestIntent);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case REQUEST_DOWNLOAD_TRACK:
			{
				// Queues a download without autoplay, under the same downloadable, non-live-stream
				// rule as the autoplay download.
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackNumber);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.queueDownload(trackItem.uri);
							return true;
						}
						Intent downloadRequestIntent =
							new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadRequestIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", trackItem.uri);
						downloadRequestIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
						startService(downloadRequestIntent);
						return true;
					}
				}
				break;
			}
			case REQUEST_CANCEL_DOWNLOADS:
			{
				// Cancelling needs a connected cache service, since no intent fallback exists for
				// it.
				if (playlist != null && cacheService != null)
				{
					AudioItem trackItem = playlist.getItem(trackNumber);
					if (trackItem != null)
					{
						cacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			}
			// Play and stream both go through playTrack; the service decides how the track is
			// played.
			case REQUEST_PLAY_TRACK_NOW:
			case REQUEST_STREAM_TRACK_NOW:
			{
				playTrack(trackNumber);
				getAudioEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case REQUEST_PAUSE_AUDIO:
			{
				// Pausing or stopping applies only when the track is the current one of the
				// playlist the service is playing; otherwise nothing is sent.
				if (audioService != null && this.playlist != null &&
					this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(trackNumber))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					// The resume position and auto-resume are cleared before the command so the
					// service does not resume the track on its own.
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case REQUEST_STOP_AUDIO:
			{
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackNumber))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case REQUEST_RESET_PLAY_TIME:
			{
				// For the current track of the playing playlist the player seeks to 0 and the
				// stored progress is cleared too; for any other track only the stored progress is
				// cleared, which needs the cache service. The list is refreshed so the row shows
				// the reset time.
				if (audioService != null && playlist != null)
				{
					boolean canResetPlayTime = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackNumber))
					{
						// restart the current track from the beginning
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getItemUri(trackNumber), 0);
						}
						canResetPlayTime = true;
					}
					else if (cacheService != null)
					{
						// set the stored play time of the track to 0
						cacheService.setProgress2(playlist.getItemUri(trackNumber), 0);
						canResetPlayTime = true;
					}
					if (canResetPlayTime)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case REQUEST_REMOVE_FILE_FROM_CACHE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackNumber);
					if (trackItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(trackItem.uri);
							return true;
						}
						Intent i = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", trackItem.uri);
						startService(i);
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Cases that break out still report the item as handled; only item id -1 and unknown
		// groups reach the superclass.
		return true;
	}

	/**
	 * Inflates the controls stub, wires the buttons and list, restores saved state, reads
	 * auto-play extras, and then obtains the playlist: through the manager service when the
	 * resources are expandable, otherwise built directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio529780_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which keeps the id that the inflated layout declares.
			musicControlsStub.setInflatedId(-1);

			View inflatedView = musicControlsStub.inflate(); // Audio player controls

			// Hides the stub if inflating produced no view.
			if (inflatedView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Initialize music controls

		if (playButton == null)
		{
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = ((ImageButton) findViewById(R.id.prev));
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = ((ImageButton) findViewById(R.id.next));
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		// Icon to sort the playlist randomly instead of sequentially
		btn = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		// Icon to repeat the current track, all tracks, or not at all
		btn = ((ImageButton) findViewById(R.id.indicator_repeat));
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultArtResId == -1)
		{
			defaultArtResId = AppInfo.getDefaultStationId(this);
		}

		// Becomes true when the track info dialog or a pending info fetch is restored, which
		// changes how the playlist is loaded below.
		boolean restoringTrackInfo = false;

		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				restoringTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text goes back into the title view at once; setTrackTitle also
			// records it again.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is requested only on a fresh start not opened from a notification; recreation
		// after rotation restores state and does not restart playback.
		autoPlayPending = ((savedInstanceState == null) &&
			!fromNotification);

		// When the manager is already loading, this activity waits for its broadcast instead of
		// starting a second load.
		if (!Audio529780_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio529780_track_types,
				R.array.Audio529780_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// load existing playlist, or expand resources if none found
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				// The enclosed resources do not represent a playlist,
				// so just expand the tracks and show them in the list
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);

				expander.folder = AUDIO_PLAYLIST;

				Playlist.PlaylistExpander resourceExpander =
					expander.fromResources(this,
						R.array.Audio529780_track_files,
						R.array.Audio529780_track_titles,
						R.array.Audio529780_track_descriptions,
						R.array.Audio529780_track_types);
				// The stored shuffle and repeat modes and the class name as id are set before
				// build, so the list comes out with the user's modes and can be matched against
				// the service's playlist.
				resourceExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				this.playlist = resourceExpander.build();

				this.updateRecyclerAdapter();
			}
		}
		else
		{
			// A load is already running: on a fresh start the expandable flags are recomputed, and
			// if the manager is expanding the refresh spinner is shown until PLAYLIST_EXPANDED or
			// an error arrives.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio529780_track_types,
					R.array.Audio529780_track_files);
			}
			if (Audio529780_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set content ad layout
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The rotation at creation is recorded for later comparison.
			lastRotation = display.getRotation();
		}

		// -1 asks applyTheme to derive the tints from the toolbar theme attribute.
		applyTheme(-1);
	}

	/**
	 * Saves the dialog, title and menu state under the keys onCreate reads back. The scroll offset
	 * is read from the dialog view only while track info is shown, otherwise the earlier value is
	 * kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only playback of this activity's playlist counts as playing; exactly one of play and pause
	 * ends up visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False for null or for the last stream that failed. Example: after onError records URI U, a
	 * new info request for U skips the network fetch and shows the track with empty stream info.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. The expander
	 * carrying folder, modes and id is handed to the manager as its current playlist before the
	 * service is started; the result comes back as PLAYLIST_EXPANDED, and the manager is told to
	 * save after expanding.
	 */
	private void expandPlaylist()
	{
		// Start the PlaylistManager service to expand the playlist
		Intent loadIntent = new Intent(
			"com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio529780_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// set playlist key string
		expander.folder = AUDIO_PLAYLIST;
		expander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// tell the playlist manager about the playlist
		Audio529780_PlaylistManager.setCurrentPlaylist(expander.build());

		loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio529780_track_files);
		loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio529780_track_titles);
		loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio529780_track_descriptions);
		loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio529780_track_types);
		loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		// Shows refresh progress now, or once the menu item exists.
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, restores
	 * the scroll position saved by savePlaylistState, and then applies a pending auto-play under
	 * the same rule as onServiceConnected: only when the player is stopped or paused on another
	 * playlist.
	 */
	private void updateRecyclerAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this,
					this.playlist, R.layout.audio_list_row_audio529780));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			boolean isCurrentPlaylist;

			// The explicit track index takes precedence; both requests are cleared once handled,
			// while with neither request the method returns without touching the flags.
			if (autoPlayTrack >= 0)
			{
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			else // do not autoplay
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Expanding the refresh action view shows its progress; without a menu item yet,
	 * refreshSpinning stores the request for onCreateOptionsMenu.
	 */
	private void updateRefreshItem()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshSpinning = false;
		}
		else
		{
			// start spinning once the menu item is ready
			this.refreshSpinning = true;
		}
	}

	private void hideRefreshItem()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshSpinning = false;
	}

	/**
	 * Share is kept only when shareMenuVisible is set, and refresh only when refreshNeeded; a
	 * refresh spin requested earlier is applied once the item exists. Ends with the superclass's
	 * three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning)
			{
				updateRefreshItem();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				MenuItem item = shuffleModeMenu.findItem(menuId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatModeMenu.findItem(menuId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that an instance is being retained across the configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch so its result is not delivered to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and current track each time the activity leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Binds the player service, registers the three local receivers, and refreshes the controls.
	 * Each receiver is created only when null, and onStop sets them back to null, so each start
	 * registers every receiver once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bindService between this call and onServiceConnected.
		// onStop unbinds whenever a bind was requested and resets both flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START",
				null, this, AudioService.class);
			// The START action with player type 0 is used as the bind intent.
			startIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
			f.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED");
			f.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED");
			f.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, f);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, f);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter f = new IntentFilter(
				"com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, f);
			}
		}

		// Refreshes the controls now; a binding started above refreshes them again in
		// onServiceConnected.
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist, cancels the cache sync, stops the blinker, unbinds the player,
	 * unregisters the receivers and drops cached views, reversing what onStart set up.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// A save is not started while the manager is already saving, loading or expanding, so two
		// writes of the playlist file do not overlap and a save never races a load.
		if (playlistExpandable)
		{
			if (!Audio529780_PlaylistManager.isSavingOrExpanding(this)
				&& !Audio529780_PlaylistManager.isLoading(this))
			{
				savePlaylist();
			}
		}

		// Cancels with interrupt so a sync still running does not refresh the list of a stopped
		// activity.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// stop the time blinker; onServiceConnected starts it again when paused
		blinkController.stop();
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Unbinds even when the bind is still in progress, since the request was already
		// registered.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes the next access look them up again and stops progressUpdater at its
		// next tick.
		titleView = null;
		seekBar = null;

		// The spinner is hidden because no manager broadcasts arrive while the receivers are
		// unregistered.
		hideRefreshItem();
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state keeps the latest
	 * title.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void resetProgressDisplay()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Empty or null text shows nothing; otherwise the single reused Toast gets the new text.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE is drawn in themeTint as active and keeps its current drawable; SEQUENTIAL and any
	 * other mode get the shuffle icon in the dimmer accentTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleBtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentTint;
					break;
				}
				case SHUFFLE:
				{
					color = themeTint;
					break;
				}
				default:
				{
					shuffleBtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the repeat icon in accentTint, ONE_TRACK the repeat-one icon in themeTint,
	 * ALL_TRACKS the repeat icon in themeTint; any other mode falls back to the repeat icon in
	 * accentTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					repeatBtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentTint;
					break;
				}
				case ONE_TRACK:
				{
					repeatBtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = themeTint;
					break;
				}
				case ALL_TRACKS:
				{
					repeatBtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(
						ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					color = themeTint;
					break;
				}
				default:
				{
					repeatBtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores the
	 * constant name with a synchronous commit, and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String textMessage)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
		if (editor != null)
		{
			editor.putString(REPEAT_MODE_KEY, mode.name());
			editor.commit();
		}

		if (textMessage != null && textMessage.length() > 0)
		{
			showToast(textMessage);
		}
	}

	/**
	 * Applies the mode to the local and the service playlists and stores it. The service's list is
	 * shuffled only when its order differs from the local list, so a shared instance is not
	 * shuffled twice; with no local playlist it is always shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String textMessage)
	{
		// set the local playlist shuffle mode
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist legacyPlaylist = (this.audioService != null ?
			this.audioService.getPlaylist() : null);
		if (legacyPlaylist != null)
		{
			legacyPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ?
					!legacyPlaylist.hasSameOrder(this.playlist) : true)
				{
					legacyPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
		if (editor != null)
		{
			editor.putString(PLAYLIST_MODE_KEY, mode.name());
			editor.commit();
		}

		if (textMessage != null && textMessage.length() > 0)
		{
			showToast(textMessage);
		}
	}

	/**
	 * A named store shared by shuffle and repeat settings, separate from the per-activity
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is parsed with valueOf and defaults to OFF, so the playlist and service
	 * fallbacks run only when no preferences object is returned; a stored name that is not a
	 * RepeatMode constant throws IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode mode = (prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) :
			null);
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode with SEQUENTIAL as the default; a stored name that is not a
	 * ShuffleMode constant throws IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode mode = (prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null);
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Selects the index locally and, when the service is known and the adapter has an item there,
	 * hands the playlist to the service and sends its PLAY action with the index. If the binding
	 * is not yet complete it binds with the same intent and returns, leaving the UI refresh to
	 * onServiceConnected.
	 */
	private void playTrack(int position)
	{
		// update the currently selected item
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// get the track item at the selected position
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter, which shows the same playlist; a missing adapter or
		// item leaves only the selection changed.
		AudioItem trackItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (trackItem != null && this.audioService != null)
		{
			// tell the audio service to start playing music
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			startIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Dropping the title view forces the next title update to look it up again.
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Asks the manager service to load PLAYLIST_FILENAME with the given maximum age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxFileAge)
	{
		// start the PlaylistManager service to load the track list
		Intent loadIntent = new Intent(
			"com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.action.LOAD",
			null, this, Audio529780_PlaylistManager.class);
		loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(loadIntent);
	}

	private boolean hasTelephony()
	{
		// This function reports whether the device
		// has a telephony radio
		// (no radio means it can only run on Wi-Fi)
		boolean hasPhone = true;

		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Without a TelephonyManager the device is assumed to have a phone radio.
		if (tm != null)
		{
			hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhone;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resourceId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resourceId);
	}

	/**
	 * Dispatches the player buttons. Play restarts the service on the selected index, or 0 without
	 * a playlist. Prev and next go to the service while it holds this playlist, and otherwise only
	 * move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View buttonView)
	{
		if (buttonView == null)
		{
			return;
		}
		switch (buttonView.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// The activity's playlist is handed over first so the index refers to the list
					// the user sees.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAudioEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.prev:
			{
				if (isPlayingCurrentPlaylist())
				{
					// handle previous press if we're playing music
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						// Error: no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next:
			{
				if (isPlayingCurrentPlaylist())
				{
					// handle next press if we're playing music
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						// Error: no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				// Toggles between the two shuffle modes, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				String textMessage = null;
				switch (mode)
				{
					case OFF:
						textMessage = getString(R.string.repeating_current_song);
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, textMessage);
						break;
					case ONE_TRACK:
						textMessage = getString(R.string.repeating_all_songs);
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, textMessage);
						break;
					case ALL_TRACKS:
						textMessage = getString(R.string.repeat_is_off);
						this.setRepeatMode(Playlist.RepeatMode.OFF, textMessage);
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * Items set handled to false go to the superclass as well; the shuffle submenu entries do that
	 * even after applying the mode, and the repeat entries do it when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			// Share text comes from the player's now-playing text, with the URI appended for a
			// remote item, then from the selected track's description, and finally from the app
			// name.
			case R.id.share:
			{
				String text = "";

				if (audioService != null && audioService.isTrackLoaded())
				{
					// Playing audio to/from the device
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						// playing a Shoutcast stream (audio from the Internet)
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// track not playing yet, share the current selection
					text = getTrackDescription(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
						AppInfo.getAppName(this, defaultArtResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			default:
				handled = false;
				break;
		}

		if (handled)
		{
			return true;
		}
		else
		{
			return (super.onOptionsItemSelected(item) ? true : false);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * True whenever the service holds the same playlist, whatever its playback state, so paused
	 * and stopped players count as well.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// only return true if the player is currently playing the same playlist this activity is reading from
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void startTitleBlink()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * Needs the time view to restore its visibility; without it the blinker is left as it is.
	 */
	private void stopTitleBlink()
	{
		if (blinkController != null && currentTimeView != null)
		{
			// stop blinking in case it was blinking, and make
			// sure it's visible (blink may have made it hidden)
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// display the current state of the service player
	private void updatePlaybackUi()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null)
		{
			return;
		}

		if (audioService != null && isPlayingCurrentPlaylist())
		{
			this.seekBar.setEnabled(true);
			if (audioService.isTrackLoaded())
			{
				this.seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				String timeText;
				if (pos != -1)
				{
					this.seekBar.setProgress(pos);
					timeText = TimeFormat.format(pos);
				}
				else
				{
					this.seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);
				int duration = audioService.getDuration();
				// A duration of -1 means unknown and is shown as 0:00.
				setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
				if (audioService.isPlaying())
				{
					this.seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				this.seekBar.setProgress(0);
			}
			// Only changes made by the user's drag seek, and only while the service still holds
			// this playlist; the time text follows the thumb in either case.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		this.seekBar.setEnabled(false);
		this.seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTitleBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * With -1 the tint is the primary text color of the toolbar theme, if one resolves; any other
	 * value is used as the tint directly. accentTint is the theme's secondary text color with
	 * themeTint as fallback; controls get themeTint and the mode indicators accentTint.
	 */
	private void applyTheme(int newToolbarTheme)
	{
		if (newToolbarTheme == -1)
		{
			// try to use color attribute from theme
			int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				this.themeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
		else
		{
			this.themeTint = newToolbarTheme;
		}
		this.accentTint = this.themeTint;

		int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			this.accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), this.themeTint);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(this.themeTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(this.themeTint);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			v.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			v.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(this.themeTint);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's playback state name and current index.
	 */
	private void savePlaylistState()
	{
		if (layoutManager == null)
		{
			return;
		}

		// get primary visible item position
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
		{
			listIndex = 0;
		}

		// save list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
		if (editor != null)
		{
			editor.putInt("listIndex", listIndex);
			if (this.playlist != null)
			{
				editor.putString("playerState", this.playlist.playbackState.name());
				editor.putInt("currentTrack", this.playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	// hands the loaded playlist to the audio service, keeping the track it is playing selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.validate();
			if (!servicePlaylist.isSameInstance(this.playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 ||
					!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes over the player's playback state so the UI shows the same state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		// The resume position is cleared after the swap so the service does not resume from an
		// offset meant for the old list.
		audioService.resumePosition = 0;
	}

	/**
	 * Builds the two managed dialogs. Closing the info dialog clears showingTrackInfo, and
	 * cancelling the progress dialog cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater
					.from(this)
					.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			}

			case PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Without a running task the cancel does nothing further.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(PROGRESS_DIALOG);
								}
							}
						});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fills the track info dialog, hiding each section's heading, line and text when its value is
	 * empty. For the progress dialog it starts the fetch that fits the stored item: stream
	 * metadata for a live stream, asset info for a bundled file, file info otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				if (this.showingTrackInfo && trackInfoView != null)
				{
					int visibility;
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						String title = trackTitle;
						if (title == null || title.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}

					// show artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						visibility = View.VISIBLE;
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(visibility);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(visibility);
						}
						if (artistView != null)
						{
							artistView.setText(trackArtist);
							artistView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(visibility);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(visibility);
						}
						if (artistView != null)
						{
							artistView.setVisibility(visibility);
						}
					}

					// show album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						visibility = View.VISIBLE;
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(visibility);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(visibility);
						}
						if (albumView != null)
						{
							albumView.setText(trackAlbum);
							albumView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(visibility);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(visibility);
						}
						if (albumView != null)
						{
							albumView.setVisibility(visibility);
						}
					}

					// show year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						visibility = View.VISIBLE;
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(visibility);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(visibility);
						}
						if (yearView != null)
						{
							yearView.setText(trackYear);
							yearView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(visibility);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(visibility);
						}
						if (yearView != null)
						{
							yearView.setVisibility(visibility);
						}
					}

					// show shoutcast status and info
					View streamInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View streamInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView streamInfoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						visibility = View.VISIBLE;
						if (streamInfoHeadingView != null)
						{
							streamInfoHeadingView.setVisibility(visibility);
						}
						if (streamInfoLineView != null)
						{
							streamInfoLineView.setVisibility(visibility);
						}
						if (streamInfoView != null)
						{
							streamInfoView.setText(trackShoutcast);
							streamInfoView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (streamInfoHeadingView != null)
						{
							streamInfoHeadingView.setVisibility(visibility);
						}
						if (streamInfoLineView != null)
						{
							streamInfoLineView.setVisibility(visibility);
						}
						if (streamInfoView != null)
						{
							streamInfoView.setVisibility(visibility);
						}
					}

					// show description and restore its scroll position
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						visibility = View.VISIBLE;
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(visibility);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(visibility);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackDescription);
							descriptionView.setVisibility(visibility);

							// The scroll is posted so it runs after the dialog has been laid out
							// and the content height is known.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								scroll.post(
									new Runnable()
										{
											@Override
											public void run()
											{
												scroll.scrollTo(0, trackInfoScrollY);
											}
										});
							}
							return;
						}
					}
					else
					{
						visibility = View.GONE;
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(visibility);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(visibility);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(visibility);
						}
					}
				}
				break;
			}
			case PROGRESS_DIALOG:
			{
				final AudioItem file = pendingTrackItem;
				if (file != null)
				{
					// A live stream whose URI failed before is not fetched again; it is shown with
					// empty stream info.
					if (file.type.isLiveStream())
					{
						if (isNewHtml(file.uri))
						{
							pendingTrackItem = file;
							MetadataFetchTask streamTask = new MetadataFetchTask(new AudioResponseHandler(file));
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { file.uri });
							return;
						}
						showTrackInfo(file, ShoutcastInfo.empty());
						return;
					}

					pendingTrackItem = file;
					AudioResponseHandler responseHandler = new AudioResponseHandler(file);
					if (file.isAsset())
					{
						// get local asset track info
						AssetInfoTask assetTask = new AssetInfoTask(responseHandler);
						trackInfoTask = assetTask;
						try
						{
							String fileName = file.uri;
							String folder = (playlist != null ? playlist.folder : AUDIO_PLAYLIST);
							// Example: folder "F" and URI "a.mp3" give "F/a.mp3"; an empty or null
							// folder leaves "a.mp3".
							String path = (folder != null && !"".equals(folder) ?
								folder + "/" + fileName : fileName);
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(
									new Runnable()
										{
											@Override
											public void run()
											{
												Audio529780.this.showTrackInfo(file, ShoutcastInfo.empty());
											}
										});
							}
							return;
						}
					}

					FileInfoTask urlTask = new FileInfoTask(responseHandler);
					trackInfoTask = urlTask;
					urlTask.execute(new String[] { file.uri });
					return;
				}

				// With no pending item the progress dialog is removed on the next loop pass, after
				// the framework has finished showing it.
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								Audio529780.this.removeDialog(PROGRESS_DIALOG);
							}
						});
				}
				break;
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
	 * fills the fields, resets the scroll and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem file, final ShoutcastInfo r)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(PROGRESS_DIALOG);
							setTrackInfo(file, r);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
							isNewHtml(file.uri);
						}
					});
		}
	}

	/**
	 * Stream info puts the song under the station name. Example: title "Station" and song "Song"
	 * give "Station", two line separators, then "Song". A non-zero streamStatus reads online; the
	 * listener counts and bitrate follow one per line. Artist, year and album are cleared, and the
	 * description comes from the item.
	 */
	private void setTrackInfo(AudioItem file, ShoutcastInfo r)
	{
		// The check is by identity against ShoutcastInfo.empty(). Anything else is treated as stream
		// metadata.
		if (r != null && r != ShoutcastInfo.empty())
		{
			// found shoutcast title info
			String newLine = System.getProperty("line.separator");

			// show the station broadcast as part of the title
			if (r.getSongTitle().length() > 0)
			{
				trackTitle = file.title + newLine + newLine + r.getSongTitle();
			}
			else // no description
			{
				trackTitle = file.title;
			}

			// get shoutcast status (ONLINE or OFFLINE)
			String status = getString((r.streamStatus != 0 ?
				R.string.metadata_status_online :
				R.string.metadata_status_offline));

			// display current listeners, peak listeners, max listeners, bitrate
			StringBuilder details = new StringBuilder();
			details.append(status)
					.append(newLine)
					.append(getString(R.string.metadata_current_listeners,
						r.currentListeners, r.uniqueListeners))
					.append(newLine)
					.append(getString(R.string.metadata_peak_listeners,
						r.peakListeners))
					.append(newLine)
					.append(getString(R.string.metadata_max_listeners,
						r.maxListeners))
					.append(newLine)
					.append(getString(R.string.metadata_bitrate,
						r.bitrate));
			trackShoutcast = details.toString();
		}
		else
		{
			// no shoutcast info available
			trackTitle = file.title;
			trackShoutcast = "";
		}
		trackArtist = "";
		trackYear = "";
		trackAlbum = "";
		trackDescription = file.description;
	}

	/**
	 * Receives results from all three fetch tasks for one track; each result path ends in
	 * showTrackInfo with the item it was created for.
	 */
	private class AudioResponseHandler implements MetadataFetchTask.Listener, TrackInfoCallback
	{
		private final AudioItem trackItem;

		protected AudioResponseHandler(AudioItem trackItem)
		{
			this.trackItem = trackItem;
		}

		@Override
		public void onResult(ShoutcastInfo r)
		{
			Audio529780.this.showTrackInfo(trackItem, r);
		}

		@Override
		public void onError(String uri, int code)
		{
			// A stream whose page answered with an error or held no status is not asked again.
			if (code == -1 || code == -3)
			{
				lastBadHtml = uri;
			}
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			Audio529780.this.showTrackInfo(trackItem, ShoutcastInfo.empty());
		}
	}

	/**
	 * Ignores every player broadcast unless the service holds this playlist. A state change
	 * updates the buttons, blinker and progress, then redraws the list; position, now-playing and
	 * error broadcasts update the seek bar or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only update the controls when the player is playing this playlist
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action))
			{
				String stateExtra = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
				intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant.
				AudioService.PlaybackState stateCode = AudioService.PlaybackState.valueOf(stateExtra);

				if (stateCode == AudioService.PlaybackState.Preparing)
				{
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				}
				else if (stateCode == AudioService.PlaybackState.Playing)
				{
					Audio529780.this.updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
				}
				else if (stateCode == AudioService.PlaybackState.Paused)
				{
					updatePlayPauseButtons(false);
					startTitleBlink();
				}
				else if (stateCode == AudioService.PlaybackState.Stopped)
				{
					// Stop resets the progress and time before clearing the title, so the controls
					// show an idle player.
					Audio529780.this.resetProgressDisplay();

					updatePlayPauseButtons(false);
					stopTitleBlink();
					// clear the status text unless it already says there is no track
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
				}

				// refresh the list so the currently playing track is shown
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A broadcast without a position moves the bar to 0.
					int seekPosition = intent.getIntExtra(
						"com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no_track placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// keep the title cleared while the player is stopped
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist receives the stored modes, is
	 * synced with the service and shown; only the loaded case saves it back here. A missing saved
	 * playlist triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			String action = intent.getAction();
			if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, against the old one; a service without
				// any playlist counts as current.
				boolean isCurrentPlaylist = (audioService != null ?
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)) :
					false);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist receivedPlaylist =
					Audio529780_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null)
				{
					playlist = receivedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateRecyclerAdapter();
					updateModeIndicators();
					// Saving stores the playlist with the modes just applied.
					savePlaylist();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = (audioService != null ?
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)) :
					false);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// playlist has been expanded
				Playlist receivedPlaylist =
					Audio529780_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null)
				{
					// set the user repeat and shuffle settings on the playlist
					playlist = receivedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					updateRecyclerAdapter();
					updateModeIndicators();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner stops even when no playlist came back.
				hideRefreshItem();
			}
			else if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Coming back from stopped, an expandable playlist is refreshed from the manager's last
	 * status: EXPANDED expands again, SAVED loads with the 86,400,000 ms age limit; other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			// get playlist status
			PlaylistStatus playlistStatus =
				Audio529780_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				// load existing playlist, or expand resources if none found
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager before starting the SAVE action for
	 * PLAYLIST_FILENAME; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		// Start the PlaylistManager service to save the playlist
		Intent saveIntent = new Intent(
			"com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.action.SAVE",
			null, this, Audio529780_PlaylistManager.class);
		saveIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		Audio529780_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int rgbSwatch, int newToolbarTheme)
	{
		// -1 means no swatch, in which case the background is left unchanged; the controls are
		// retinted either way.
		if (rgbSwatch != -1)
		{
			this.toolbarColor = rgbSwatch;
			LinearLayout musicControls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTheme(newToolbarTheme);
	}

	@Override
	protected void setContentView()
	{
		// The base activity calls this to set the layout, which holds the recycler, controls stub
		// and ad container found in onCreate.
		setContentView(R.layout.audio_main);
	}
}
