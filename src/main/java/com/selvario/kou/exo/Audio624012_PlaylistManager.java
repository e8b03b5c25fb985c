/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with tracks taken from
 * string-array resources, and SAVE writes the current playlist back. Each outcome is recorded with
 * setStatus, which keeps the status in a field and in shared preferences so the static helpers can
 * read it from any context. Each outcome is also reported through a local broadcast whose action
 * is ACTION_PREFIX plus a Broadcasts name. The loaded or expanded playlist lives in a static field
 * that outlives the service instance. CANCEL is acted on in onStartCommand on the main thread,
 * marking the running loader or expander while onHandleIntent is busy.
 */
package com.selvario.kou.exo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624012_PlaylistManager extends IntentService {

	/**
	 * Keys for the extras that onHandleIntent reads and that the broadcasts sent back carry;
	 * STATUS holds a PlaylistStatus name.
	 */
	interface Extras {
		public static final String FILENAME = "com.selvario.kou.exo.PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = "com.selvario.kou.exo.PlaylistManager.extra.MAX_AGE_MILLISECS";

		public static final String FILES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.selvario.kou.exo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.selvario.kou.exo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		public static final String PLAYLIST_ID = "com.selvario.kou.exo.PlaylistManager.extra.PLAYLIST_ID";

		public static final String STATUS = "com.selvario.kou.exo.PlaylistManager.extra.STATUS";
	}

	interface Broadcasts {
		public static final String ERROR = "broadcast.ERROR";
		public static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
		public static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	}

	/**
	 * Suffixes matched against the intent action after ACTION_PREFIX; an action with any other
	 * prefix matches none of them and is ignored.
	 */
	interface Actions {
		public static final String LOAD = "action.LOAD";
		public static final String CANCEL = "action.CANCEL";
		public static final String SAVE = "action.SAVE";
		public static final String EXPAND = "action.EXPAND";
	}

	private static final String ACTION_PREFIX = "com.selvario.kou.exo.Audio624012.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.selvario.kou.exo.Audio624012.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	/**
	 * Static, so the last loaded or expanded playlist stays reachable through getCurrentPlaylist
	 * after this service instance is destroyed.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class; checked after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled = false;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + Actions.LOAD, null, context, Audio624012_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio624012_PlaylistManager() {
		super(Audio624012_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns null unless the file loads, is not cancelled and passes the age check; the status
	 * left behind (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel) tells the
	 * caller why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					final long age = now - loader.timestamp;
					// With a max of 60000 and a file stamped 90000 ms before now, age is 90000 and
					// the result is STALE; a negative age, meaning a timestamp after now, is stale
					// too.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = loader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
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
	 * Works from any context, even with no service running, and gives UNKNOWN until setStatus has
	 * run once; a stored string that is not an enum name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_PREFERENCE)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio624012_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the shared loader field with this writer means a CANCEL now acts on the write,
		// while onDestroy leaves it alone during SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The commit is synchronous, so readStatus and the is... helpers see the new status as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCE, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + Broadcasts.PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as STATUS, so each caller sets the failure status first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + Broadcasts.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled through its state, but while status is SAVING the loader is
		// writing and is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ((ACTION_PREFIX + Actions.LOAD).equals(action)) {

				// Set before the filename check, so an empty filename still moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Extras.FILENAME);
				// When the extra is absent the limit is 86400000 ms, one day.
				final long maxAgeMilliseconds = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// A CANCEL that arrived during loadPlaylist, seen through the flag, the loader or
				// an expander, reports CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + Broadcasts.PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist; a failed load leaves the previous one in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Extras.FILENAME, filename);
						broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + Broadcasts.PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Extras.STATUS, status.name());
						broadcastIntent.putExtra(Extras.FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}	

			} else if ((ACTION_PREFIX + Actions.EXPAND).equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// The currently loaded playlist, which will be expanded.
				final Playlist currentPlaylist = Audio624012_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {

					final String currentPlaylistId = currentPlaylist.id;

					// A missing resource extra gives 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Extras.FILENAME);

					// A null filename passes this test, so saving is attempted and savePlaylist
					// then reports ERROR_SAVING.
					final boolean shouldSaveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;

					} else if (currentPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander keeps the current playlist's id and name and copies its
							// title, author, description and image, so only the tracks differ.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypeResId);
								expander.title = currentPlaylist.title;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build wins over any result, and the current
					// playlist is not replaced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist; the static field is swapped only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Make the expanded playlist the current one and tell receivers.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + Broadcasts.PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio624012_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the broadcast, so status moves from EXPANDED to SAVING, then
						// to SAVED or ERROR_SAVING.
						if (shouldSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}

				} else {
					// With no playlist loaded there is nothing to expand, so the ERROR broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}	

			} else if ((ACTION_PREFIX + Actions.SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if none has been loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
			} else if ((ACTION_PREFIX + Actions.CANCEL).equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + Actions.CANCEL).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
