package com.vellelin.terbaik.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can reach a job that is already running.
 * Every status change is also written to SharedPreferences, so other components can query it
 * through readStatus.
 */
public class Audioplayer_1589576086_72fe637d49_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX = "com.vellelin.terbaik.myapp.Audioplayer_1589576086_72fe637d49.PlaylistManager.";
	
	private final static String PREFS_NAME = "com.vellelin.terbaik.myapp.Audioplayer_1589576086_72fe637d49.PlaylistManager";
	
	/* Actions accepted by the service are prefixed with ACTION_PREFIX.
	 */

	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private final static String EXTRA_PREFIX = "com.vellelin.terbaik.myapp.PlaylistManager.";
	
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/* The following extras are for use with the EXPAND action. */

	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/* The following extra is for use with the LOAD action. If the playlist that is
	 * being loaded is older than this many milliseconds, it is treated as STALE and
	 * not loaded. A value of 0 or less disables the check.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/* The current playlist managed by the service. */

	private static Playlist currentPlaylist;

	/* The loader and expander fields are set to the Playlist.PlaylistLoader and
	 * Playlist.PlaylistExpander objects that the service uses to load, save or
	 * expand playlists so that they can be cancelled.
	 */

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audioplayer_1589576086_72fe637d49_PlaylistManager() {
		super("Audioplayer_1589576086_72fe637d49_PlaylistManager");
	}

	/* Creates an intent to load a playlist given its filename.
	 */
	
	static Intent createLoadIntent(Context ctx, String pathname) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589576086_72fe637d49_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, pathname);
		// A max age of 0 turns the age check off. If this extra is missing, onHandleIntent uses
		// 86400000 ms (24 h) instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/* Attempts to load a playlist given its filename. If the playlist is loaded then
	 * the status of the request will be FRESH. The status is NOT_FOUND if the file
	 * does not exist and STALE if the playlist is older than maxAge.
	 */
	
	private Playlist loadPlaylist(String pathname, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
	
		if (loader != null) {
			try {
				// The clock is read before the header, so the age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, pathname);
				
				// If the read is cancelled or being cancelled, no status is set here. It stays
				// LOADING, and null is returned.
				if (!loader.isCancelled() && !loader.isCancelling()) {
					long age = now - loader.timestamp;
					
					// Example: maxAge 86400000 with a timestamp 25 h old gives age 90000000 >
					// maxAge, so the result is STALE and null. A negative age, meaning a timestamp
					// in the future, is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before the caller sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/* A convenience method for reading the status off of the saved preferences.
	 */
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string must be a PlaylistStatus name, because valueOf throws
				// otherwise. A missing key gives UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// This is static, so it outlives a destroyed service instance as long as the process
		// lives.
		currentPlaylist = playlist;
	}
	
	/* Saves the given playlist with the given filename. */
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all end in
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);

				if (loader == null) {
					return;
				}
				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/* A convenience method for writing the status to the shared preferences. */

	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		this.status = status;
		writeStatusToPrefs("STATUS", status);
	}

	/* A convenience method for broadcasting the PlaylistSaved intent. */

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();

		i.setAction(Audioplayer_1589576086_72fe637d49_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}
	
	/* A convenience method for writing the status to the saved preferences.
	 */

	private void writeStatusToPrefs(String key, PlaylistStatus value) {
		SharedPreferences prefs =	getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		
		i.setAction(Audioplayer_1589576086_72fe637d49_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The broadcast carries the current status, so setStatus must be called before
		// broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* This is a convenience method for reading the status off of the saved preferences.
	 */
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/* This is a convenience method for reading the status off of the saved preferences.
	 */
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		// EXPANDING counts as loading and, in isSaving, as saving, because an expansion can end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/* This is a convenience method for reading the status off of the saved preferences.
	 */

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* The playlist manager is used by other objects within this process, so all broadcasts
	 * are local.
	 */

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-flight save is left to finish. Reads and expansions still running are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isExpanding() || expander.isBuilding()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	
				Playlist playlist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					
					// Any one cancel source counts: the flag, the loader's cancel mode, or the
					// expander.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent i = new Intent();
							
							i.setAction(Audioplayer_1589576086_72fe637d49_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is set before the broadcast, so receivers can read it
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(i);
						} else {
							Intent i = new Intent();
							
							i.setAction(Audioplayer_1589576086_72fe637d49_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist;
				// Expansion works from a snapshot of the current playlist. Without one, the result
				// is ERROR_EXPANDING with no id.
				final Playlist originalPlaylist = currentPlaylist;
				
				if (originalPlaylist != null) {					
					final String parentId = originalPlaylist.id;
					
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String savePathname = intent.getStringExtra(EXTRA_FILENAME);
					// Both conditions are needed: the flag must be true and the name must not be
					// empty. A null name passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(savePathname)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources res = getResources();
						
						if (res != null) {
							// The expander goes into the field before addTracks runs, so CANCEL
							// can reach it.
							if ((expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title)) != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								
								expander.description = originalPlaylist.description;
								expander.category = originalPlaylist.category;
								expander.author = originalPlaylist.author;
								expander.artwork = originalPlaylist.artwork;
									
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					
					// A cancelled expander takes priority over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is passed the expanded playlist, which becomes
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(playlist);
						
						/* Broadcast to everyone that the playlist has been expanded.
						 */

						if (playlist != null) {
							Intent i = new Intent();
							
							i.setAction(Audioplayer_1589576086_72fe637d49_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
	
							currentPlaylist = playlist;
							
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
							broadcastManager.sendBroadcast(i);
						}
						
						// Saving comes after the EXPANDED broadcast, so the status moves on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, savePathname);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never reset, so a later LOAD or EXPAND in the same instance reports
				// a cancellation.
				cancelled = true;
				
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Passing the intent to super also queues it for onHandleIntent, including CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
