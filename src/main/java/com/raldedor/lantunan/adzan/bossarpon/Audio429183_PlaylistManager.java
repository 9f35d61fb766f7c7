/*
 * An IntentService that loads a playlist from a private file, expands it from string-array
 * resources, and saves it back, all on its worker thread. Each step sets a status that is kept in
 * shared preferences, so the static isLoading-style checks can read it from other components, and
 * it reports results through local broadcasts. The static currentPlaylist links the actions: LOAD
 * and EXPAND replace it, while EXPAND and SAVE work on it, so one of them or setCurrentPlaylist
 * must run first. CANCEL is handled in onStartCommand on the main thread by setting flags and
 * cancelling the current store or expander, which the worker checks after each step.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.raldedor.lantunan.adzan.bossarpon.Playlist.PlaylistExpander;
import com.raldedor.lantunan.adzan.bossarpon.Playlist.PlaylistExpander.State;
import com.raldedor.lantunan.adzan.bossarpon.Playlist.PlaylistStore;
import com.raldedor.lantunan.adzan.bossarpon.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio429183_PlaylistManager extends IntentService {

	private   LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with the static getters.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker sets it.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	/**
	 * Set by CANCEL on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced at each load or save, so CANCEL and onDestroy act on the latest store.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;

	public Audio429183_PlaylistManager() {
		super("Audio429183_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
	 * one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio429183_PlaylistManager.class);
		i.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * The result is null when the file is stale, missing or unreadable, or when the store was
	 * cancelled or failed. In that last case the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// now is taken before the load, so age counts from the start of the read.
				if (!playlistStore.isCancelled() && !(playlistStore.state == StoreState.FAILED)) {
					long age = now - playlistStore.timestamp;
					// Example: maxAge one day and a timestamp two days old give STALE. A timestamp
					// in the future (negative age) is stale too.
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
						setStatus(ExpandStatus.STALE);
					} else {
						playlist = new Playlist(playlistStore, this);
						setStatus(ExpandStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(ExpandStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ExpandStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	static ExpandStatus readStatus(ContextWrapper contextWrapper) {
		ExpandStatus value = ExpandStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences("com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager", Context.MODE_PRIVATE);
		if ( pref != null && pref.contains( "STATUS")) {
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			return ExpandStatus.valueOf(pref.getString( "STATUS", ExpandStatus.UNKNOWN.name()));
		}
		return value;
	}

	public static String getActionPrefix() {
		return "com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		DataOutputStream dos;

		// A null playlist or a null or empty filename reports ERROR_SAVING without touching any
		// file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(ExpandStatus.SAVING);
		playlistStore = new PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			// Marking WRITING lets CANCEL set the store to CANCELLED during the write.
			playlistStore.state = StoreState.WRITING;
			dos = null;
			try {
				dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistStore.write(dos);
				playlistStore.state = StoreState.DONE;
			} catch (IOException e) {
				playlistStore.state = StoreState.FAILED;
				// The rethrow makes the finally block close the stream and the outer catch report
				// the error. An IOException from flush or close lands there too.
				throw e;
			} finally {
				if (dos != null) {
					dos.flush();
					dos.close();
				}
			}
			setStatus(ExpandStatus.SAVED);
			Intent broadcastComplete = new Intent();
			broadcastComplete.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastComplete.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastComplete.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastComplete);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, since success returns above.
		setStatus(ExpandStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(ExpandStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences( "com.raldedor.lantunan.adzan.bossarpon.Audio429183.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString( "STATUS", status.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastError = new Intent();
		broadcastError.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carries the reason for the error, so callers set it before calling this.
		broadcastError.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastError.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastError.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(broadcastError);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == ExpandStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		ExpandStatus value = readStatus(contextWrapper);
		return value == ExpandStatus.LOADING || value == ExpandStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		ExpandStatus value = readStatus(contextWrapper);
		return value == ExpandStatus.SAVING || value == ExpandStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is busy reading or writing is marked cancelled, except while a save is in
		// progress; a pending or running expansion is cancelled.
		if (status != ExpandStatus.SAVING && playlistStore != null) {
			if (playlistStore.state == StoreState.READING
					|| playlistStore.state == StoreState.WRITING) {
				playlistStore.state = StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == State.PENDING
					|| playlistExpander.state == State.EXPANDING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(ExpandStatus.LOADING);
				final String filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME");
				// One day applies when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A load counts as cancelled if CANCEL arrived, if its store was cancelled, or if
				// an expander kept from an earlier EXPAND in this instance was cancelled.
				if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())) {
					if (!(playlistExpander != null && playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastComplete = new Intent();
							broadcastComplete.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastComplete.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastComplete.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", filename);
							broadcastComplete.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastComplete);
						} else {
							Intent broadcastComplete = new Intent();
							broadcastComplete.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastComplete.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the store failed or was cancelled without throwing.
							broadcastComplete.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.STATUS", status.name());
							broadcastComplete.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastComplete);
						}
					} else {
						setStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(ExpandStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(ExpandStatus.EXPANDING);
				Playlist result = null;
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String filename = null;
				String playlistId = playlist.id;

				// An absent extra gives 0, and getStringArray rejects 0 with
				// Resources.NotFoundException.
				int withFilesResId = intent.getIntExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILES_RES_ID", 0);
				int withTitlesResId = intent.getIntExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.TITLES_RES_ID", 0);
				int withDescriptionsResId = intent.getIntExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int withTrackTypeResId = intent.getIntExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME");
				// A null filename still passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(ExpandStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(withFilesResId);
							String[] titles = resources.getStringArray(withTitlesResId);
							String[] descriptions = resources.getStringArray(withDescriptionsResId);
							String[] trackTypes = resources.getStringArray(withTrackTypeResId);
							// The expander takes its settings from the current playlist. Only the
							// track data comes from the four parallel resource arrays.
							playlistExpander.baseUri = playlist.baseUri;
							playlistExpander.defaultArtist = playlist.defaultArtist;
							playlistExpander.defaultAlbum = playlist.defaultAlbum;
							playlistExpander.defaultYear = playlist.defaultYear;
							playlistExpander.path = playlist.folder;
							playlistExpander.expandMode = playlist.expandMode;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;
							result = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}
				// Cancellation wins over a result that was already produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(ExpandStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (result != null) {
					setStatus(ExpandStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					Intent broadcastComplete = new Intent();
					broadcastComplete.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastComplete.addCategory(Intent.CATEGORY_DEFAULT);
					// The order is: AudioService is told, then currentPlaylist is replaced, then
					// the broadcast goes out. Saving comes last and writes the expanded playlist
					// under the given filename.
					currentPlaylist = result;
					broadcastComplete.putExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.PLAYLIST_ID", result.id);
					broadcastManager.sendBroadcast(broadcastComplete);
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(ExpandStatus.SAVING);
				String filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever playlist is current; with none it reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread even while
			// onHandleIntent is busy with an earlier intent. The intent is still passed to super,
			// which queues it, but onHandleIntent does nothing with it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
