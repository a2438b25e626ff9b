package com.vellelin.terbaik.myapp;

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
 * Сервис кэша аудиофайлов: скачивает файлы, хранит карту кэша
 * и рассылает локальные широковещательные сообщения о её состоянии.
 */

public class AudioCacheService extends Service implements CacheListener
{
	/**
	 * Actions handled by onStartCommand; START and SET_ITEM are accepted but do nothing.
	 */
	public static final String ACTION_START = "com.vellelin.terbaik.myapp.AudioCache.action.START";

	public static final String ACTION_DOWNLOAD = "com.vellelin.terbaik.myapp.AudioCache.action.DOWNLOAD";

	public static final String ACTION_DELETE = "com.vellelin.terbaik.myapp.AudioCache.action.DELETE";

	public static final String ACTION_SAVE_CACHE = "com.vellelin.terbaik.myapp.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_LOAD_CACHE = "com.vellelin.terbaik.myapp.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_SET_ITEM = "com.vellelin.terbaik.myapp.AudioCache.action.SET_ITEM";

	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
	 * receivers in this process.
	 */
	static final String BROADCAST_DOWNLOADED = "com.vellelin.terbaik.myapp.AudioCache.broadcast.DOWNLOADED";

	public static final String BROADCAST_LOADED = "com.vellelin.terbaik.myapp.AudioCache.broadcast.LOADED";

	public static final String BROADCAST_SAVED = "com.vellelin.terbaik.myapp.AudioCache.broadcast.SAVED";

	public static final String BROADCAST_CANCELLED = "com.vellelin.terbaik.myapp.AudioCache.broadcast.CANCELLED";

	static final String BROADCAST_DELETED = "com.vellelin.terbaik.myapp.AudioCache.broadcast.DELETED";

	public static final String BROADCAST_ERROR = "com.vellelin.terbaik.myapp.AudioCache.broadcast.ERROR";

	public static final String BROADCAST_STATUS_CHANGE = "com.vellelin.terbaik.myapp.AudioCache.broadcast.STATUS_CHANGE";

	static final String BROADCAST_DOWNLOADING = "com.vellelin.terbaik.myapp.AudioCache.broadcast.DOWNLOADING";

	static final String BROADCAST_ALREADY_IN_CACHE = "com.vellelin.terbaik.myapp.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String EXTRA_TO_PATH = "com.vellelin.terbaik.myapp.extra.TO_PATH";

	public static final String EXTRA_FROM_URI = "com.vellelin.terbaik.myapp.extra.FROM_URI";

	public static final String EXTRA_OVERWRITE = "com.vellelin.terbaik.myapp.extra.OVERWRITE";

	public static final String EXTRA_ERROR_MESSAGE = "com.vellelin.terbaik.myapp.extra.ERROR_MESSAGE";

	public static final String EXTRA_FILENAME = "com.vellelin.terbaik.myapp.extra.FILENAME";

	public static final String EXTRA_AUTOPLAY = "com.vellelin.terbaik.myapp.extra.AUTOPLAY";

	public static final String EXTRA_AUTOPLAY_INTENT = "com.vellelin.terbaik.myapp.extra.AUTOPLAY_INTENT";

	public static final String EXTRA_ONLY_IF_CHANGED = "com.vellelin.terbaik.myapp.extra.ONLY_IF_CHANGED";

	public static final String EXTRA_MERGE_AND_DELETE = "com.vellelin.terbaik.myapp.extra.MERGE_AND_DELETE";

	public static final String EXTRA_FILE = "com.vellelin.terbaik.myapp.extra.FILE";

	public static final String EXTRA_STATUS = "com.vellelin.terbaik.myapp.extra.STATUS";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.vellelin.terbaik.myapp.extra.AUDIO_CACHE_FILENAME";

	private static final String PREFS_NAME = "AudioCacheService";

	/**
	 * The same capacity is passed to every map created here.
	 */
	private static final int MAX_CACHE_SIZE = 1024;

	/**
	 * Cache maps by cache file name, shared with the saver and loader through registerCacheMap and
	 * getCacheMap.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * An empty name means the current cache is unnamed; selectFile then merges it into the chosen
	 * file.
	 */
	private String currentFileName = "";

	private String savingFileName;

	private String loadingFileName;

	private String pendingLoadFileName = "";

	private long lastSavedTime;

	private long lastChangeTime;

	private Set<String> pendingDownloads;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	// Внешний слушатель изменений статуса записей кэша
	private CacheListener.CacheEventListener listener;

	/**
	 * Number of downloads holding the service in foreground; it is raised in download and lowered
	 * on each counted result.
	 */
	private int activeDownloads;
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String cacheKey, String path, boolean ok)
		{
			// Deletions reported by the map itself are broadcast like those done by
			// deleteCachedFile.
			if (ok) broadcastDeleted(cacheKey, path);
			else broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * A map exists before onCreate; onCreate attaches the status listener to it.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
	private CacheListener.CacheEventListener statusListener = new CacheListener.CacheEventListener()
	{
		@Override
		public final void onStatusChanged(String cacheKey, CacheItem.CacheStatus status)
		{
			// Any status change marks the map as needing a save.
			lastChangeTime = System.currentTimeMillis();
			// Рассылаем широковещательное сообщение для подписчиков
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, cacheKey);
			localBroadcastManager.sendBroadcast(intent);
			// Уведомляем внешнего слушателя
			if (listener != null) listener.onStatusChanged(cacheKey, status);
		}
	};

	static int getMaxCacheSize()
	{
		return MAX_CACHE_SIZE;
	}

	/**
	 * The registry is static, so maps outlive a service instance and are shared by name. A null
	 * map removes the name, and an empty or null name is ignored.
	 */
	public static void registerCacheMap(String cacheFileName, AudioCacheMap cacheMap)
	{
		if ((cacheFileName == null) || (cacheFileName.length() <= 0)) return;
		if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
		if (audioCacheMaps != null)
		{
			if (cacheMap != null) audioCacheMaps.put(cacheFileName, cacheMap);
			else audioCacheMaps.remove(cacheFileName);
		}
	}

	public static AudioCacheMap getCacheMap(String cacheFileName)
	{
		if ((cacheFileName == null) || (cacheFileName.length() <= 0)) return null;
		if (audioCacheMaps == null) return null;
		return audioCacheMaps.get(cacheFileName);
	}

	/**
	 * Stores "notfound_" + cacheFileName as true in private preferences; loadAndMerge reads the
	 * same key.
	 */
	private static void markNotFound(Context context, String cacheFileName)
	{
		if ((cacheFileName == null) || (cacheFileName.length() <= 0)) return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) return;
		String key = "notfound_" + cacheFileName;
		edit.putBoolean(key, true);
		edit.apply();
	}

	/**
	 * The set is created on first use, and receivers set it back to null when it empties, so null
	 * means nothing is pending.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * Переводит сервис в foreground и увеличивает счётчик активных закачек.
	 */

	private void startForegroundNotification(Notification notification)
	{
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A second save of the file already being saved is skipped. savingFileName is cleared when the
	 * saver reports SAVED, CANCELLED or ERROR for that name. The map is registered so the saver
	 * can find it by filename.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if ((filename == null) || (filename.length() <= 0)) return;
		if (cacheMap == null) return;
		if (filename.equals(savingFileName)) return;
		Intent saver = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerCacheMap(filename, cacheMap);
		saver.putExtra(EXTRA_FILENAME, filename);
		saver.putExtra("com.vellelin.terbaik.myapp.extra.TIMESTAMP", System.currentTimeMillis());
		savingFileName = filename;
		ContextCompat.startForegroundService(this, saver);
	}

	/**
	 * If the registry already holds a map for fileName, that map is reused and takes this
	 * service's listeners; otherwise a fresh map is registered first and the file is loaded into
	 * it. When loadAndMerge is true the current map's entries go into the reused map, if the two
	 * differ, or into the fresh one, which is merged into the loaded file when LOADED arrives.
	 */
	private void switchTo(String fileName, boolean loadAndMerge)
	{
		// Загружаем заданный файл только в том случае, если его карты ещё нет в памяти
		AudioCacheMap newMap = AudioCacheService.getCacheMap(fileName);
		if (newMap == null)
		{
			// Загрузим заданный файл кэша
			AudioCacheMap oldMap = cacheMap;
			cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
			if (loadAndMerge && (oldMap != null)) cacheMap.mergeFrom(oldMap);
			cacheMap.listener = statusListener;
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			startLoader(fileName);
		}
		else
		{
			// Используем карту кэша из памяти
			newMap.deleteListener = deleteListener;
			newMap.listener = statusListener;
			if (loadAndMerge && (cacheMap != null) && (newMap != cacheMap))
			{
				newMap.mergeFrom(cacheMap);
			}
			cacheMap = newMap;
		}
		currentFileName = fileName;
	}

	private void saveCacheIfChanged()
	{
		if (isSaveNeeded())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String cacheKey, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, cacheKey);
		localBroadcastManager.sendBroadcast(intent);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The builder is built once and reused, so each progress update changes only the text
			// and the bar.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A second load of the file already loading is skipped. loadingFileName is cleared on LOADED
	 * for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
	 */
	final void startLoader(String filename)
	{
		if ((filename == null) || (filename.length() <= 0)) return;
		if (filename.equals(loadingFileName)) return;
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra(EXTRA_FILENAME, filename);
		loadingFileName = filename;
		startService(loader);
		// Отложенная загрузка этого же файла больше не нужна
		if (filename.equals(pendingLoadFileName)) pendingLoadFileName = "";
	}

	/**
	 * lastChangeTime is set by every status change and after a load. lastSavedTime is the time the
	 * save started, echoed back by the SAVED broadcast, so a change made while saving still counts.
	 */
	private boolean isSaveNeeded()
	{
		return lastChangeTime > lastSavedTime;
	}

	/**
	 * Устанавливает приоритет элемента кэша.
	 * @param cacheKey Ключ записи кэша (то есть исходный URI).
	 * @param priority Новое значение приоритета записи кэша.
	 */

	public final void setItemPriority(String cacheKey, int priority)
	{
		if (cacheMap != null) cacheMap.setPriority(cacheKey, priority);
	}

	/**
	 * Устанавливает статус записи кэша и меняет приоритет на заданный новый.
	 * @param cacheKey Ключ записи кэша (то есть исходный URI).
	 * @param priority Новое значение приоритета записи кэша.
	 * @param status Новый статус записи кэша.
	 */

	public final void setItemStatusWithPriority(String cacheKey, int priority, CacheItem.CacheStatus status)
	{
		if (cacheMap != null) cacheMap.setStatusWithPriority(cacheKey, priority, status);
	}

	/**
	 * Устанавливает произвольный статус записи в кэше.
	 * @param cacheKey Ключ записи кэша (то есть исходный URI).
	 * @param status Новый статус записи кэша.
	 */

	public final void setItemStatus(String cacheKey, CacheItem.CacheStatus status)
	{
		if (cacheMap != null) cacheMap.setStatus(cacheKey, status);
	}

	/**
	 * Устанавливает флаг для записи в кэше.
	 * @param cacheKey Ключ записи, то есть исходный URI.
	 * @param flag Значение флага.
	 */

	public final void setItemFlag(String cacheKey, boolean flag)
	{
		if (cacheMap != null) cacheMap.setFlag(cacheKey, flag);
	}

	@Override
	public final void setListener(CacheListener.CacheEventListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Добавляет запись с указанным URI к закачке.
	 * @param fromUri URI скачиваемого ресурса.
	 * @param overwrite Скачивать заново, даже если файл уже есть в кэше.
	 * @param autoPlay Нужно ли запустить воспроизведение по завершении загрузки.
	 * @param autoPlayIntent Отложенный интент, который нужно запустить по завершении скачивания.
	 * @return Возвращает ИСТИНУ, если файл уже в кэше, уже скачивается или задание на скачивание принято.
	 */

	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// A key already in pendingDownloads returns true before the foreground step, so a repeated
		// request does not raise activeDownloads again.
		if (isPending(fromUri)) return true;
		if (cacheMap == null) return false;
		if ((fromUri == null) || (fromUri.length() <= 0)) return false;
		// Нужно ли перезаписывать существующий файл
		if (!overwrite && cacheMap.isCached(fromUri))
		{
			// в кэше может быть битый файл, поэтому проверяем наличие файла в файловой системе
			String path = cacheMap.getFilePath(fromUri);
			if (new File(path).exists())
			{
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}
		// Без сети задание не принимаем
		if (!NetworkChecker.isConnected()) return false;
		// Only an accepted request goes foreground and raises activeDownloads by one, so that each
		// raise is lowered by the download's result.
		startForegroundNotification(getNotificationBuilder().setContentText("").build()); // Переместит сервис в класс foreground
		// Помечаем запись как поставленную в очередь
		cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		// Формируем путь к закачке
		File saveDir = new File(cacheMap.getDirectory());
		// The result of mkdirs is not checked; an existing tree is left as is.
		saveDir.mkdirs(); // создаём дерево каталогов, если его еще нет
		String path = cacheMap.generateFilePath(fromUri);
		cacheMap.setFilePath(fromUri, path);
		// Сохраняем файл в папке на диске
		Intent loadThis = new Intent(this, FileDownloader.class);
		loadThis.putExtra(EXTRA_FROM_URI, fromUri);
		loadThis.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
		loadThis.putExtra("com.vellelin.terbaik.myapp.extra.ACCEPT_HEADER", "audio/*");
		loadThis.putExtra(EXTRA_AUTOPLAY, autoPlay);
		// The receiver reads this extra from downloader broadcasts to tell results for the current
		// cache from results for other cache files.
		loadThis.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
		loadThis.putExtra("com.vellelin.terbaik.myapp.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoPlayIntent != null) loadThis.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
		// Не перетираем уже существующий файл!
		loadThis.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> contentTypes = new ArrayList<>();
		// Не принимаем ответы типа "text/html"
		contentTypes.add("text/html");
		loadThis.putStringArrayListExtra("com.vellelin.terbaik.myapp.extra.UNACCEPTABLE_MIME_TYPES", contentTypes);
		startService(loadThis);
		// The key is added after the service is started. It stays in the set until a DOWNLOADED,
		// CANCELLED or ERROR result (or the updater's result) removes it.
		addPendingDownload(fromUri);
		return true;
	}

	final boolean isPending(String fromUri)
	{
		if ((pendingDownloads != null) && (fromUri != null)) return pendingDownloads.contains(fromUri);
		return false;
	}

	/**
	 * Ставит файл в очередь на скачивание в кэш без перезаписи и автозапуска.
	 *
	 * @param fromURI URI файла, который требуется загрузить в кэш.
	 * @return ИСТИНА, если файл уже в кэше, уже скачивается или поставлен в очередь на загрузку.
	 */

	public final boolean downloadFile(String fromURI)
	{
		return download(fromURI, false, false, null);
	}

	/**
	 * Отменяет скачивание, если запись стоит в очереди или скачивается.
	 * @param fromUri URI ключ скачиваемого файла в локальном кэше.
	 */

	public final void cancelDownload(String fromUri)
	{
		if (cacheMap == null) return;
		if ((fromUri == null) || (fromUri.length() <= 0)) return;
		CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
		// Only queued or downloading entries are cancelled; the result comes back as a CANCELLED
		// broadcast from the downloader.
		if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) return;
		final Intent cancelIntent = new Intent("com.vellelin.terbaik.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
		cancelIntent.putExtra("com.vellelin.terbaik.myapp.extra.TIMESTAMP", System.currentTimeMillis());
		// Lets the CANCELLED result be matched to the current cache.
		cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
		startService(cancelIntent);
	}

	/**
	 * Удаляет скачанный файл записи кэша.
	 * @param cacheKey Ключ записи, то есть исходный URI локального кэша.
	 * @return Возвращает ИСТИНУ, если запрос удаления успешно принят.
	 */

	public final boolean deleteCachedFile(final String cacheKey)
	{
		if (cacheMap == null) return false;
		if (cacheKey == null || cacheKey.length() <= 0) return false;
		if (!NetworkChecker.isConnected()) return false;
		if (cacheMap.isCached(cacheKey))
		{
			final String path = cacheMap.getFilePath(cacheKey);
			if ((path != null) && (path.length() > 0))
			{
				// If the file is already gone, the entry is reset without a DELETED broadcast. The
				// method returns true for any cached key, even when the path is empty.
				if (new File(path).exists())
				{
					(new FileDeleter(new FileDeleter.FileDeleteListener()
					{
						@Override
						public final void onFileDeleted(boolean ok)
						{
							if (ok)
							{
								cacheMap.setFlag(cacheKey, false);
								cacheMap.setStatus(cacheKey, CacheItem.CacheStatus.READY);
								broadcastDeleted(cacheKey, path);
							}
							else
							{
								broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
							}
						}
					})).execute(path);
				}
				else
				{
					cacheMap.setFlag(cacheKey, false);
					cacheMap.setStatus(cacheKey, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Возвращает папку, в которой должен храниться кэш файлов. Папка может не существовать или быть пустой.
	 * @return Возвращает папку, в которой должны находиться все скачанные при помощи {@link AudioCacheService} файлы.
	 */

	public final String getCacheDirectory()
	{
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	/**
	 * Записывает карту кэша файлов на диск.
	 *
	 * @param filename Имя файла для записи кэша.
	 */

	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Меняет текущий кэш файлов и загружает записанные данные в память cacheMap.
	 *
	 * @param fileName Имя файла для чтения карты кэша.
	 */

	public final void selectFile(String fileName)
	{
		// If the current cache is named, it is registered and saved before switching without a
		// merge. If it is unnamed, its entries are merged into the selected cache instead.
		if (fileName.length() <= 0) return;
		if (cacheMap != null)
		{
			if (fileName.equals(currentFileName)) return;
			if ((currentFileName != null) && (currentFileName.length() > 0))
			{
				AudioCacheService.registerCacheMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			else
			{
				// Текущий кэш безымянный: переносим его данные в выбранный
				switchTo(fileName, true);
				return;
			}
		}
		switchTo(fileName, false);
	}

	/**
	 * Загружает другой файл кэша, чтобы слить его с текущим и затем удалить.
	 *
	 * @param filename Имя файла кэша, где хранятся прежние данные.
	 */

	public final void loadAndMerge(String filename)
	{
		// A file marked not found by an earlier merge is never requested again. The result arrives
		// as a LOADED or FILE_NOT_FOUND broadcast carrying EXTRA_MERGE_AND_DELETE.
		if (filename.length() <= 0) return;
		boolean notFound = false;
		{
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		if (notFound) return;
		if (filename.equals(currentFileName)) return;
		// Загружаем файл кэша для слияния с текущим
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the id must match the one used in
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared EMPTY map is never used as the working map.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
		}
		cacheMap.listener = statusListener;
		// Подписываемся на сообщения от закачки файлов
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.vellelin.terbaik.myapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.vellelin.terbaik.myapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.vellelin.terbaik.myapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.vellelin.terbaik.myapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.vellelin.terbaik.myapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Подписываемся на сообщения от записи кэша на диск
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.vellelin.terbaik.myapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.vellelin.terbaik.myapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.vellelin.terbaik.myapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// A new receiver means no save result is awaited yet.
				savingFileName = "";
			}
		}
		// Подписываемся на сообщения от загрузки кэша с диска
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.vellelin.terbaik.myapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.vellelin.terbaik.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.vellelin.terbaik.myapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.vellelin.terbaik.myapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		// Подписываемся на сообщения от обновления других файлов кэша
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.vellelin.terbaik.myapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.vellelin.terbaik.myapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.vellelin.terbaik.myapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Отписывает приёмники и сохраняет карту кэша, если она менялась.
	 */

	@Override
	public void onDestroy()
	{
		// Закрываем все приёмники
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Сохраняем последнюю версию файловой карты
		saveCacheIfChanged();
		// Освобождаем кэш
		if (cacheMap != null)
		{
			// The map may stay in the static registry, so its listeners are detached to stop it
			// calling into this destroyed service.
			cacheMap.listener = null;
			cacheMap.deleteListener = null;
		}
		// With no map, the public getters return empty defaults and the setters do nothing.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/**
	 * Обрабатывает команды, переданные сервису.
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing filename falls back to the current cache file name.
			if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
			{
				filename = currentFileName;
			}
			// With EXTRA_ONLY_IF_CHANGED the save happens only when isSaveNeeded is true.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isSaveNeeded())
			{
				saveCache(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
			{
				filename = currentFileName;
			}
			if (filename != null) currentFileName = filename;
			startLoader(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoPlay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}
		// Сервис не перезапускается системой после остановки
		return Service.START_NOT_STICKY;
	}

	public final CacheItem getCacheItem(String cacheKey)
	{
		if (cacheMap != null) return cacheMap.getCacheItem(cacheKey);
		// With no map, callers get CacheItem.empty() rather than null.
		return CacheItem.empty();
	}

	public final boolean hasItem(String cacheKey)
	{
		if (cacheMap != null) return cacheMap.hasItem(cacheKey);
		return false;
	}

	public final boolean isCached(String cacheKey)
	{
		if (cacheMap != null) return cacheMap.isCached(cacheKey);
		return false;
	}

	public final String getFilePath(String cacheKey)
	{
		if (cacheMap != null) return cacheMap.getFilePath(cacheKey);
		return "";
	}

	public final String getItemFolder(String cacheKey)
	{
		if (cacheMap != null) return cacheMap.getItemFolder(cacheKey);
		return "";
	}

	/**
	 * Приёмник сообщений от процесса закачки файла.
	 */

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Обновляет записи кэша по ходу закачки и запускает воспроизведение, если файл был загружен.
		 */

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Пытаемся определить, не для другого ли кэша пришло сообщение
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// A result belongs to this service if it names the current cache file, or, in the
			// branches below, if the current map already has the key.
			final boolean isCurrentCache = (cacheFileName != null) && cacheFileName.equals(currentFileName);
			if ("com.vellelin.terbaik.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				if (isCurrentCache || cacheMap.hasItem(fromUri))
				{
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Отмечаем запись как скачанную
					cacheMap.setFlag(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pending != null)
						{
							try
							{
								pending.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// отложенный интент отменён, автозапуск невозможен
							}
						}
					}
					// The counter is lowered only for downloads counted here: those of the current
					// cache or keys still in pendingDownloads. It is clamped at 0. When it reaches
					// 0 the map is saved if changed and the foreground notification is removed.
					boolean wasPending = isCurrentCache;
					if (!wasPending) wasPending = isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, toPath);
					if (wasPending)
					{
						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
				// Файл скачан для другого кэша: отмечаем его в файле того кэша
				if (!isCurrentCache)
				{
					String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					if ((cacheFileName != null) && !cacheFileName.isEmpty() &&
							(fromUri != null) && !fromUri.isEmpty() &&
							(toPath != null) && !toPath.isEmpty())
					{
						Intent updaterIntent = new Intent("com.vellelin.terbaik.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
						updaterIntent.putExtra("com.vellelin.terbaik.myapp.extra.KEY", fromUri);
						updaterIntent.putExtra("com.vellelin.terbaik.myapp.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			else
			if ("com.vellelin.terbaik.myapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Обновляем прогресс в уведомлении
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				// Progress for keys outside this cache does not touch the notification.
				if (!isCurrentCache && !cacheMap.hasItem(fromUri)) return;
				long progressBytes = intent.getLongExtra("com.vellelin.terbaik.myapp.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.vellelin.terbaik.myapp.extra.TOTAL_BYTES", 0);
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				// The name shown is the part after the last '/', or after the last '\' only when
				// there is no '/'; for "/a/b/song.mp3" it shows "song.mp3".
				String fileNameOnly = "";
				if (toPath != null)
				{
					fileNameOnly = toPath;
					int separator = toPath.lastIndexOf('/');
					if (separator < 0) separator = toPath.lastIndexOf('\\');
					if (separator >= 0) fileNameOnly = toPath.substring(separator + 1);
				}
				Notification updateNotification = getNotificationBuilder()
						.setContentText(fileNameOnly)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, updateNotification);
			}
			else
			if ("com.vellelin.terbaik.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Фильтруем не из нашего кэша
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				if (!isCurrentCache && !cacheMap.hasItem(fromUri)) return;
				// Помечаем запись как скачиваемую
				String path = intent.getStringExtra(EXTRA_TO_PATH);
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
				// A key seen as downloading is added to pendingDownloads, so its later result is
				// counted, but activeDownloads is not raised here.
				addPendingDownload(fromUri);
				Intent downloading = new Intent();
				downloading.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
				localBroadcastManager.sendBroadcast(downloading);
			}
			else
			if ("com.vellelin.terbaik.myapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Фильтруем не из нашего кэша
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				if (!isCurrentCache && !cacheMap.hasItem(fromUri)) return;
				// Помечаем запись как отменённую
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
				if (isCurrentCache || isPending(fromUri))
				{
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
			else
			if ("com.vellelin.terbaik.myapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Пометим элемент как содержащий ошибку
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				if (!isCurrentCache && !cacheMap.hasItem(fromUri)) return;
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
				// Рассылаем сообщение всем, кому это может быть интересно
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if ((message != null) && (message.length() > 0))
				{
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_ERROR);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
					errorIntent.putExtra(EXTRA_FILE, fromUri);
					localBroadcastManager.sendBroadcast(errorIntent);
				}
				else broadcastError();
				if (isCurrentCache || isPending(fromUri))
				{
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Приёмник сообщений от процесса записи кэша на диск.
	 */

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.vellelin.terbaik.myapp.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Results for a file other than the one this service is saving are ignored.
				if ((filename == null) || !filename.equals(savingFileName)) return;
				// Запоминаем время, когда началось сохранение
				lastSavedTime = intent.getLongExtra("com.vellelin.terbaik.myapp.extra.TIMESTAMP", 0);
				// Рассылаем сообщение для внешних приёмников
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(savedIntent);
				savingFileName = "";
				// Запускаем отложенную загрузку кэша, если она была запрошена
				if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
				{
					startLoader(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
			else
			if ("com.vellelin.terbaik.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename == null) || !filename.equals(savingFileName)) return;
				broadcastCancelled(filename);
				savingFileName = "";
				// Запускаем отложенную загрузку кэша, если она была запрошена
				if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
				{
					startLoader(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
			else
			if ("com.vellelin.terbaik.myapp.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename == null) || !filename.equals(savingFileName)) return;
				broadcastError();
				savingFileName = "";
				// Запускаем отложенную загрузку кэша, если она была запрошена
				if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
				{
					startLoader(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
		}
	}

	/**
	 * Приёмник сообщений от процесса загрузки кэша с диска.
	 */

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.vellelin.terbaik.myapp.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename == null) || (filename.length() <= 0)) return;
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName))
					{
						// Берём загруженную карту этого файла
						AudioCacheMap other = AudioCacheService.getCacheMap(filename);
						if (other != null)
						{
							other.deleteListener = deleteListener;
							other.listener = statusListener;
							// The current map is merged into the loaded one, and the loaded one
							// then becomes current and is registered under currentFileName, so
							// later saves write the merged data under the current name.
							if ((other != cacheMap) && (cacheMap != null))
							{
								// Сливаем текущую карту в загруженную
								other.mergeFrom(cacheMap);
							}
							// Загруженная карта становится текущей
							cacheMap = other;
							// Регистрируем её под именем текущего файла
							AudioCacheService.registerCacheMap(currentFileName, cacheMap);
							// Удаляем слитый файл кэша с диска
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists())
							{
								(new FileDeleter(new FileDeleter.FileDeleteListener()
								{
									@Override
									public final void onFileDeleted(boolean ok)
									{
										// результат удаления не используется
									}
								})).execute(path);
							}
							// Больше не пытаемся загружать этот файл
							markNotFound(AudioCacheService.this, filename);
							// Убираем карту из реестра под старым именем
							if (filename != null && filename.length() > 0)
							{
								if (audioCacheMaps != null) audioCacheMaps.remove(filename);
							}
							// Помечаем, что нужно сохранить кэш
							lastChangeTime = System.currentTimeMillis();
							// Рассылаем сообщение для внешних приёмников
							broadcastLoaded(filename);
						}
					}
					return;
				}
				else
				// Загружен текущий файл кэша
				if (filename.equals(currentFileName))
				{
					// The registry entry for this name is used; if it differs from the current
					// map, the current map's entries are merged into it.
					switchTo(filename, true);
					if (filename.equals(pendingLoadFileName)) pendingLoadFileName = "";
					// Помечаем, что нужно сохранить кэш
					lastChangeTime = System.currentTimeMillis();
					// Рассылаем сообщение для внешних приёмников
					broadcastLoaded(filename);
					loadingFileName = "";
					return;
				}
			}
			else
			if ("com.vellelin.terbaik.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else
			if ("com.vellelin.terbaik.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Файл для слияния не найден: больше его не загружаем
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if ((filename != null) && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else
			if ("com.vellelin.terbaik.myapp.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Ошибки загрузки для слияния не рассылаем
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					return;
				}
				if ((filename != null) && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Приёмник сообщений от обновления записей в другом файле кэша.
	 */

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.vellelin.terbaik.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String savedFromUri = intent.getStringExtra("com.vellelin.terbaik.myapp.extra.KEY");
				if ((savedFromUri == null) || (savedFromUri.length() <= 0)) return;
				String toPath = intent.getStringExtra("com.vellelin.terbaik.myapp.extra.PATH");
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
				{
					PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (pending != null)
					{
						try
						{
							pending.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							// отложенный интент отменён, автозапуск невозможен
						}
					}
				}
				// Updater results for another cache follow the same pending and counter rules as
				// downloader results.
				boolean wasPending = isPending(savedFromUri);
				if (pendingDownloads != null) {
					pendingDownloads.remove(savedFromUri);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
				}
				broadcastDownloaded(savedFromUri, toPath);
				if (wasPending)
				{
					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
			else
			if ("com.vellelin.terbaik.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String savedFromUri = intent.getStringExtra("com.vellelin.terbaik.myapp.extra.KEY");
				if ((savedFromUri == null) || (savedFromUri.length() <= 0)) return;
				if (isPending(savedFromUri))
				{
					if (pendingDownloads != null) {
						pendingDownloads.remove(savedFromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
			else
			if ("com.vellelin.terbaik.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String savedFromUri = intent.getStringExtra("com.vellelin.terbaik.myapp.extra.KEY");
				if ((savedFromUri == null) || (savedFromUri.length() <= 0)) return;
				if (isPending(savedFromUri))
				{
					if (pendingDownloads != null) {
						pendingDownloads.remove(savedFromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

}
