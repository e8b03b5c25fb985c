/*
 * Runs an audio playlist screen. The tracks show in a RecyclerView, playback goes through a bound
 * AudioService, downloads go through a bound AudioCacheService, and the seek bar, buttons, menus
 * and track info dialogs mirror their state. The playlist either arrives from
 * Audio624060_PlaylistManager as a local broadcast after a load or expand request, or is built
 * from resource arrays in onCreate. refreshAdapter shows it and starts a CacheSyncTask, and
 * syncServicePlaylist or playTrack hand it to the service. Service changes reach the screen
 * through AudioServiceReceiver and the one-second progressUpdater. onStart binds and registers
 * everything, and onStop saves an expandable playlist, then unbinds and unregisters.
 */
package com.selvario.kou.exo;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio624060 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of the activity uses the same checker. isParentReachable asks it
	 * whether the parent screen can be reached under the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
	 * music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and restored in onCreate. refreshPlaybackUi and the Stopped broadcast compare
	 * it with the no_track string to decide whether the shown title may be replaced.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
	 * first connection, so code that can run before binding completes has to expect null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBinding is set before bindService, so a second onStart does not bind again while the
	 * first connection is still pending. onStop clears both flags after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The running cache sync. startCacheSync cancels the previous run before starting a new one,
	 * and onStop cancels it outright.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog reads it to fill the
	 * fields, and onSaveInstanceState reads it to record the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields hold what the track info dialog (id 2) shows. fillTrackInfo or the metadata
	 * callback fills them, onSaveInstanceState saves them and onCreate restores them, so the
	 * dialog can be rebuilt after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for dialog 3. It is set before the fetch and cleared
	 * when the result is shown or the fetch is cancelled. While non-null it is saved under
	 * "GettingTrackInfo".
	 */
	AudioItem trackInfoItem;
	MetadataLoadTask infoTask;
	/**
	 * URL of the last live stream whose status fetch gave a null or empty result. isNewHtml
	 * compares against it so that stream is not fetched again. It is saved under "LastBad7Html"
	 * across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list is expandable from the resource arrays. In that case the playlist
	 * is loaded and expanded through the playlist manager, onStop saves it, and onRestart reloads
	 * or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the menu's refresh action and exists only when refreshNeeded is set.
	 * progressWhenReady records a spinner request made before the menu existed, so
	 * onCreateOptionsMenu can start the spinner later.
	 */
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
	 * it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi pendingCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves the app name resource through AppInfo. Both share paths use
	 * it for their fallback text.
	 */
	int appLabelRes = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index, carried across the
	 * write-settings and storage permission prompts. -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and then reused by showToast, which sets new text on the same toast
	 * each time.
	 */
	private Toast toast = null;
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flips on every blink tick. The current time view is made visible when this was true and
	 * hidden when it was false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity. The track info fetch callbacks post their
	 * dialog work through it, so dialogs are touched on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once the playlist and the service are both present, either in onServiceConnected or in
	 * refreshAdapter, whichever of them sees both first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService. onStart and playTrack bind with this connection and
	 * onStop unbinds it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service paused on this playlist starts the blinking time, which is the same thing
			// the Paused broadcast does.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles the two playlists. If the service holds a non-empty playlist that
			// isSameAs this one, the activity adopts the service's instance so both work on one
			// object. If the service has none or an empty one, it is given this playlist. A
			// different non-empty playlist is left in the service untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// A pending track from the launch intent wins over autoPlayFirst. Both flags are
				// consumed here so refreshAdapter does not start playback a second time. This runs
				// whether or not the playlists matched, since playTrack hands this playlist to the
				// service anyway.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Points the service at the shared cache file, then calls mergeAndDelete with this
			// activity's own cache file name. Sync starts here because startCacheSync needs both
			// the cache service and the playlist, and either one may arrive last.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio624060_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCallback = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The time view is looked up lazily elsewhere, so ticks that come before
			// setCurrentTime has run do nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the position once per second, and a position of -1 shows as 0:00. The runnable
			// reposts itself only while the service reports playing, so a pause ends the chain and
			// refreshPlaybackUi starts a new one. Without a seek bar the chain also ends.
			if (audioService != null) {
				if (seekBar != null) {
					int positionMs = audioService.getPosition();
					if (positionMs != -1) {
						seekBar.setProgress(positionMs);
						setCurrentTime(TimeFormatter.format(positionMs));
					} else {
						seekBar.setProgress(positionMs);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio624060.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Example: title "Song", empty album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)", and a remote item then gets a space and its URL appended.
	 * With no title the URL alone is used, and a null item gives an empty string. Every path ends
	 * up wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem item) {
		String listeningText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder builder = new StringBuilder(title).append(" (");
					if (hasAlbum) {
						builder.append(album);
						if (hasArtist) {
							builder.append(", ").append(artist);
						}
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasArtist) {
						builder.append(artist);
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
					title = builder.toString();
				}

				if (item.isRemote()) {
					listeningText = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					listeningText = title;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					listeningText = item.url;
				}
			}
		}

		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Storage step of setting a sound, reached once writing settings is allowed. It records the
	 * request first, then needs WRITE_EXTERNAL_STORAGE; a checkSelfPermission result of 0 is
	 * PERMISSION_GRANTED.
	 */
	private void requestStorageThenSet(int ringtoneType, int itemIndex) {
		this.pendingRequestCode = ringtoneType;
		this.pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When a rationale is due, a dialog explains first and its OK button requests the
			// permission; otherwise the request goes out at once. The sound type doubles as the
			// request code, so onRequestPermissionsResult maps codes 1 to 3 back to sound types
			// and finishes the job.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode when the button is clicked, not the
								// method argument. The two match unless another request has
								// replaced the pending one in the meantime.
								ActivityCompat.requestPermissions(Audio624060.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(message, positiveListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			return;
		}

		// Type 3 maps to the alarm type. getSoundTypeName accepts only the ringtone, notification
		// and alarm types.
		switch (ringtoneType) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// The sound has been requested directly here, so the pending request is cleared.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file and passes it the age
	 * limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter makes PlaylistManagerReceiver expand the playlist from the resource arrays instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.selvario.kou.exo.Audio624060.PlaylistManager.action.LOAD",
				null,
				this,
				Audio624060_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME",
				"Audio624060_playlist.json");
		intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	// Fills the track info fields, adding the stream status when one is known.
	private void fillTrackInfo(AudioItem item, LoadResult status) {
		String shoutcastText;
		// LoadResult.empty() is compared by reference, so only that shared instance counts as
		// having no status.
		if (status != null && status != LoadResult.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty status description is appended after two line separators. For example,
			// title "Radio" with description "Live" becomes "Radio", a blank line, then "Live".
			// The stream text then lists online or offline, current and unique listeners, peak,
			// maximum and bitrate, one per line.
			trackInfoTitle = status.getDescription().length() > 0
					? item.title + separator + separator + status.getDescription() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(status.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream status carries no tag fields, so artist, album and year are blanked. This keeps
		// values from an earlier track out of the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a fetch callback. Clearing infoTask and trackInfoItem first stops
	 * onSaveInstanceState from recording the finished fetch as pending. The dialog work is posted
	 * to the handler: it closes progress dialog 3, then opens dialog 2 scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult status) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the plain shuffle drawable in the tint color. SHUFFLE keeps the current
	 * drawable and colors it with the accent, so the active mode stands out.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist, shuffling it when the mode is SHUFFLE, and then to the
	 * service's playlist. It updates the icon, persists the enum name under PLAYLIST_MODE for
	 * loadShuffleMode, and shows the message only when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled on its own only when there is no local playlist
			// or it does not have the same tracks as the local one. Otherwise it is left in its
			// current order after the local shuffle.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the tint color. ONE_TRACK switches to the repeat-one
	 * icon, and ALL_TRACKS uses the plain icon; both end in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to this playlist, updates the icon, and persists the enum
	 * name under REPEAT_MODE, which loadRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 * Dismissing the dialog without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the caller says the service is playing and the service
	 * holds this playlist. In every other case the play button shows instead. Both views are
	 * looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isCurrentPlaylistPlaying) {
		boolean isPlaying = isCurrentPlaylistPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns false when the cache service is missing or the name is empty. Otherwise it checks
	 * for a file at the path the cache service gives for that name. CacheSyncTask calls it from
	 * its background thread.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Returns false for a null URL, so no status fetch starts for it. Otherwise it returns true
	 * unless the URL is the one whose status fetch last failed.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Reached only on API 23 and later, because canWriteSettings returns true below that. OK opens
	 * the system screen that lets this package modify system settings, using request code 50.
	 * onActivityResult then continues from the stored pending values.
	 */
	private void requestWriteSettings(int pendingRequest, int pendingIndex) {
		this.pendingRequestCode = pendingRequest;
		this.pendingItemIndex = pendingIndex;
		String message = this.getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selvario.kou.exo"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(message, positiveListener, cancelListener);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds no playlist, the new one is handed over directly and its start
		// index reset.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.sync();
				// Callers assign the new playlist to the playlist field before calling, so this
				// check compares the service's playlist with the new one. When they are not equal
				// and not isSameAs either, the method returns and the service keeps its own
				// playlist.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// Carries the service's position over. If the service's index still points at
					// its playing item, that index is reused as it is. Otherwise the item is
					// looked up in the new list, first by item and then by URL. Example: index -1
					// while the playing track sits at position 4 of the new list gives 4. An index
					// that is invalid in the new list is not applied.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, including when
				// the index was left alone.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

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
	 * A color of -1 means no explicit color. In that case the accent becomes the contrast color of
	 * the toolbar theme's swatch, or keeps its previous value if the theme attribute is missing.
	 * The tint is derived from the swatch and the accent, and falls back to the accent. Transport
	 * buttons, title and times get the accent, while the shuffle and repeat indicators get the
	 * tint.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeSwatch(this, themeRes));
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;
		int themeRes = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeSwatch(this, themeRes), accentColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(accentColor);
		}
	}

	/**
	 * Checks run in order: storage, playlist, valid index, not a stream, then telephony for
	 * ringtones. Sound types are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot be saved as a sound. Only the ringtone type also needs a
					// phone radio.
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService does the work from the item and the playlist's asset
					// folder. Its outcome comes back as a RINGTONE_SET or ERROR broadcast to
					// SetRingtoneReceiver.
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					serviceIntent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(serviceIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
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
	 * Sets the current index first, then starts playback only if the adapter has an item at that
	 * index and the service is bound. The playlist is handed to the service, and a play intent
	 * carries the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
			// take it from the service.
			trackTitleView = null;
			// If the connection is not up yet, binding with the same intent lets
			// onServiceConnected refresh the screen when it arrives. Otherwise the screen is
			// refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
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
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted. Any other value throws, so
	 * callers map type 3 to the alarm type first.
	 */
	private String getSoundTypeName(int soundType) {
		int nameRes;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(nameRes);
	}

	/**
	 * The text is stored even when the view cannot be found, so onSaveInstanceState still saves
	 * it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes a playlist built from the key, the current shuffle and repeat modes and the
	 * activity class through the manager's static setCurrentPlaylist. It then asks the manager to
	 * expand it from the four resource arrays and save the result. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.selvario.kou.exo.Audio624060.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio624060_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio624060/playlist_1071550_841869_624060";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio624060_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio624060_track_files);
		intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio624060_track_titles);
		intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio624060_track_descriptions);
		intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio624060_track_types);
		intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME",
				"Audio624060_playlist.json");
		intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, with this activity as both click listener and context-menu
	 * listener; later calls only swap in the new playlist. It then restores the saved scroll
	 * position and starts a cache sync.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624060));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheSync();
		// Autoplay happens only once both the playlist and the service exist. A track from the
		// intent wins over autoPlayFirst and is consumed whether or not it plays.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as: stopped, or paused on a different playlist. A service already playing,
				// or paused on this playlist, is not restarted. Example: paused on another
				// playlist gives isPaused true and samePlaylist false, so the track plays.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.selvario.kou.exo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Saved preferences come first. loadRepeatMode returns null only when the preferences object
	 * is null, and otherwise defaults to OFF. So the playlist's or service's mode is used only in
	 * that null case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null) {
			repeatMode = playlist != null ? this.playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: preferences first, defaulting to SEQUENTIAL. The playlist's or
	 * service's mode is used only when no preferences object is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null) {
			shuffleMode = playlist != null ? this.playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getAppPreferences();
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getAppPreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Reads the activity's own preferences from getPreferences, not the named file that holds the
	 * modes. saveListPosition writes the index it reads.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(0);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible. When a playlist
	 * exists it also stores the playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whatever its playback state.
	 * Transport controls, the seek bar and the broadcast receiver check it before acting on the
	 * service.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no write-settings permission to check.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A phone type of 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item exists, its action view is expanded now. Otherwise progressWhenReady asks
	 * onCreateOptionsMenu to do it, and the flag is saved across recreation.
	 */
	private void startRefreshSpinner() {
		boolean doLater;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			doLater = false;
		} else {
			doLater = true;
		}
		progressWhenReady = doLater;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call and does nothing without it. When the service holds this
	 * playlist, the bar is enabled, sized to the track duration and set to the position. The title
	 * is filled only if no real title is shown yet, and the ticker starts while playing. Otherwise
	 * every control is reset to the no-track state and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int pos = audioService.getPosition();
					String currentTime;
					// A result of -1 from getPosition or getDuration means unknown, and 0:00 is
					// shown for it.
					if (pos != -1) {
						seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only moves made by the user seek, and only while the service still holds this
				// playlist. The time label follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes this playlist through the manager's static setCurrentPlaylist, then asks the
	 * manager to write it to the playlist file. PlaylistManagerReceiver takes no action on the
	 * PLAYLIST_SAVED reply.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.selvario.kou.exo.Audio624060.PlaylistManager.action.SAVE",
				null,
				this,
				Audio624060_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.exo.PlaylistManager.extra.FILENAME",
				"Audio624060_playlist.json");
		Audio624060_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Forces the time visible so a blink stopped mid-cycle does not leave it hidden. Without a
	 * time view nothing is stopped.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info) and the item id carries the row position; onContextItemSelected decodes both.
		// Nothing is added for an invalid position, and track info is offered only when the item
		// exists.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio624060_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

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
		// Request code 50 comes back from the write-settings screen opened by
		// requestWriteSettings. If the permission is now granted, the stored request moves on to
		// the storage step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStorageThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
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
		if (view != null) {
			int viewId = view.getId();

			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist. Play, pause and stop do nothing until the service is
			// bound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (viewId == R.id.prev) {
				// Prev and next go through the service only when it holds this playlist. Otherwise
				// they only move this playlist's current index and redraw the list, with no
				// playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Item ids carry the playlist position and group ids carry the action. Items with id -1
		// and unknown groups go to the superclass. Every known group returns true, even when it
		// ends up doing nothing.
		if (itemId != -1) {
			int groupId = item.getGroupId();

			switch (groupId) {
				// Sound actions need two permissions in turn. Write settings comes first
				// (requestWriteSettings, then onActivityResult), then storage
				// (requestStorageThenSet, then onRequestPermissionsResult), and only then does
				// setAsSound run.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSet(1, itemId);
						} else {
							requestWriteSettings(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSet(2, itemId);
						} else {
							requestWriteSettings(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSet(3, itemId);
						} else {
							requestWriteSettings(3, itemId);
						}
					}
					break;
				case 4:
					// Shares the item's listening text as text/plain through ACTION_SEND. A
					// missing playlist or item shows a toast instead.
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String listeningText = getListeningText(audioItem);
								String shareText = listeningText.length() == 0
										? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes))
										: listeningText;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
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
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Stores the item and shows progress dialog 3; onPrepareDialog for id
							// 3 starts the fetch.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Download then play. The play intent, with the playlist id, manager prefix, title
				// and a PendingIntent that reloads the playlist file, is wrapped in a
				// PendingIntent and handed to the cache service as its autoplay intent. Separate
				// request codes from IdGenerator keep the two PendingIntents from matching each
				// other.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.selvario.kou.exo.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX",
									Audio624060_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.selvario.kou.exo.extra.TITLE", title);
							}
							Intent loadIntent = Audio624060_PlaylistManager.createLoadIntent(this, "Audio624060_playlist.json");
							playIntent.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent starts it with the same URL and autoplay intent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
								} else {
									Intent cacheIntent = new Intent(
											"com.selvario.kou.exo.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									cacheIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Download without playing, sent directly to a bound cache service or
							// as a DOWNLOAD intent with autoplay off.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(
										"com.selvario.kou.exo.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								downloadIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.selvario.kou.exo.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.downloadFile(audioItem.url);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
				case 15:
					playTrack(itemId);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause, like stop below, acts only when the service holds this playlist and
					// the row is its current track.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// The service seeks to 0 and the cached size is reset only when this playlist is
				// playing and the track is its current one. Otherwise only the cached size is reset, and
				// only if the cache service is bound.
				case 18:
					boolean rewound = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Delete goes to the bound cache service directly, or as a DELETE
							// intent when it is not bound.
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent(
										"com.selvario.kou.exo.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								deleteIntent.putExtra("com.selvario.kou.exo.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteFile(audioItem.url);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio624060_activity_title);

		// The stub is replaced by the music controls layout. setInflatedId(-1), which is
		// View.NO_ID, leaves the inflated root with its own id.
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Every transport and mode button routes its clicks to onClick; buttons missing from the
		// layout are skipped.
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler is used here and in later methods without a null check, so the layout has
		// to provide it.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote under the same keys. A saved trackInfoItem
		// counts as track info still in progress.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to start once the playlist and service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// If the manager is idle, the playlist is requested. An expandable list is loaded
		// asynchronously and arrives by broadcast, while a fixed list is built from the resource
		// arrays and shown at once. If the manager is busy, the receiver registered in onStart
		// takes its result; a fresh start still works out expandability, and a running expansion
		// shows the spinner.
		if (!Audio624060_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio624060_track_types,
					R.array.Audio624060_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Reuse a day-old playlist unless track info is being shown or fetched.
				this.loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio624060/playlist_1071550_841869_624060";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio624060_track_files,
						R.array.Audio624060_track_titles,
						R.array.Audio624060_track_descriptions,
						R.array.Audio624060_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.activityClassName = getClass().getName();
				playlist = tracksExpander.build();
				this.refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio624060_track_types,
						R.array.Audio624060_track_files);
			}

			if (Audio624060_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}

		this.setVolumeControlStream(3);

		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colors start from the theme with -1; onToolbarSwatchReady repaints them once a swatch is
		// known.
		this.applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 2 is the track info dialog, and its view is kept in trackInfoView for
		// onPrepareDialog. Id 3 is the progress dialog shown while details are fetched.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Acts only while a fetch exists. It cancels the fetch and removes the
						// dialog, so the next showDialog(3) builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar when enabled and removed otherwise.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only when refreshNeeded is set. A spinner requested earlier is
		// started now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a fetch that is still running, then drops the pending item and the service
		// reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			// Only shows the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position before re-expanding the playlist from the resources.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
				// Prefers the service's track: its title unless it is the no_track text, plus the
				// URL for a remote item. Example: title "Song" on a remote item gives the
				// listening_to text for "Song", a space, then the URL. Without a service track it
				// uses the playlist's current item, and with nothing at all it falls back to the
				// app name.
				String shareText = "";

				if (audioService != null && audioService.hasTrack()) {
					String titleString = audioService.getTrackTitle();

					if (titleString != null && titleString.length() > 0 &&
							!titleString.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, titleString);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = getListeningText(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			// Both shuffle entries return false after acting, so the superclass also sees the
			// item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position each time the screen leaves the foreground.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Each optional part (artist, album, year, stream status, description) shows its heading,
		// rule and text only when non-empty. The title falls back to the track_has_no_title
		// string.
		if (dialogId == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The saved scroll offset is applied through a post on the scroll view,
						// and only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
			}
		} else if (dialogId == 3) {
			// Dialog 3 starts the fetch for trackInfoItem. A live stream gets its status fetched
			// unless that URL failed last time; in that case dialog 2 opens at once without
			// status.
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					if (isNewHtml(audioItem.url)) {
						this.trackInfoItem = audioItem;
						MetadataFetchTask htmlTask = new MetadataFetchTask(new MetadataLoadTask.Listener() {
							@Override
							public void onResult(LoadResult result) {
								// Remember a stream whose status page could not be read.
								if (result == null || result == LoadResult.empty()) {
									// Null and the shared empty result both mark the URL as
									// failed.
									lastBadHtml = audioItem.url;
								}
								showTrackInfo(audioItem, result);
							}
						});
						this.infoTask = htmlTask;
						htmlTask.execute(new String[]{audioItem.url});
						return;
					}
					showTrackInfo(audioItem, LoadResult.empty());
					return;
				}
				this.trackInfoItem = audioItem;
				MetadataLoadTask.Listener metadataCallback = new MetadataLoadTask.Listener() {
					@Override
					public void onResult(LoadResult result) {
						// A failed read (null) shows the item without tags
						final LoadResult tags = result != null ? result : LoadResult.empty();
						// A non-empty tag title replaces the item's title. Album, artist and year
						// are taken as read, and the stream status text is cleared.
						final String title = tags.getTitle(), album = tags.getAlbum(), artist = tags.getArtist(), year = tags.getYear();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Asset items are opened from the app's assets, under the playlist's folder when
				// one is set. For folder "music" and URL "a.mp3" the path is "music/a.mp3". If
				// opening fails, dialog 2 shows the item's own details.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
					this.infoTask = assetTask;
					try {
						String uri = audioItem.url;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									fillTrackInfo(audioItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Any item that is neither live nor an asset is read from its URL.
				ArtworkLoadTask uriTask = new ArtworkLoadTask(metadataCallback);
				this.infoTask = uriTask;
				uriTask.execute(new String[]{audioItem.url});
				return;
			}
			// With no item to fetch, the progress dialog is removed in a posted runnable rather
			// than during its own preparation.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes, read the
		// same way as elsewhere, preferences first.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Codes 1 to 3 come from requestStorageThenSet. A first result of 0 is
				// PERMISSION_GRANTED, and an empty result array counts as denied.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, granted or not.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only for expandable playlists. A manager status of EXPANDED re-expands from
		// resources, and SAVED reloads the file with the one-day age limit.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio624060_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys must match the ones onCreate reads. The scroll offset is read from the dialog's
		// scroll view only while the dialog is showing; otherwise none is saved and onCreate falls
		// back to 0.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped while a connection exists or is pending. The START intent carries
		// player type 0.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.selvario.kou.exo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.selvario.kou.exo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once, on the local broadcast manager. onStop unregisters it
		// and sets it to null, so the next onStart registers a new one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvario.kou.exo.broadcast.STATE_CHANGED");
			filter.addAction("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvario.kou.exo.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvario.kou.exo.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvario.kou.exo.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes against whatever service state is already known; the connection callback
		// refreshes again when it arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio624060_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling here makes the running sync stop at its next item check and skip its redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The service is unbound if bound or binding. Both flags are reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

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

		// Cached views are dropped so their next use looks them up again, and the blink and
		// spinner are stopped.
		this.trackTitleView = null;
		this.seekBar = null;
		if (this.blinkTask != null) {
			this.blinkTask.stop();
		}
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A swatch of -1 means none, so the controls keep their background. applyColors still runs
		// with the text color, where -1 means derive it from the theme.
		if (swatch != -1) {
			this.toolbarColor = swatch;
			LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selvario.kou.exo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's local broadcasts. LOADED and EXPANDED both adopt the
			// manager's playlist with the saved modes, reconcile the service through
			// syncServicePlaylist, refresh the list and update the mode icons.
			String action = intent.getAction();
			boolean handToService = true;
			if ("com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the playlist held before the new one is adopted. The playlist is
				// handed over only if the service exists and holds either no playlist or one that
				// isSameAs the old one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					handToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio624060_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// A loaded playlist is written back at once. After the hand-over the UI is
					// refreshed, and the time blinks if the service is paused on this playlist.
					savePlaylist();
					if (handToService) {
						// audioService is non-null here, because handToService is false without
						// it.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No saved playlist could be loaded, so it is expanded from the resources instead.
			if ("com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					handToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio624060_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// Only an ERROR broadcast with an ERROR_EXPANDING status has an effect: it stops the
			// spinner. valueOf throws on an unknown status name.
			if (!"com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selvario.kou.exo.Audio624060.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.selvario.kou.exo.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another playlist does not change these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.selvario.kou.exo.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.selvario.kou.exo.extra.STATE");
				intent.getIntExtra("com.selvario.kou.exo.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button and resets the bar.
					// Stopped resets the bar and clears a shown title. Playing runs a full
					// refresh, which restarts the ticker. Paused shows play and blinks the time.
					// The list is redrawn after any state change so the rows match.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.selvario.kou.exo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.selvario.kou.exo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.selvario.kou.exo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While the service is stopped and a real
				// title is shown, incoming text is replaced by an empty title.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// Of the remaining actions, only ERROR changes the screen, by showing its message as
			// the title.
			if (!"com.selvario.kou.exo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selvario.kou.exo.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Starts reconciling the cache with the playlist once the screen has both
	private void startCacheSync() {
		if (audioCacheService != null && playlist != null) {
			// A newer sync replaces an older one, which is cancelled so its onPostExecute does not
			// redraw.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread; the playlist and player are read once. Each item's
			// cached flag is checked against its file: a cached item is marked uncached when
			// storage isn't ready or the file is gone, and a DOWNLOADED item becomes cached if its
			// file exists, otherwise NONE. The loop checks isCancelled on every item so onStop can
			// end it early.
			Playlist currentPlaylist = playlist;
			// Snapshot of the playback service for this run; the choice between the two loops
			// below depends on it.
			AudioService audioService = Audio624060.this.audioService;
			boolean changed = false;
			if (currentPlaylist != null && audioCacheService != null) {
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if (audioService != null) {
					boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// With another playlist in the service, AudioItem.empty() is compared instead,
					// so no row counts as current.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrent = audioItem.matches(currentItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// The cached flag is set but storage is not ready or the file
									// is gone, so the flag is cleared.
									if (!(storageReady && isCachedFilePresent(cacheItem.fileName))) {
										audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setItemDownloaded(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when downloads are allowed and
								// the item is downloadable and not live. Rows marked PLAYING or
								// STREAMING that are not the service's current item are set to
								// STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										audioCacheService.downloadFile(audioItem.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged in any other
							// state.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled, and play states
					// are left alone.
					int size = currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setItemDownloaded(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread. The list is redrawn only when something changed and the run
			// was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
