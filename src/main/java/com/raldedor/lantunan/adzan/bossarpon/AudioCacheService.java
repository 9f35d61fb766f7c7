/*
 * Keeps an in-memory map of cached audio items keyed by their source URI, and hands the actual
 * work to other services: FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for
 * writing and reading a cache file, and AudioCacheUpdater for recording downloads that belong to
 * another cache file. Requests arrive either as intent actions in onStartCommand or as
 * AudioCacheApi calls on a bound instance. The results come back as local broadcasts to the four
 * receivers registered in onCreate. Those receivers update item state and send
 * AudioCache.broadcast events. The shared state is cacheMap and currentFile (the active cache),
 * the static cacheMaps registry that maps cache file names to maps, and pendingDownloads with
 * activeDownloads, which keep the service in the foreground until every download it started has
 * ended and then trigger a save.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating to the current cacheMap, with a neutral fallback when
 * that map is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the cache file that cacheMap belongs to. Each new download is tagged with it, so a
	 * download broadcast counts as current only while the name still matches. An empty value makes
	 * saves and loads with no file name do nothing.
	 */
	String currentFile = "";
	
	/**
	 * Number of downloads started by getDownloadPermission that have not yet ended. Every end path
	 * decrements it and clamps it at 0. Reaching 0 saves the current cache and leaves the
	 * foreground.
	 */
	private int activeDownloads;
	/**
	 * In-process broadcast manager, used both to register the receivers and to send every
	 * AudioCache.broadcast event, so only receivers in this app process see them.
	 */
	LocalBroadcastManager broadcaster;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Cache file name currently being saved, or empty when no save is running. saveFile refuses a
	 * second save of the same name until AudioCacheSaverReceiver clears it.
	 */
	private String savingFile;
	/**
	 * Wall-clock time of the last item change. Together with lastSaveTime it decides whether there
	 * is unsaved data.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Source URIs of downloads in flight. The set is created on first add and set back to null
	 * once it becomes empty, so every check must handle null.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * A non-empty value here is loaded as soon as the running save ends, whether it succeeded, was
	 * cancelled or failed. Loading that same name clears it.
	 */
	private String pendingLoadFile = "";
	/**
	 * Cache file name currently being loaded. Loader broadcasts for any other name are ignored,
	 * and loadFile will not restart a load for this name.
	 */
	private String loadingFile;
	/**
	 * Optional extra listener. statusCallback forwards every item status change to it when it is
	 * non-null.
	 */
	private StatusListener statusListener;
	
	/**
	 * Static registry shared by all instances, keyed by cache file name. It is created on first
	 * registration. ConcurrentHashMap accepts no null keys or values, so registerCache removes the
	 * entry instead of storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Turns the map's own delete results into a DELETED broadcast, or into an ERROR broadcast that
	 * carries a localized message with the path.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		
		@Override
		public void onDeleted(String originalFileName, String path, boolean success) {
			if (success) {
				sendDeleted(originalFileName, path);
			} else {
				sendErrorMessage(originalFileName, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The active map. switchCache and a merging load can replace it, and onDestroy sets it to
	 * null, which is why the API methods check it before use.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
								
	/**
	 * Every status change stamps lastChangeTime, so any change counts as unsaved. It then
	 * broadcasts STATUS_CHANGE and forwards the change to statusListener.
	 */
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
		
		@Override
		public void onStatusChanged(String originalFileName, CacheItem.DownloadState state) {
			lastChangeTime = System.currentTimeMillis();
			sendStatusChange(originalFileName, state);
			if (statusListener != null) {
				statusListener.onStatusChanged(originalFileName, state);
			}
		}
	};
	
	/**
	 * A null or empty key is ignored. A null value removes the entry for that key instead of
	 * storing it.
	 */
	public static void registerCache(String key, AudioCacheMap value) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(key, value);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound from the "AudioCacheService" preferences. The key
     * must not be null, because its length is read first. An empty key or a missing flag gives
     * false.
     */
    static boolean isNotFound(Context context, String key) {
		int keyLength = key.length();
		boolean notFound = false;
		if (keyLength > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
		return notFound;
	}

    /**
     * Persists a "notfound_" flag for the cache file name. apply() writes asynchronously, but
     * isNotFound sees the new value at once through the same preferences object.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEdit = prefs.edit();
                if (prefEdit != null) {
                    prefEdit.putBoolean("notfound_" + key, true);
                    prefEdit.apply();
                }
            }
        }
    }

    /**
     * Both values are System.currentTimeMillis stamps. For example, a change at 1000 after a save
     * at 900 gives true, and equal stamps give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance through LocalBinder and call the AudioCacheApi methods
		// directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
        // From API 26, notifications need a channel. The id "audio_cache" must match the one used
        // in getNotificationBuilder, or the foreground and progress notifications have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
		
		// The field initializer already creates a map. This only replaces a missing map or the
		// shared EMPTY one, so status changes are not written into the EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		cacheMap.statusListener = statusCallback;
		// Each receiver is registered only if it does not exist yet, so it is never registered
		// twice. onDestroy unregisters each one and sets it back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			FileDownloaderReceiver receiver = this.downloaderReceiver;
			if (receiver != null) {
				broadcaster.registerReceiver(receiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.raldedor.lantunan.adzan.bossarpon.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			AudioCacheSaverReceiver receiver = saverReceiver;
			if (receiver != null) {
				broadcaster.registerReceiver(receiver, filter);
				// savingFile starts as null and becomes "" only here. This gives the equals checks
				// in saveFile and in the saver receiver a defined idle value.
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.raldedor.lantunan.adzan.bossarpon.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			AudioCacheLoaderReceiver receiver = loaderReceiver;
			if (receiver != null) {
				broadcaster.registerReceiver(receiver, filter);
				// loadingFile likewise becomes "" here, so loadFile and the loader receiver
				// compare against an empty name instead of null.
				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.raldedor.lantunan.adzan.bossarpon.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.raldedor.lantunan.adzan.bossarpon.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			AudioCacheUpdaterReceiver receiver = updaterReceiver;
			if (receiver != null) {
				broadcaster.registerReceiver(receiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed first, so no broadcast reaches the service while it shuts
		// down.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// saveCurrent must run before cacheMap is cleared, because saveFile registers and saves
		// that map.
		saveCurrent();
		// The map may stay in the static registry after the service is gone. Detaching both
		// listeners stops it from calling back into the destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	/**
	 * Saves only when something changed since the last successful save. If currentFile is empty,
	 * saveFile does nothing.
	 */
	private void saveCurrent() {
		if (hasUnsavedChanges()) {
			saveFile(currentFile, cacheMap);
		}
	}
	
	/**
	 * Skips a null or empty name, a null map, or a name whose save is already running. Otherwise
	 * it puts the map in the registry under the file name and starts AudioCacheSaver with only
	 * that name as an extra. ContextCompat starts it as a foreground service on API 26 and later.
	 */
	private void saveFile(String fileName, AudioCacheMap data) {
		if (fileName != null && fileName.length() > 0 && data != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, data);
                intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME", fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
		}
	}

	/**
	 * Returns null for a null or empty key, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(key);
        }
        return result;
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * START and SET_ITEM do nothing here. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
	 * no FILENAME extra is given. START_NOT_STICKY means the system does not restart the service
	 * after killing it unless new intents arrive.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.raldedor.lantunan.adzan.bossarpon.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.raldedor.lantunan.adzan.bossarpon.AudioCache.action.SAVE_CACHE")) {
			String serviceFileName = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
			if ((serviceFileName == null || serviceFileName.length() == 0)
					&& currentFile != null && currentFile.length() > 0) {
				serviceFileName = currentFile;
			}
			// With ONLY_IF_CHANGED set and no change since the last save, the save is skipped.
			// Without that extra, the cache is always saved when a name is available.
			boolean onlyIfChanged = intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(serviceFileName);
			}
		} else if (action.equals("com.raldedor.lantunan.adzan.bossarpon.AudioCache.action.LOAD_CACHE")) {
			String serviceFileName = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
			if ((serviceFileName == null || serviceFileName.length() == 0)
					&& currentFile != null && currentFile.length() > 0) {
				serviceFileName = currentFile;
			}
			loadFile(serviceFileName);
		} else if (action.equals("com.raldedor.lantunan.adzan.bossarpon.AudioCache.action.SET_ITEM")) {
			// Ignored here
		} else if (action.equals("com.raldedor.lantunan.adzan.bossarpon.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI");
			// The OVERWRITE extra becomes getDownloadPermission's doDownload flag, so true forces
			// a new download even when a cached copy exists.
			boolean overwrite = intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY_INTENT");
			getDownloadPermission(fromUri, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.raldedor.lantunan.adzan.bossarpon.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * When the name has no registered map, a new empty map is registered under it and the loader
	 * is started, and its contents arrive later through a LOADED broadcast. Otherwise the
	 * registered map is reused with this service's listeners. If saveBeforeSwitch is set, the
	 * current map's entries are merged into it first. currentFile changes in both cases.
	 */
	final void switchCache(String serviceFileName, boolean saveBeforeSwitch) {
		AudioCacheMap savedMap = getCache(serviceFileName);
		if (savedMap == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = statusCallback;
			// Create the saved cache in memory and try to load it
			registerCache(serviceFileName, cacheMap);
			loadFile(serviceFileName);
		} else {
			savedMap.deleteListener = mapDeleteListener;
			savedMap.statusListener = statusCallback;
			if (saveBeforeSwitch && cacheMap != null && savedMap != cacheMap) {
				savedMap.merge(cacheMap);
			}
			// Switch the current cache to the serviceFileName
			cacheMap = savedMap;
		}
		currentFile = serviceFileName;
	}
	
	/**
	 * Returns true when the URI is already pending, when a cached copy exists on disk and
	 * doDownload is false, or when a download was started. Returns false with no map, an empty
	 * name, or when ConnectionPolicy disallows it. Only a started download is counted and puts
	 * the service in the foreground.
	 */
	public final boolean getDownloadPermission(
			final String originalFileName, 
	   final boolean doDownload,
	   final boolean autoplay, 
	   final PendingIntent pendingIntent) {
		// A URI already in flight is not queued again and is not counted twice in activeDownloads.
		if (isDownloading(originalFileName)) {
			return true;
		}
		
		if (cacheMap != null && originalFileName != null && originalFileName.length() > 0) {
			// A map entry alone is not enough for the cached case: if the file is missing on disk,
			// control falls through and the item is downloaded again.
			if (!doDownload && cacheMap.isCached(originalFileName)) {
				String targetPath = cacheMap.getFilePath(originalFileName);
				File targetFile = new File(targetPath);
				if (targetFile.exists()) {
					cacheMap.setStatus(originalFileName, CacheItem.DownloadState.READY);
					Intent intent = new Intent();
					intent.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", originalFileName);
					intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH", targetPath);
					broadcaster.sendBroadcast(intent);
					return true;
				}
			}
			// When ConnectionPolicy.isAllowed() returns false, nothing is queued and the item's
			// status is left unchanged.
			if (ConnectionPolicy.isAllowed()) {
				// setStatus goes through statusCallback, so queuing also marks the cache as
				// changed and broadcasts STATUS_CHANGE.
				cacheMap.setStatus(originalFileName, CacheItem.DownloadState.QUEUED);
				File cacheDir = new File(cacheMap.getCacheDirectory());
				cacheDir.mkdirs();
				// A new file name is stored before the intent is built, so getFilePath below
				// already returns the path the downloader must write to. The result of mkdirs is
				// ignored, so an existing directory does no harm.
				String tempFileName = cacheMap.generateFileName(originalFileName);
				cacheMap.setFileName(originalFileName, tempFileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", originalFileName);
				intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH", cacheMap.getFilePath(originalFileName));
				intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file that is active now. FileDownloaderReceiver
				// compares this tag with currentFile to tell whether the result still belongs to
				// the active cache.
				intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// The downloader always gets OVERWRITE false, whatever doDownload was. A fresh
				// name was generated above in any case.
				intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.OVERWRITE", false);
				ArrayList<String> blockedContentTypes = new ArrayList<String>();
				blockedContentTypes.add("text/html");
				intent.putStringArrayListExtra("com.raldedor.lantunan.adzan.bossarpon.extra.UNACCEPTABLE_MIME_TYPES",
						blockedContentTypes);
				startService(intent);
				activeDownloads++;
				// The same notification id is used for the progress notifications, so later
				// progress updates replace this foreground notification.
				startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
				addPendingDownload(originalFileName);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	final void saveCache(String saveFileName) {
		saveFile(saveFileName, cacheMap);
	}
	
	/**
	 * ArraySet holds no duplicates, so a DOWNLOADING broadcast for a URI that is already tracked
	 * does not add it again.
	 */
	private void addPendingDownload(String originalFileName) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(originalFileName);
	}
	
	final boolean isDownloading(String originalFileName) {
		return pendingDownloads != null &&
				originalFileName != null &&
				pendingDownloads.contains(originalFileName);
	}
	
	/**
	 * Handles AudioCacheLoader results. Broadcasts about a file other than the active or loading
	 * one are mostly ignored, except for the merge-and-delete variants.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					return;
				}
				boolean mergeAndDelete = intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.MERGE_AND_DELETE", false);
				
				// Merge-and-delete is only accepted for a file other than currentFile whose map is
				// registered. The current entries are merged into that map, and it then becomes
				// the active map under currentFile. Its old file is deleted in the background,
				// flagged as not found and dropped from the registry. Without a registered map
				// nothing happens and no LOADED is sent.
				if (mergeAndDelete) {
					boolean deleted = false;
					if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
						AudioCacheMap mergeMap = AudioCacheService.getCache(filename);
						if (mergeMap != null) {
							mergeMap.deleteListener = mapDeleteListener;
							mergeMap.statusListener = statusCallback;
							if (mergeMap != cacheMap && cacheMap != null) {
								mergeMap.merge(cacheMap);
							}
							cacheMap = mergeMap;
							registerCache(currentFile, cacheMap);
							File cacheFile = getFileStreamPath(filename);
							String filePath = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public void onDeleted(boolean success) {
										// The result is ignored
									}
								}).execute(filePath);
							}
							AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            deleted = true;
						}
					}

					if (deleted) {
						// The merged contents exist only in memory, so they are stamped as changed
						// for the next save to write them.
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
					}
					return;
				} else {
					// A plain load is applied only while its file is still currentFile.
					// switchCache then picks up the map registered under that name. A load for any
					// other name is ignored.
					if (filename.equals(currentFile)) {
						switchCache(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					sendCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
			} else if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.MERGE_AND_DELETE", false);
				// Loader errors during a merge are dropped without any broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * loadingFile is set before startService so a repeated request for the same name is ignored
	 * until the loader reports back.
	 */
	final void loadFile(String serviceFileName) {
		if (serviceFileName != null && serviceFileName.length() > 0) {
			if (!serviceFileName.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME", serviceFileName);
				loadingFile = serviceFileName;
				startService(intent);
                if (serviceFileName.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
		}
	}
	
	/**
	 * Handles FileDownloader broadcasts. A result counts as current when its AUDIO_CACHE_FILENAME
	 * tag equals currentFile. Otherwise it is still handled if the active map happens to contain
	 * the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentCache = false;
			
			// Does the intent correspond to the current cache?
			if (cacheFileName != null && cacheFileName.equals(currentFile)) {
				forCurrentCache = true;
			}
			
			if ("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 ||
						!forCurrentCache && !cacheMap.hasItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH");
				// A download started elsewhere is also tracked from here on, so its end is matched
				// in isDownloading later.
				cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADING);
				addPendingDownload(fromUri);
				sendDownloading(fromUri, toPath);
			}
			
			if ("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0) {
					return;
				}
				// When the current map knows the item, it is marked downloaded and the autoplay
				// PendingIntent is fired. A cancelled PendingIntent is ignored.
				if (forCurrentCache || cacheMap.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH");
					
					cacheMap.setDownloaded(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY", false);

					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e1) {
								// Ignored
							}
						}
					}

					// inUse must be computed before the URI leaves pendingDownloads, because
					// isDownloading is false once it has been removed.
					boolean inUse = forCurrentCache || isDownloading(fromUri);
					
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					sendDownloaded(fromUri, toPath);
					
					// When the last counted download ends, the current cache is saved and
					// stopForeground(true) removes the notification.
					if (inUse) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
				// Results tagged with another cache file are forwarded to AudioCacheUpdater with
				// all original extras plus KEY and PATH, so that file records the download. If the
				// active map lacked the item, the count for it is only released when the updater
				// reports back.
				if (!forCurrentCache) {
					// The download belongs to another cache file: let the updater record it there
					String toPath = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH");
					if (cacheFileName != null && !cacheFileName.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							toPath != null && !toPath.isEmpty()) {
						Intent saveIntent = new Intent("com.raldedor.lantunan.adzan.bossarpon.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							saveIntent.putExtras(intent.getExtras());
						}
						saveIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUDIO_CACHE_FILENAME", cacheFileName);
						saveIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.KEY", fromUri);
						saveIntent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
					}
				}
			}
			
			if ("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 ||
						!forCurrentCache && !cacheMap.hasItem(fromUri)) {
					return;
				}
				long progressBytes = intent.getLongExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TOTAL_BYTES", 0L);

                String filePath = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH");
                // Shows only the last path segment, split at '/' or else at '\'. For example,
                // "/cache/a/b.mp3" gives "b.mp3", and a path with no separator is shown whole.
                String fileName = "";
                if (filePath != null) {
                    int slashPos = filePath.lastIndexOf('/');
                    if (slashPos < 0) {
                        slashPos = filePath.lastIndexOf('\\');
                    }
                    if (slashPos >= 0) {
                        fileName = filePath.substring(slashPos + 1);
                    } else {
                        fileName = filePath;
                    }
                }
                // The byte counts are cast to int for NotificationCompat's max and progress
                // values, with a determinate bar.
                Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			
			if ("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 ||
						!forCurrentCache && !cacheMap.hasItem(fromUri)) {
					return;
				}
				cacheMap.setStatus(fromUri, CacheItem.DownloadState.CANCELLED);
				// A cancelled download releases its slot only when it belongs to the current cache
				// or is being tracked. An unrelated cancellation leaves the count untouched.
				boolean inUse = forCurrentCache || isDownloading(fromUri);
				if (inUse) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
			
			if ("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 ||
						!forCurrentCache && !cacheMap.hasItem(fromUri)) {
					return;
				}
				cacheMap.setStatus(fromUri, CacheItem.DownloadState.ERROR);
				String message = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE is passed on in an ERROR broadcast without a FILE
				// extra. Otherwise the generic error with an empty FILE is sent.
				if (message != null && message.length() > 0) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.ERROR");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE", message);
					broadcaster.sendBroadcast(broadcast);
				} else {
					sendError();
				}
				boolean inUse = forCurrentCache || isDownloading(fromUri);
				if (inUse) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater results for downloads that were forwarded because they belonged to
	 * another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.KEY");
				if (key == null || key.length() == 0) {
					return;
				}
				
				String path = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PATH");

				boolean autoplay = intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY", false);

				if (autoplay) {
					PendingIntent pendingIntent = intent.getParcelableExtra("com.raldedor.lantunan.adzan.bossarpon.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e1) {
							// Ignored
						}
					}
				}

				// A tracked key releases its download slot. Either way, DOWNLOADED is broadcast
				// with the recorded path.
				if (isDownloading(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					sendDownloaded(key, path);
					
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				} else {
					sendDownloaded(key, path);
				}
				
			} else if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.KEY");
				if (key == null || key.length() == 0) {
					return;
				}
				
				// Cancellation and errors from the updater send no broadcast. They only release
				// the slot of a tracked key.
				if (isDownloading(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}

				
			} else if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.KEY");
				if (key == null || key.length() == 0) {
					return;
				}
				
				if (isDownloading(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver results. Each branch acts only for the file recorded in savingFile,
	 * then clears it and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile)) {
					return;
				}
				// Only a successful save advances lastSaveTime. After a cancelled or failed save,
				// the changes still count as unsaved and a later saveCurrent retries.
				lastSaveTime = System.currentTimeMillis();
				sendSaved(filename);
				savingFile = "";
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					loadFile(pendingLoadFile);
					pendingLoadFile = "";
				}
			} else if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					sendCancelled(filename);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if ("com.raldedor.lantunan.adzan.bossarpon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					sendError();
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Returns true whenever the item is cached and the policy allows it, even though the file is
	 * deleted asynchronously and the result is only reported through DELETED or ERROR. If the file
	 * is already gone, the item is reset to not downloaded and READY at once. Returns false for a
	 * null map, an empty name, a disallowed policy or an uncached item.
	 */
	public final boolean deleteCachedFile(final String originalFileName) {
		if (cacheMap != null && originalFileName != null && originalFileName.length() > 0 &&
				ConnectionPolicy.isAllowed() && cacheMap.isCached(originalFileName)) {
			final String fileName = cacheMap.getFilePath(originalFileName);
			if (fileName != null && fileName.length() > 0) {
				File cachedFile = new File(fileName);
				if (cachedFile.exists()) {
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							if (success) {
								cacheMap.setDownloaded(originalFileName, false);
								cacheMap.setStatus(originalFileName, CacheItem.DownloadState.READY);
								sendDeleted(originalFileName, fileName);
							} else {
								sendErrorMessage(originalFileName, getString(R.string.unable_to_delete_file, fileName));
							}
						}
					});
					deleter.execute(fileName);
					return true;
				} else {
					cacheMap.setDownloaded(originalFileName, false);
					cacheMap.setStatus(originalFileName, CacheItem.DownloadState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Without a map, this returns CacheItem.empty() instead of null.
	 */
	public final CacheItem getItem(String originalFileName) {
		if (cacheMap != null) {
			return cacheMap.getItem(originalFileName);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String originalFileName) {
		if (cacheMap != null) {
			return cacheMap.hasItem(originalFileName);
		}
		return false;
	}

	public final boolean isCached(String originalFileName) {
		if (cacheMap != null) {
			return cacheMap.isCached(originalFileName);
		}
		return false;
	}

	public final String getFilePath(String originalFileName) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(originalFileName);
		}
		return "";
	}

	/**
	 * Passes doDownload false, so an existing cached file is reused and only ALREADY_IN_CACHE is
	 * broadcast.
	 */
	public final boolean downloadFile(String url) {
		return getDownloadPermission(url, false, false, null);
	}
	
	public final void setStatus(String originalFileName, CacheItem.DownloadState downloadState) {
		if (cacheMap != null) {
			cacheMap.setStatus(originalFileName, downloadState);
		}
	}
	
	public final void setDownloaded(String originalFileName, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(originalFileName, downloaded);
		}
	}
	
	public final void setProgress(String originalFileName, int downloadProgress) {
		if (cacheMap != null) {
			cacheMap.setProgress(originalFileName, downloadProgress);
		}
	}
	
	final void sendLoaded(String serviceFileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME", serviceFileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	final void sendCancelled(String serviceFileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME", serviceFileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	void sendSaved(String serviceFileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILENAME", serviceFileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	final void sendDownloaded(String key, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", key);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcast);
	}
	
	void sendDownloading(String key, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", key);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcast);
	}
	
	final void sendDeleted(String key, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", key);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH", path);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * The generic error carries an empty FILE extra and no message. sendErrorMessage fills in
	 * both.
	 */
	final void sendError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILE", "");
		broadcaster.sendBroadcast(broadcast);
	}
	
	final void sendErrorMessage(String serviceFileName, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILE", serviceFileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * The state is sent as its enum constant name, not as an ordinal.
	 */
	void sendStatusChange(String key, CacheItem.DownloadState state) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.raldedor.lantunan.adzan.bossarpon.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.STATUS", state.name());
		broadcast.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FILE", key);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * The builder is created once and reused, so text and progress set by one caller stay on it
	 * for later builds. For example, the foreground notification built in getDownloadPermission
	 * resets the text to "" but keeps any earlier progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
