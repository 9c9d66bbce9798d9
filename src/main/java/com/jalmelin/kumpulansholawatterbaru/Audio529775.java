/*
 * Drives an audio playlist screen: it builds a playlist from resource arrays, or has
 * Audio529775_PlaylistManager load or expand one, and shows it in a RecyclerView. Play, pause,
 * seek and track changes go to a bound AudioService as start intents. The service and the playlist
 * manager answer through local broadcasts, and the receivers update the seek bar, time labels,
 * title and list. Shuffle and repeat modes are kept in shared preferences and copied into both the
 * local playlist and the service's playlist. Context-menu actions set a track as a system sound
 * after write-settings and storage permission checks, share a label, show a track info dialog
 * filled by background tasks, and issue cache commands.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * Activity that is its own click listener for the control buttons, and the item-click and
 * context-menu listener for PlaylistAdapter, so the adapter reports rows back by their position.
 */
public class Audio529775 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on these same values, so changing one means changing both switches.
	 */
	private static final int DIALOG_ASYNC_PROGRESS = 3;
	private static final int DIALOG_ASSET_TEXT_FILE = 2;

	/**
	 * Sent as the player-type extra on play and start intents, and used as the default when a
	 * STATE_CHANGED broadcast carries no player type.
	 */
	private static final int PLAYER_LOCAL     = 0;

	/**
	 * Usage codes serve three roles: permission request codes, values held in pendingRequestCode,
	 * and context-menu group numbers 1 to 3. handleSoundPermission and onRequestPermissionsResult
	 * map each one to a RingtoneManager sound type.
	 */
	private static final int RINGTONE_USAGE   = 1;
	private static final int NOTIFICATION_USAGE   = 2;
	private static final int ALARM_USAGE   = 3;
	/**
	 * Activity-result code for the system write-settings screen; onActivityResult matches it to
	 * resume a pending sound action. It is distinct from the usage codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * -1 means not yet chosen; onCreate replaces it with AppInfo.getDefaultStationId, and share
	 * actions pass it to AppInfo.getAppName for their fallback label.
	 */
	int appStyle = -1;

	/**
	 * The showingTrackInfo flag and the trackInfo fields hold what the track info dialog shows.
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation so an open dialog comes back with the same content.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view. It is captured when state is saved, reset to 0
	 * for each new dialog, and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown and read by
	 * onPrepareDialog to start the fetch. Success, error, cancel and onDestroy all clear it.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Running info fetch task; cancelling the progress dialog or destroying the activity cancels
	 * it and nulls the field.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile, so a value written on one thread is seen on another. isNewBadHtml compares against
	 * it, and the value survives recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Which sound action and which row wait for a permission answer; -1 in both means nothing is
	 * pending. Every outcome path (grant, refusal, cancel, dialog dismissal) resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text put in the track title label, stored even when the view is missing. It is saved
	 * across recreation, and refreshPlaybackUi and the receivers compare it with the no_track
	 * string to decide whether to replace the title.
	 */
	private String statusText;
	/**
	 * True when the track arrays need the playlist manager to build the list. It decides between
	 * loading and building in onCreate, and whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	/**
	 * autoPlayPending is set only on a fresh launch that did not come from a notification, and
	 * autoPlayTrack comes from the AutoPlayTrack intent extra. Both are consumed once a playlist
	 * and a bound service exist, in onServiceConnected or refreshPlaylistView, so auto-play
	 * happens at most once per launch.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded to show the spinner; it is null before the
	 * menu exists or when the refresh item has been removed.
	 */
	private MenuItem refreshItem;
	/**
	 * progressPending records a spin request made before the menu existed, so onCreateOptionsMenu
	 * can start it late. refreshPending decides whether the refresh item is kept in the menu at
	 * all.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	/**
	 * A single Toast is reused so that a new message replaces the visible one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * applyTheme overwrites both colours. activeColor tints the controls and any shuffle or repeat
	 * icon that is on; inactiveColor tints those icons when off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBinding is set before bindService and serviceBound once connected. onStart binds only
	 * when both are false, and onStop clears both after unbinding so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates both adding its context-menu entry and acting on the selection, so an entry
	 * that is not offered is also refused if its group id arrives.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;

	/**
	 * Static, so all instances share one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Playlist shown in the list. onServiceConnected and the playlist receiver may replace it with
	 * another instance, for example the service's own, so the screen and the service then share
	 * current index and state.
	 */
	private Playlist playlist;
	/**
	 * Bound player, taken from the binder in onServiceConnected. It is null before that and after
	 * onDestroy, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * audioCacheService, cacheBound and cacheSync are written by cacheConnection. hasCachedFile
	 * and the cache context-menu actions fall back to service intents when audioCacheService is
	 * null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceHandle cacheSync;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask syncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Current phase of the time-label blink; the blinker runnable flips it on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
	 * and onPrepareDialog post through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read from the default display during onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Runs the chosen sound action for a row once WRITE_EXTERNAL_STORAGE is granted, or starts
	 * asking for it. The request and row are stored first, so whichever callback answers later
	 * (permission result, dialog button, cancel) knows what to resume or drop.
	 */
	private void handleSoundPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission)
			== PackageManager.PERMISSION_GRANTED) {
			// Maps the usage code to a RingtoneManager type; an unknown code does nothing but
			// still clears the pending fields below.
			switch (requestCode) {
				case RINGTONE_USAGE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_USAGE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_USAGE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;

		} else {
			// When no rationale is due, the system prompt appears at once with the usage code as
			// request code, and onRequestPermissionsResult maps that code back to a sound type.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			} else {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pendingRequestCode rather than the method
									// argument; both hold the same value unless another request
									// replaced it while the dialog was open.
									ActivityCompat.requestPermissions(Audio529775.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								// Cancel, or any button other than OK, drops the pending action.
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
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog without a button, by back press or an outside
							// touch, counts as declining.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
		}
	}

	/****************************** MAIN LOGIC ROUTINES ***************************/

	private void loadPlaylistIfStale(long maxAge) {
		// Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
		// milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
		// in PlaylistManagerReceiver, and NOT_LOADED leads on to expandPlaylistService.
		Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.action.LOAD", null,
			this, Audio529775_PlaylistManager.class);
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529775_playlist.json");
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds a share label "title (artist, album, year)" from the non-empty parts only. For
	 * example title "A", empty artist, album "B", year "2001" gives "A (B, 2001)"; a remote item
	 * with uri u gives "A (B, 2001) u". A null item formats an empty label.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Parentheses appear only when at least one of artist, album or year is present;
				// otherwise the title alone is the label.
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel = title + " (";

					// The parts are joined with ", " in a fixed order, artist then album then
					// year, and a missing part is skipped without leaving an empty separator.
					if (hasArtist) {
						trackLabel += artist;

						if (hasAlbum) {
							trackLabel += ", " + album;
						}

						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasAlbum) {
						trackLabel += album;

						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasYear) {
						trackLabel += year;
					}

					trackLabel += ")";
				} else {
					trackLabel = title;
				}

				// Remote items get their uri appended after a single space so the shared text
				// points at the source.
				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			} else {
				// With no title the uri becomes the whole label; with neither, the label stays
				// empty before formatting.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}

		// Wrapped in the listening_to string even when the label is empty.
		trackLabel = getString(R.string.listening_to, trackLabel);

		return trackLabel;
	}

	/**
	 * Used on API 23 and later when the app cannot yet write system settings. It stores the
	 * pending action and offers to open the system write-settings screen for this package. The
	 * answer returns in onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which continues into
	 * handleSoundPermission.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);

	}

	/**
	 * One click listener serves both OK and Cancel and tells them apart by the button argument;
	 * the cancel listener covers dismissal without any button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);

		builder.create().show();
	}

	/**
	 * Null or empty messages are ignored. The single Toast is created on first use with empty text
	 * and then only has its text replaced before each show.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Color.WHITE is treated as a request to use the toolbar theme's primary text colour rather
	 * than literal white. If no toolbar theme resolves, activeColor keeps its previous value.
	 * inactiveColor starts equal to activeColor and becomes the theme's secondary text colour when
	 * a theme exists.
	 */
	private void applyTheme(int color) {
		if (color == Color.WHITE) {
			int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (id != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, id));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, id), activeColor);
		}

		// Each view is looked up and tinted only if present, so a layout without some controls is
		// handled. The shuffle and repeat icons start with the inactive tint; updateShuffleIcon
		// and updateRepeatIcon switch them to the active tint when their mode is on.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * True only when the service is bound, a playlist is loaded and the service holds the same
	 * playlist by isSamePlaylist. Receivers, prev and next routing, seeking and the play/pause
	 * buttons all depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = (audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()));

		return playing;
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, unlike getPreferences in
	 * savePlaybackState, which is private to this activity class.
	 */
	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the REPEAT_MODE key with OFF as default. Enum valueOf either returns a constant or
	 * throws IllegalArgumentException, so the fallback chain below is reached only when
	 * getActivityPrefs yields null; it then tries the playlist, the service, and finally OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(s);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same pattern as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; the
	 * playlist, the service and SEQUENTIAL are the fallbacks when no preferences are available.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps the current drawable and gives it the active tint; SEQUENTIAL and any other
	 * mode reset the shuffle drawable and give it the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
	 * playlist, then updates the icon, stores the mode and shows the toast. The order matters: the
	 * local shuffle must happen before the service list is compared with it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service's list already has the same order as the freshly shuffled local
				// list, it is not shuffled again, so the two stay in step; with no local playlist
				// the service list is always shuffled.
				boolean servicePlaylistMatches = (playlist != null
					? servicePlaylist.hasSameOrder(playlist)
					: false);

				if (!servicePlaylistMatches) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next loadShuffleMode, for example a second
				// tap on the shuffle icon, already reads the new value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK switches
	 * to the repeat-one drawable; ALL_TRACKS uses the plain icon with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The following SRC_IN filter replaces this one, so the repeat-all icon ends
					// up tinted activeColor.
					iv.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local playlist, then to the icon and
	 * preferences, so the running player changes behaviour even when no playlist is loaded.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Stores the first fully visible row and, when a playlist exists, its playback state and
	 * current index in this activity's private preferences. refreshPlaylistView scrolls back to
	 * listIndex. Nothing is saved before layoutManager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example while the list is empty, is stored as row 0 so the later
			// scrollToPosition gets a valid index.
			if (listIndex == RecyclerView.NO_POSITION) {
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
	}

	/**
	 * True below API 23, where apps may write settings without the special grant; from API 23 the
	 * answer comes from Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= 23) {
			result = (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
		}

		return result;
	}

	/**
	 * Treats the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing manager also counts as having a phone. The ringtone option and action depend on this
	 * result.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}

		return hasPhone;
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise the cache service
	 * maps the name to a path and the file's existence decides.
	 */
	private boolean hasCachedFile(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
			&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, that the device has a phone. Only then does
	 * it hand the item, its folder and the sound type to SetRingtoneService; each failed check
	 * shows its own toast and stops.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					// Live streams have no file to copy, so they are refused with a message naming
					// the requested sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type is refused on devices without a phone; notification
					// and alarm sounds still proceed.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws; the callers shown
	 * only pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/***
	 * Starts the playlist manager service to expand the playlist.
	 */
	private void expandPlaylistService() {
		// The intent targets the manager through the application context; the playlist draft built
		// below is placed on the manager statically, while the intent carries only resource ids,
		// the file name and the save flag.
		Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio529775_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Folder and id match those onCreate gives the resource-built list, and the stored shuffle
		// and repeat modes go into the draft so the expanded list starts with the user's settings.
		expander.folder = "Audio529775/playlist_970224_810505_529775";
		expander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();

		expander.id = getClass().getName();

		Audio529775_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager gets the resource ids of the four track arrays rather than their contents.
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529775_track_files);
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529775_track_titles);
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529775_track_descriptions);
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529775_track_types);

		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529775_playlist.json");
		// Requests a save after expanding, so the next launch can load the JSON file instead of
		// expanding again.
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives and
		// calls stopRefreshSpin.
		startRefreshSpin();
	}

	/**
	 * When the menu is not built yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu calls this method again.
	 */
	private void startRefreshSpin() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the action view when the item exists and always clears the pending flag, so a
	 * late-built menu will not start a stale spin.
	 */
	private void stopRefreshSpin() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the saved scroll row and, if the service is bound, performs any pending auto-play.
	 * Returns early while the recycler is not yet set up.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio529775);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll position comes from the listIndex saved by savePlaybackState, with row 0 when
		// nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a bound service nothing is played here; onServiceConnected runs the same
		// auto-play check once the connection arrives.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays when the service is stopped, or when it is paused on a different playlist.
				// A service paused on this playlist stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// An explicit track is consumed whether or not it played, and the fall-through
				// below clears autoPlayPending as well.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing is pending, so the flag reset is skipped.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Copies the service's current track and state into the newly loaded playlist
	 * and hands the playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless the service is bound and a new playlist was given. When the service
		// holds no playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.validate();
				// A different instance of the same playlist means the service's current track must
				// be located again in the new list; a different playlist altogether leaves the
				// service untouched.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					//  Set the current track based on the service playlist.
					int trackNum = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 3 but its item at 3 is not the current item.
					// The current item is then searched in the new list by item, then by uri, and
					// stays -1 when nothing is playing.
					if (trackNum == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNum), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackNum = newPlaylist.indexOf(currentItem);
							if (trackNum == -1) {
								trackNum = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackNum = -1;
						}
					}
					// An index not found in the new list leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackNum)) {
						newPlaylist.setCurrentIndex(trackNum);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			// Resume position is reset so the next play starts from the beginning.
			audioService.resumePosition = 0;
		}
	}

	/***
	 * Refreshes ads and, for an expandable playlist, reloads or re-expands
	 * the playlist depending on its saved status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			// EXPANDED re-runs the expansion, SAVED reloads the file only if it is older than
			// maxAge, and other statuses do nothing.
			PlaylistStatus status = Audio529775_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistService();
			} else if (status == PlaylistStatus.SAVED) {
				// 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
				final long maxAge = 24 * 60 * 60 * 1000L;       // One day

				loadPlaylistIfStale(maxAge);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause so that the list position survives both recreation and a later
		// return to the screen.
		savePlaybackState();
		retaining = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and an action is pending,
		// the flow continues with the storage permission step; otherwise the pending action is
		// dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the usage codes from handleSoundPermission, and each acts only
		// if the first grant result is PERMISSION_GRANTED. Any other code goes to the superclass.
		switch (requestCode) {
			case RINGTONE_USAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_USAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_USAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, including results for codes this activity did not issue.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources res = getResources();
		// Parent class names come from the activity_000_classes string array.
		final String[] classNames = res.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio529775_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// Shows the track info dialog without shoutcast data.
	protected class DefaultTrackInfoHandler implements Runnable {
		Audio529775 activity;
		AudioItem item;

		public DefaultTrackInfoHandler(Audio529775 audio529775, AudioItem item) {
			activity = audio529775;
			this.item = item;
		}

		@Override
		public void run() {
			// Posted when the asset file cannot be opened; shows the dialog with the item's own
			// title and description and empty stream metadata.
			showTrackInfo(item, ShoutcastInfo.empty());
		}
	}

	/*
	 * This handler is called when we fail getting the track info for
	 * some reason and we have no pending item to use instead.
	 */
	protected class TrackInfoErrorHandler implements Runnable {
		Audio529775 activity;

		public TrackInfoErrorHandler(Audio529775 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Clears the fetch state first so a new request can start. runOnUiThread runs the
			// block at once when already on the main thread, as it is when posted through the
			// handler.
			infoTask = null;
			pendingItem = null;

			Runnable r = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ASYNC_PROGRESS);
					Toast.makeText(Audio529775.this, R.string.audio_error_getting_track_info_from_file, Toast.LENGTH_LONG).show();
				}
			};
			runOnUiThread(r);
		}
	}

	/**
	 * Static nested class, so it keeps its activity in a field. It is the callback for
	 * AssetInfoTask and FileInfoTask; the TrackInfo argument is not read, and the dialog shows the
	 * pending item's title and description with empty stream metadata.
	 */
	private static class TrackInfoReadyHandler implements TrackInfoCallback {
		Audio529775 activity;
		AudioItem pendingItem;

		public TrackInfoReadyHandler(Audio529775 activity, AudioItem pendingItem) {
			this.activity = activity;
			this.pendingItem = pendingItem;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			if (pendingItem != null) {
				activity.showTrackInfo(pendingItem, ShoutcastInfo.empty());
			}
		}
	}

	/**
	 * Listener for MetadataFetchTask on live streams: a result shows the dialog with the fetched
	 * stream data, and an error clears the fetch state, removes the progress dialog and shows a
	 * toast on the main thread.
	 */
	private class TrackLoadListener implements MetadataFetchTask.Listener {
		Audio529775 activity;
		AudioItem item;

		public TrackLoadListener(Audio529775 audio529775, AudioItem item) {
			activity = audio529775;
			this.item = item;
		}

		public void onTrackInfoFetchStart() {

		}

		@Override
		public void onResult(ShoutcastInfo info) {
			activity.showTrackInfo(item, info);
		}

		@Override
		public void onError(String uri, int code) {
			activity.infoTask = null;
			activity.pendingItem = null;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ASYNC_PROGRESS);
					Toast.makeText(activity, R.string.audio_error_getting_track_info_from_site, Toast.LENGTH_LONG).show();
				}
			};
			runOnUiThread(r);
		}
	}

	/**
	 * Clears the fetch state at once, then posts the UI work to the handler so callbacks arriving
	 * from background tasks reach views on the main thread. The posted block removes the progress
	 * dialog, fills the trackInfo fields and shows the info dialog, which onPrepareDialog fills
	 * from those fields.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_ASYNC_PROGRESS);
				String shoutcast = "";

				// Compared by reference with the value of ShoutcastInfo.empty(); only another
				// instance gets the stream section.
				if (info != null && info != ShoutcastInfo.empty()) {
					String lineEnd = System.getProperty("line.separator");

					// The current song title goes after a blank line: title "Radio X" and song
					// "Song" give "Radio X", two line separators, then "Song".
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					// A nonzero streamStatus reads as online, zero as offline; listener counts and
					// bitrate follow, one per line.
					shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online
						: R.string.metadata_status_offline) + lineEnd;

					shoutcast += getString(R.string.metadata_current_listeners,
						info.currentListeners, info.uniqueListeners) + lineEnd
						+ getString(R.string.metadata_peak_listeners, info.peakListeners)
						+ lineEnd +
						getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd
						+ getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = item.title;
				}

				trackInfoShoutcast = shoutcast;
				// Artist, album and year are blanked so onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// A new dialog starts scrolled to the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_ASSET_TEXT_FILE);

				isNewBadHtml(item.uri);
			}
		});
	}

	/**
	 * True when the string is non-null and differs from lastBadHtml; while lastBadHtml is null,
	 * any non-null string counts as new. onPrepareDialog uses it to choose between fetching live
	 * metadata and showing empty metadata.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = (html != null && !html.equals(lastBadHtml));

		return result;
	}

	/****************************** EVENT HANDLERS ********************************/

	/**
	 * Dispatch notifyItemClick call from adapter.
	 *
	 * @param position The number of the items that was clicked.
	 */
	@Override
	public void onItemClick(int position) {
		// RecyclerView.NO_POSITION (-1) and other negative positions are ignored.
		if (position < 0) {
			return;                // Check for invalid list position.
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Dispatch onCreateContextMenu call from adapter.
	 *
	 * @param menu     The context menu that is being built.
	 * @param position The number of the items that we are showing the context menu for.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id encodes the row position;
		// onContextItemSelected reads both back. Groups are 6 for info, 1 to 3 for the sound types
		// and 4 for share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, matching the check in setTrackAsSound.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Assign the onClick for the buttons
	 *
	 * @param view The button that was clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		// Play hands this playlist to the service and starts at its current index, or 0 without a
		// playlist. Nothing happens until the service is bound.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				int startTrack = 0;

				if (playlist != null) {
					startTrack = playlist.getCurrentIndex();
				}

				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", startTrack);
				intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", PLAYER_LOCAL);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Prev and next move the service only when it is playing this playlist; otherwise only
			// the local current index moves and the list redraws, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
					audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				// Assumes the recycler exists, which onCreate guarantees by the time buttons are
				// wired.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the playlist's
			// field.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
			// each new state.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * This method is called when one of the context menu items is
	 * tapped, and we determine which one was tapped so that
	 * we can act on it.
	 *
	 * @param item The context menu item that was selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		// The item id is the row position set in onCreateTrackMenu; -1 marks an item not built by
		// that method and goes straight to the superclass.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = true;
		int group = item.getGroupId();

		switch (group) {
			case 1:
				if (ringtoneAllowed) {
					// Two permission stages: write-settings first via requestSettingsPermission,
					// then storage via handleSoundPermission; both carry the row through the
					// pending fields.
					if (canWriteSettings()) {
						handleSoundPermission(RINGTONE_USAGE, index);
					} else {
						requestSettingsPermission(RINGTONE_USAGE, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleSoundPermission(NOTIFICATION_USAGE, index);
					} else {
						requestSettingsPermission(NOTIFICATION_USAGE, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleSoundPermission(ALARM_USAGE, index);
					} else {
						requestSettingsPermission(ALARM_USAGE, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					// resId holds the error message for the toast when no intent could be built.
					int resId = -1;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String trackLabel = buildTrackLabel(audioItem);

							if (trackLabel.length() == 0) {
								String name = AppInfo.getAppName(this, appStyle);
								trackLabel = getString(R.string.listening_to, name);
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
						} else {
							resId = R.string.error_could_not_get_selected_item;
						}
					} else {
						resId = R.string.error_no_playlist;
					}

					if (intent != null) {
						startActivity(intent);
					} else { // An error occurred.
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						item2.type.isLiveStream();

						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to choose and start the fetch.
						pendingItem = item2;

						showDialog(DIALOG_ASYNC_PROGRESS);
					}
				}
				break;
			// Download then play: builds a PendingIntent that starts playback of this row and
			// passes it to the cache service, which gets autoplay enabled. Only downloadable,
			// non-live items qualify.
			case 11:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null) {
						if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							// Fresh request codes from NotificationIdGenerator make each
							// PendingIntent distinct, since PendingIntents with the same request
							// code and an equal intent would be matched to an existing one.
							int requestCode = NotificationIdGenerator.next();
							int startTrack = index;
							int playerType = 0;
							Playlist playlistCopy = playlist;
							String title = downloadItem.title;

							Intent playIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY", null,
								this, AudioService.class);
							playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", startTrack);
							playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", playerType);

							if (playlistCopy != null) {
								playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID",
									playlistCopy.id);
							}
							playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX",
								Audio529775_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
							}

							// A nested PendingIntent that loads the JSON playlist travels with the
							// play intent inside the PLAYLIST_LOAD_INTENT extra.
							Intent loadIntent = Audio529775_PlaylistManager.createLoadIntent(this, "Audio529775_playlist.json");
							int loadRequestCode = NotificationIdGenerator.next();
							PendingIntent plIntent = PendingIntent
								.getService(this, loadRequestCode, loadIntent, 0);

							playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT", plIntent);

							PendingIntent pi = PendingIntent
								.getService(this, requestCode, playIntent, 0);
							if (pi != null) {
								// A bound cache service is called directly; otherwise the same
								// request is sent as a DOWNLOAD intent with the autoplay extras.
								if (audioCacheService != null) {
									audioCacheService.startDownload(downloadItem.uri, false, true, pi);
								} else {
									Intent serviceIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", downloadItem.uri);
									serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", pi);
									startService(serviceIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Queues a download without autoplay, under the same downloadable and non-live rule.
			case 12:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null) {
						if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(downloadItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", downloadItem.uri);
								serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent fallback here.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null) {
						audioCacheService.cancelDownload(downloadItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause acts only when the row is the current track of the playlist the service is
			// playing; auto-resume is turned off first.
			case 16:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						Intent playIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

						startService(playIntent);
					}
				}
				break;
			// Stop follows the same rule as pause.
			case 17:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						Intent playIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

						startService(playIntent);
					}
				}
				break;
			// For the current track, playback rewinds to 0 and the cached progress is reset; for
			// any other row only the cached progress for its uri is reset, and only if the cache
			// service is bound. The list redraws when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					boolean update = false;
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getItemUri(index), 0);
						}
						update = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getItemUri(index), 0);
						update = true;
					}

					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly when the cache service is bound, otherwise through
			// a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(downloadItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", downloadItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			return super.onContextItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated before buttons are looked up, the recycler
		// is set up before any refreshPlaylistView, and saved state is restored before the
		// playlist path is chosen, because maxAge depends on it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio529775_activity_title);

		ViewStub ctrlBarStub = (ViewStub) findViewById(R.id.music_controls);
		if (ctrlBarStub != null) {
			ctrlBarStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls layout keep its own id instead of taking the
			// stub's.
			ctrlBarStub.setInflatedId(ViewStub.NO_ID);
			if (ctrlBarStub.inflate() == null) {
				ctrlBarStub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler, since it is used without a null check here and
		// later.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appStyle == -1) {
			appStyle = AppInfo.getDefaultStationId(this);
		}

		// Restores the dialog state and the title text; the track title label is set at once so
		// the screen does not flash no_track.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh start not opened from a notification, so rotation or returning
		// from a notification does not restart playback.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, a path is chosen; when it is busy, the activity waits for its
		// broadcast.
		if (!Audio529775_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio529775_track_types,
				R.array.Audio529775_track_files);

			if (playlistExpandable) {
				// maxAge is 0 instead of one day when a track info dialog or a pending fetch is
				// being restored.
				final long maxAge = (!showingTrackInfo && !(pendingItem != null))
					? (24 * 60 * 60 * 1000L)    // One day
					: 0;

				refreshPending = true;

				loadPlaylistIfStale(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.folder = "Audio529775/playlist_970224_810505_529775";

				expander = expander.fromResources(this, R.array.Audio529775_track_files,
					R.array.Audio529775_track_titles,
					R.array.Audio529775_track_descriptions,
					R.array.Audio529775_track_types);

				expander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();

				expander.id = getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes expandability here; a restored instance keeps the
			// saved value. The spinner resumes if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio529775_track_types,
					R.array.Audio529775_track_files);

				refreshPending = playlistExpandable;
			}

			if (Audio529775_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Color.WHITE makes applyTheme use the toolbar theme's text colour.
		applyTheme(Color.WHITE);
	}

	/**
	 * Creates the track info dialog and the progress dialog shown
	 * while the track info is being fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
		// can reach it; OK and cancel clear showingTrackInfo so a closed dialog is not restored.
		switch (id) {
			case DIALOG_ASSET_TEXT_FILE:
				LayoutInflater factory = LayoutInflater.from(this);

				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				return builder.create();
			case DIALOG_ASYNC_PROGRESS:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task and clears the fetch
				// state; with no task set, nothing is done.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ASYNC_PROGRESS);
						}
					}
				});
				return pd;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fills in the track info dialog, or starts fetching the track info
	 * when the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section's heading, divider line and text are shown together when its field is
		// non-empty, and all three are hidden otherwise.
		if (id == DIALOG_ASSET_TEXT_FILE) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View v;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// A missing or empty title shows the track_has_no_title string.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title);
					tv.setText(title);
				}

				v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								public void run() {
									// Posted so the scroll happens after the view is laid out;
									// scrolling before layout would have no effect.
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_ASYNC_PROGRESS) {
			// Chooses the fetch for the pending item: live streams fetch stream metadata, or show
			// empty metadata when isNewBadHtml is false; assets are opened from the playlist
			// folder; anything else goes to FileInfoTask by uri.
			AudioItem pending = pendingItem;
			if (pending != null) {
				boolean isLive = pending.type.isLiveStream();

				if (isLive) {
					if (isNewBadHtml(pending.uri)) {
						pendingItem = pending;

						TrackLoadListener listener = new TrackLoadListener(this, pending);

						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(pending.uri);
					} else {
						showTrackInfo(pending, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = pending;

					TrackInfoReadyHandler readyHandler = new TrackInfoReadyHandler(this, pending);

					if (pending.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(readyHandler);
						infoTask = task;
						try {
							String uri = pending.uri;

							// Asset paths are prefixed with the folder: folder "F" and uri "a.mp3"
							// give "F/a.mp3"; an empty folder leaves the uri unchanged.
							String folderName = (playlist != null) ? playlist.folder
								: "Audio529775/playlist_970224_810505_529775";

							if (folderName != null && !"".equals(folderName)) {
								uri = folderName + "/" + uri;
							}

							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new DefaultTrackInfoHandler(this, pending));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(readyHandler);
						infoTask = task;
						task.execute(pending.uri);
					}

				}
			} else if (handler != null) {
				// No pending item, for example after recreation lost it, ends in the error toast.
				handler.post(new TrackInfoErrorHandler(this));
			}
		}
	}

	/**
	 * Sets up the playlist options menu for this activity.
	 *
	 * @param menu The Options menu to set up
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either forced onto the action bar with an icon or removed entirely.
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a manager-backed playlist may be refreshed; a spin
		// requested before the menu existed starts now.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				startRefreshSpin();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Prepare the Screen's options menu to be displayed.  This is
	 * called right before the menu is shown, every time it is shown.
	 *
	 * @param menu The options menu as last shown or first initialized by
	 *             onCreateOptionsMenu().
	 * @return You must return true for the menu to be displayed;
	 * if you return false it will not be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		SubMenu subMenu;
		MenuItem subMenuItem;

		// ------------------------------------------------
		//
		// Determine which Shuffle Mode is being used by the
		// current player, and mark the correct sub-menu item
		// as the one selected.

		Playlist.ShuffleMode shuffleMode;
		int subMenuItemId;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subMenuItemId = R.id.shuffle_mode_off;
				} else {
					subMenuItemId = R.id.shuffle_mode_on;
				}
				subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		// ------------------------------------------------
		//
		// Determine which Repeat Mode is being used by the
		// current player, and mark the correct sub-menu item
		// as the one selected.

		Playlist.RepeatMode repeatMode;

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				repeatMode = loadRepeatMode();
				subMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}
				subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Handles the options menu items of this activity.
	 *
	 * @param item The menu item that was selected.
	 * @return Return false to allow normal menu processing to
	 * proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		final int itemId = item.getItemId();

		switch (itemId) {
			// Go-to-current-track always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The repeat items need a loaded playlist to count as handled; the shuffle items are
			// applied but left unhandled, so the superclass also sees them.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Saves the scroll position before re-expanding, so the refreshed list returns to the
			// same row.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylistService();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			// Prefers the service's now-playing text when a track is loaded, skipping the no_track
			// placeholder, and appends the uri for remote items; otherwise it labels the
			// playlist's current item. An empty result falls back to the app name.
			case R.id.share: {
				String trackLabel = "";

				if (audioService != null && audioService.isTrackLoaded()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0
						&& !text.equals(getString(R.string.no_track))) {
						trackLabel = getString(R.string.listening_to, text);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackLabel.length() > 0) {
							trackLabel += " ";
						}
						trackLabel += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					trackLabel = buildTrackLabel(audioItem);
				}

				if (trackLabel.length() == 0) {
					String name = AppInfo.getAppName(this, appStyle);
					trackLabel = getString(R.string.listening_to, name);
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
				startActivity(intent);

				handled = true;
				break;
			}
		} // END OF SWITCH

		// Items not handled here go to the superclass, and its false is passed on.
		if (!handled) {
			// ---- Parent handles the rest
			//
			handled = super.onOptionsItemSelected(item);
			if (!handled) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Save all appropriate fields, so that activity can be re-loaded later.
	 * This is done when a configuration change occurs, such as the device
	 * being rotated from "portrait" to "landscape" orientation.
	 *
	 * @param outState Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is stored only when set, so onCreate reads null otherwise. The scroll offset
		// is read live from the dialog view; the keys match those read in onCreate.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks the activity as being retained across a configuration change.
	 *
	 * @return One Time Use Data Bundle
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds to the audio service, registers the broadcast receivers
	 * and refreshes the player controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Player type is reread from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService so a second onStart or playTrackAt before the
		// connection arrives does not bind twice; BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", PLAYER_LOCAL);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so they see only in-process
		// broadcasts, and each is registered once until onStop unregisters it and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes controls immediately; before the connection arrives this resets them to the
		// stopped look, and onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	/**
	 * Saves the playlist if needed, unbinds from the audio service
	 * and unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already loading, saving or expanding, so a save does not
		// race it.
		if (playlistExpandable
			&& !Audio529775_PlaylistManager.isSavingOrExpanding(this)
			&& !Audio529775_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylistState();
		}

		// Cancelling stops the loop early and skips onPostExecute's redraw.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// stop the time blinker; onServiceConnected starts it again when paused
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Unbinds when bound or a bind is pending. Both flags reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	private void savePlaylistState() {
		// Hands the current playlist to the manager statically and asks it to write the JSON file;
		// the PLAYLIST_SAVED broadcast causes no action here.
		Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.action.SAVE", null,
			this, Audio529775_PlaylistManager.class);
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529775_playlist.json");

		Audio529775_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so it cannot deliver into a destroyed activity.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		LinearLayout musicControls;

		// A white toolbar background is ignored; otherwise the controls bar takes the toolbar
		// colour. The foreground goes to applyTheme, where white again means use the theme's text
		// colour.
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;

			musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(foregroundColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void setCurrentTimeText(String text) {
		// Views are looked up once and cached; onStop clears some of these caches.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist index, then takes the row's item from the adapter. Playback starts only
	 * when the item and the service both exist: the service gets this playlist and a play intent
	 * with the index. The recycler must already exist.
	 */
	private void playTrackAt(int newTrack) {
		if (playlist != null) {
			playlist.setCurrentIndex(newTrack);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(newTrack);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			audioIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", newTrack);

			startService(audioIntent);

			// Cleared so the next refresh looks the title view up again and replaces the title
			// with the service's now-playing text.
			trackTitleView = null;

			// Not yet bound: bind with the play intent and let onServiceConnected refresh; bound:
			// refresh now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setTrackTitleText(String text) {
		// statusText is stored even when the label is missing, so the text survives recreation and
		// later comparisons.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * When the service is playing this playlist, enables the seek bar, sizes it to the track
	 * duration, fills title and times, and schedules progressUpdater while playing. Otherwise it
	 * resets the controls to the stopped look and redraws the list.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view was reset, no text is stored, or
					// the placeholder is shown, so an error message set by a broadcast is not
					// overwritten.
					if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitleText(trackTitle);
					}

					int seekPosition = audioService.getCurrentPosition();
					// -1 means the position is unknown and is shown as 0:00; the same applies to
					// the duration below.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					String totalTimeText =
						(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");

					setTotalTimeText(totalTimeText);

					if (audioService.isPlaying()) {
						// Starts the one-second update loop; progressUpdater keeps reposting
						// itself while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is playing this
						// playlist; programmatic setProgress calls pass fromUser false and are
						// ignored.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	private void stopBlinking() {
		// Runs only when the time label is known, and leaves it visible so a stop does not leave
		// it hidden mid-blink.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Shows pause only when the service plays this playlist; otherwise play is shown, whatever
		// the argument says.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance comes from ServiceBinder's serviceReference; serviceBound then
			// stops onStart from binding again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A paused player makes the time label blink as soon as the screen connects.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getPlaybackState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// An empty service gets this playlist; a service holding the same playlist has its
			// instance adopted here, so index and state are shared and the adapter follows it; a
			// different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null
					|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play when the player is stopped, or paused on another playlist; a player
				// paused on this playlist stays paused. Pending auto-play is cleared after the
				// check either way.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// Icons follow the stored modes rather than the service's.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Selects the shared cache file and merges entries from Audio529775_cache.dat into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio529775_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSync = null;
		}
	};

	public class AudioServiceReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this playlist, so another
			// playlist's events never change this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {
				String itemState = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
				int playerType = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE",
					PLAYER_LOCAL);

				// valueOf throws if the STATE extra is missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(itemState);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							String trackTitle = "";
							setTrackTitleText(trackTitle);
						}
						break;
					// Playing refreshes the whole UI, which also restarts the progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitleText(trackTitle);
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}

				// Redrawn after every state change so rows can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, any text other than the placeholder
				// is blanked.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitleText(nowPlayingText);
			} else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Loaded: the manager's playlist replaces the local one, gets the stored modes, is
			// matched to the service, redrawn, saved, handed to the service when current, and the
			// UI is refreshed.
			if ("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced, so it compares against the old list;
				// it is also true when the service holds no playlist.
				boolean playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist p = Audio529775_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					savePlaylistState();

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			} else if ("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved to load, so the playlist is expanded from the resource arrays
				// instead.
				expandPlaylistService();
			} else if ("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded follows the load path without saving or refreshing the player UI; the
				// spinner stops even when the manager returned no playlist.
				boolean playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist p = Audio529775_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshSpin();
			} else if ("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; loading and saving errors cause no
				// action.
				String statusString = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries of the playlist's tracks with the files on disk and with current
	 * playback, off the main thread. It returns whether anything changed, and onPostExecute then
	 * redraws the list; the loops stop early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio529775 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateCache = false;

			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			} else {
				boolean enabled = CacheSettings.isCachingEnabled();

				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// For another playlist, AudioItem.empty() stands in as the current item, so no
					// row matches the playing track.
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;

							boolean matches = item.isSameItem(currentItem);

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An entry marked available loses that mark when caching is off or
								// its file is gone; a DOWNLOADED entry becomes available again if
								// its file exists, and falls back to NONE otherwise.
								if (cacheItem.available) {
									if (!(enabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setAvailable(uri, false);
										updateCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateCache = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, QUEUED downloadable non-live items are
								// queued again; PLAYING or STREAMING marks on rows that are not
								// the playing track become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !matches)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateCache = true;
								}
							}

							// The playing track is marked STREAMING or PLAYING while playing and
							// PAUSED while paused.
							if (samePlaylist && matches) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updateCache = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updateCache = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateCache = true;
								}
							}
						}
					}
				} else {

					// Without a bound player only availability is reconciled; playback marks are
					// left as they are.
					int count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.available) {
									if (!(enabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setAvailable(uri, false);
										updateCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateCache = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(updateCache);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean shouldUpdateCache = (Boolean) result;

			// A cancelled task never redraws the list.
			if (!isCancelled()) {
				if (shouldUpdateCache && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Each tick shows or hides the time label and flips blinkVisible, so a paused track's time
	 * blinks; stopBlinking stops it and leaves the label visible.
	 */
	private BlinkTimer blinker =
		new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						(blinkVisible ? View.VISIBLE : View.INVISIBLE));

					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Reads the position, updates the bar and label, and reposts itself every 1000 ms while the
	 * service plays. The loop ends when playback stops or seekBar becomes null, which onStop does.
	 */
	private Runnable progressUpdater =
		new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int seekPosition = audioService.getCurrentPosition();
						if (seekPosition != -1) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormat.format(seekPosition));
						} else {
							seekBar.setProgress(seekPosition);

							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
}
