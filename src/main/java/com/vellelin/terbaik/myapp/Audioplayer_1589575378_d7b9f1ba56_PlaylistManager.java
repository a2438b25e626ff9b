/*
 * Runs on a worker thread as an IntentService and loads, expands or saves a playlist according to
 * the action of each queued intent. Every step records a PlaylistStatus in a volatile field and
 * also commits it to SharedPreferences under "STATUS", so the static helpers can query progress
 * from any component. The playlist that was loaded or expanded is kept in the static
 * currentPlaylist; EXPAND reads it and SAVE writes it out, so one of them needs a prior LOAD or
 * setCurrentPlaylist. Results go out as local broadcasts. CANCEL is acted on in onStartCommand on
 * the main thread, which flags and cancels the live loader and expander while the worker is busy.
 */
package com.vellelin.terbaik.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.vellelin.terbaik.myapp.Playlist.PlaylistExpander;
import com.vellelin.terbaik.myapp.Playlist.PlaylistLoader;
import com.vellelin.terbaik.myapp.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589575378_d7b9f1ba56_PlaylistManager extends IntentService {
	private static final String NAME = "Audioplayer_1589575378_d7b9f1ba56_PlaylistManager";
	
	public static final String PREFIX = "com.vellelin.terbaik.myapp.Audioplayer_1589575378_d7b9f1ba56.PlaylistManager";
	
	static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	static final String EXTRA_FILENAME = "com.vellelin.terbaik.myapp.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.vellelin.terbaik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	
	static final String EXTRA_FILES_RES_ID  = "com.vellelin.terbaik.myapp.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.vellelin.terbaik.myapp.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.vellelin.terbaik.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID  = "com.vellelin.terbaik.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.vellelin.terbaik.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	static final String BR_ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BR_ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BR_ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BR_ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String BR_ACTION_ERROR = PREFIX + ".broadcast.ERROR";
	
	static final String EXTRA_STATUS = "com.vellelin.terbaik.myapp.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.vellelin.terbaik.myapp.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance; IntentService stops itself once its queue is
	 * empty, and later EXPAND or SAVE intents still see the playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; setStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * Set only in onStartCommand on CANCEL; the worker checks it before expanding and after
	 * loading.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent, so
	 * the broadcast helpers can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1589575378_d7b9f1ba56_PlaylistManager() {
		super(NAME);
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; without the max-age extra onHandleIntent
	 * would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1589575378_d7b9f1ba56_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = ignore actual age
		return load;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale or cancelled, or when the loader
	 * reports cancelling. The reason is left in status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field rather than a local so onStartCommand and onDestroy can set its
		// cancel mode from the main thread.
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				long t0 = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isCancelling()) {
					// Age is measured from the moment loading started. For example, t0 = 100000000
					// and timestamp = 13600000 give an age of 86400000, which does not exceed
					// the one-day default, so the playlist is accepted. A negative age means the
					// file timestamp is ahead of the clock, and it is treated as stale.
					long age = t0 - loader.timestamp;
					// A maxAge of 0 or below skips the check, so the age test runs only for a
					// positive limit.
					if((maxAge > 0)&&((age < 0L)||(age > maxAge))) { // future touched or too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Works without a running service because it reads the persisted value; it returns UNKNOWN
	 * when the key has never been written. The stored string must be a constant name, as setStatus
	 * writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper cn) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cn.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Adds the trailing dot, which matches the start of every action and broadcast action built
	 * from PREFIX.
	 */
	public static String getActionPrefix() {
		return PREFIX+".";
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING; the error broadcast omits
	 * the filename when it is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(	(playlist == null) || (filename == null) || "".equals(filename) ) { // can't save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left by an earlier LOAD; onDestroy leaves it alone while status
			// is SAVING.
			loader = new PlaylistLoader(playlist);
			if(loader != null) {
		    	try {
		    		loader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    		broadcastSaved(filename);
		    	} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
		    	}
			}
		}
	}	
	
	/**
	 * The field is set before the commit, and commit() writes synchronously, so a readStatus right
	 * after this returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if(ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BR_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BR_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cn) {
		PlaylistStatus status = readStatus(cn);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, so they report the last recorded step even when no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cn) {
		PlaylistStatus status = readStatus(cn);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
	
	static boolean isSavingOrExpanding(ContextWrapper cn) {
		PlaylistStatus status = readStatus(cn);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a file being written is allowed to finish; only
		// a loader that is loading or saving gets the cancel mode.
		if((status != PlaylistStatus.SAVING)&&(loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = CancelMode.CANCELLED;
		}
		if((expander != null) && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a null or empty name
				// moves it straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Besides the flag, it checks the loader and any expander left by an earlier
				// EXPAND in the same service instance.
				if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null)  && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist means status holds the reason, such as STALE, NOT_FOUND or
					// ERROR_LOADING; it stays LOADING when the loader reported cancelling without
					// being cancelled.
					if(playlist != null) {
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BR_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is updated before the broadcast so receivers can read it
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BR_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes one read of the static so a concurrent setCurrentPlaylist cannot change
				// the playlist during the expansion.
				final Playlist playlist = currentPlaylist;
				if(playlist != null) {
					Playlist result;
					String playlistId = playlist.id;
					// All four ids must be supplied; with the default 0, getStringArray finds no
					// resource and throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME); // filename to save after expansion
					// Needs the flag set and a non-empty filename. A null filename passes this
					// test, so with the flag set savePlaylist is called and records ERROR_SAVING.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						result = null;
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The source playlist's paths are copied so the built result keeps
								// them.
								expander.filesPath = playlist.filesPath;
								expander.descriptionsPath = playlist.descriptionsPath;
								expander.titlesPath = playlist.titlesPath;
								expander.trackTypesPath = playlist.trackTypesPath;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								result = null;
							}
						} else {
							result = null;
						}
					} else {
						result = null;
					}
					// Checked after build because a CANCEL on the main thread can call
					// expander.cancel() while the tracks are being added.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which also replaces
							// currentPlaylist just below.
							AudioService.onPlaylistExpanded(result);
							if(result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BR_ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so the status goes from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if(save) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist either keeps this SAVING or replaces it with ERROR_SAVING when
				// there is no current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
   	public int onStartCommand (Intent intent, int flags, int startId) {
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.cancelMode = CancelMode.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		} 
		return super.onStartCommand(intent, flags, startId);
	}
	
}
