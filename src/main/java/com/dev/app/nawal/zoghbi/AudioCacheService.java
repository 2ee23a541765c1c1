/*
 * Keeps a map of audio URLs to downloaded files (AudioCacheMap) for the current cache file, named
 * by currentFilename. Other maps stay in a static registry keyed by cache file name. The service
 * starts the downloader, saver, loader and updater services with intents and takes their results
 * through four inner receivers, which onCreate registers and onDestroy unregisters. A download for
 * a cache file that is no longer current is written to that file in the background by the updater,
 * whose result comes back to this service. activeDownloads and pendingDownloads track downloads in
 * flight, and lastChangeTime against lastSaveTime decides whether the current map still needs
 * saving. When the download count reaches zero, the map is saved if changed and the foreground
 * notification is removed.
 */
package com.dev.app.nawal.zoghbi;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Number of downloads in flight that hold the service in the foreground. download() raises it
     * by one per downloader started, and the receivers lower it when the URL belongs to the
     * current cache or is still pending. It is clamped at zero. Example: two downloads make it 2;
     * the first DOWNLOADED makes it 1; the second makes it 0, which saves if changed and calls
     * stopForeground.
     */
    private int activeDownloads = 0;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Time in milliseconds of the last change to the current map. statusListener and the loader's
     * LOADED handling set it, and hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(final Intent intent) {
        // A new ServiceBinder wraps this instance on every bind, so bound clients call the
        // AudioCacheApi methods on this same service object.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache directory comes from the settings, which need a context.
        CacheSettings.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel. The id "audio_cache" must match the
        // one in getNotificationBuilder. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already gives a map. This only replaces a null map or the shared
        // AudioCacheMap.EMPTY with a fresh map that reports deletions to deleteListener.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attaching statusListener makes every status change in the map stamp lastChangeTime and
        // send a STATUS_CHANGE broadcast.
        cache.statusListener = statusListener;
        // Each receiver is registered only while its field is null, and onDestroy sets the field
        // back to null after unregistering. A second registration of the same kind is therefore
        // not made.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dev.app.nawal.zoghbi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dev.app.nawal.zoghbi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty savingFilename means no save is running; startSaver refuses a file name
                // equal to it.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dev.app.nawal.zoghbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dev.app.nawal.zoghbi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.nawal.zoghbi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty loadingFilename means no load started by startLoader is running;
                // startLoader refuses a file name equal to it.
                loadingFilename = "";
            }
        }
        // The updater reports background writes of downloads into cache files other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dev.app.nawal.zoghbi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dev.app.nawal.zoghbi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int mode, final int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it. Each start intent is handled by its action, and an action not listed below
        // is ignored.
        int ret = START_NOT_STICKY;
        String action = intent.getAction();
        if (action.equals("com.dev.app.nawal.zoghbi.AudioCache.action.START")) {
            // ничего делать не нужно
        } else if (action.equals("com.dev.app.nawal.zoghbi.AudioCache.action.SAVE_CACHE")) {
            // если файл не указан, то сохраняется текущий кэш
            String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name. If both are empty,
            // startSaver receives an empty name and does nothing.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only while lastChangeTime is later than
            // lastSaveTime. Without it, a save starts whenever no save of the same name is
            // running.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dev.app.nawal.zoghbi.AudioCache.action.LOAD_CACHE")) {
            // если файл для загрузки не установлен, то загружается текущий кеш
            String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // The map loaded here replaces the current one only if its LOADED result names
            // currentFilename at that moment.
            startLoader(filename);
        } else if (action.equals("com.dev.app.nawal.zoghbi.AudioCache.action.SET_ITEM")) {
            // ничего не делаем
        } else if (action.equals("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD")) {
            // загружается в текущий кэш
            String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI");
            // OVERWRITE true skips the check for an already cached file in download(), so the URL
            // is fetched again.
            boolean overwrite = intent.getBooleanExtra("com.dev.app.nawal.zoghbi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplay_intent);
        } else if (action.equals("com.dev.app.nawal.zoghbi.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI");
            delete(url);
        }
        return ret;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    } // так мы позволяем повторное связывание

    /**
     * Receivers are unregistered first, so no result can reach this service once the map is
     * dropped. Clearing savingFilename before saveIfChanged keeps a save of the same name that is
     * still running from blocking this final save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            // Maps in the static registry can outlive this service, so their listeners are
            // detached to stop them from calling into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    private String currentFilename = "";
    /**
     * Registry of cache maps by cache file name, static and so shared across service instances in
     * the process. registerCacheMap creates it lazily and keeps null names and maps out of it,
     * which ConcurrentHashMap would reject.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Set only when the saver reports SAVED for the running save.
     */
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file being saved, or empty. It blocks a second save of the same name until
     * SAVED, CANCELLED or ERROR arrives.
     */
    private String savingFilename;
    /**
     * A load waiting for a save to finish: after any save outcome, a non-empty value is passed to
     * startLoader and cleared.
     */
    private String pendingFilename = "";
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    // константы -------------------------------------------------------------------------------
    final static String EXTRA_ONLY_IF_CHANGED                   = "com.dev.app.nawal.zoghbi.extra.ONLY_IF_CHANGED";

    /**
     * Called by a map after it tries to delete a cached file. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast that carries the formatted file path message.
     */
    private AudioCacheMap.DeleteListener deleteListener = (final String fromUri, final String filePath, boolean result) -> {
        if (result) {
            broadcastDeleted(fromUri, filePath);
        } else {
            broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * The current map, replaced by onCreate, switchCache and mergeAndDelete, and set to null in
     * onDestroy.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    private StatusListener listener;

    /**
     * Every status change marks the map as changed and sends STATUS_CHANGE with the state's enum
     * name and the URL. Any extra listener set in the field above is called afterwards.
     */
    private StatusListener statusListener = (url, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.dev.app.nawal.zoghbi.extra.STATUS", status.name());
        statusIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FILE", url);
        localBroadcastManager.sendBroadcast(statusIntent);
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    };

    private void updateDownloaded(final String filename, final String url, final String filepath, final Intent loadIntent) {
        // Nothing happens unless the cache file name, URL and path are all non-empty.
        if ((filename != null) && !filename.isEmpty() && (url != null) && !url.isEmpty() && (filepath != null) && !filepath.isEmpty()) {
            // в фоновом режиме обновим скачанный кэш
            Intent updateIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // All extras of the downloader's DOWNLOADED intent are copied first, including
            // AUTOPLAY and AUTOPLAY_INTENT, so the updater gets them too. The three extras set
            // afterwards override any copied values of the same names.
            if (loadIntent != null) {
                updateIntent.putExtras(loadIntent.getExtras());
            }
            updateIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUDIO_CACHE_FILENAME", filename);
            updateIntent.putExtra("com.dev.app.nawal.zoghbi.extra.KEY", url);
            updateIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PATH", filepath);
            // A service started with startForegroundService must itself call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Names that are null or empty are ignored. A null map removes the name's entry, and a second
     * map under the same name replaces the first.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap == null) {
                cacheMaps.remove(filename);
            } else {
                cacheMaps.put(filename, cacheMap);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        AudioCacheMap ret = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            ret = cacheMaps.get(filename);
        }
        return ret;
    }

    /**
     * Saves the current map under currentFilename. startSaver does nothing if that name is empty
     * or a save of it is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * The flag is stored under the key "notfound_" plus the cache file name in the private
     * "AudioCacheService" preferences. load() reads the same key and skips such files.
     */
    private static void markNotFound(final Context context, final String filename) {
        // для заданного файла кеша отметим, что его загрузка не требуется - чтобы не выполнять одни и те же запросы
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() commits the change in memory at once and writes it to disk in the
                    // background.
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        // запускаем задание на сохранение кэша
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FILENAME", filename);
            // savingFilename is set before the service starts, so a repeat call with the same name
            // is dropped until the saver reports back.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * If no map is registered under the name, an empty one is created, registered and filled by
     * the loader; its LOADED result calls this again and finds that same map. When mergeCurrent is
     * true, entries of the current map are merged into the new map or into a different map found.
     * currentFilename is set last in both branches.
     */
    private void switchCache(final String filename, final boolean mergeCurrent) {
        // ищем указанный файл в списке активных кэшей
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // если не нашли, то создаем таблицу и запускаем загрузку заданного файла
            AudioCacheMap oldCache = cache;
            // The new map gets this service's listeners, so its changes are broadcast and mark the
            // cache as changed.
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            if (mergeCurrent && (oldCache != null)) {
                cache.mergeFrom(oldCache);
            }
            // Registering before the load starts lets the later LOADED result, which calls
            // switchCache with the same name, find this map instead of creating another.
            registerCacheMap(filename, cache);
            startLoader(filename);
        } else {
            // иначе обновляем слушателей и используем найденный кэш
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (mergeCurrent) {
                // Merging is skipped when the found map is already current, as when the LOADED
                // result comes back for the map created above.
                if ((cache != null) && (newCache != cache)) {
                    // устанавливаем в новом кэше скачанные ранее какие-либо файлы
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        // Example: with "a" current, switching to an unregistered "b" leaves an empty registered
        // map for "b", starts its loader and sets currentFilename to "b".
        currentFilename = filename;
    }

    private boolean hasUnsavedChanges() {
        // Both values are System.currentTimeMillis() stamps. Example: a change at 1000 after a
        // save at 900 gives true. A SAVED at 1200 makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private boolean mergeAndDelete(final String filename) {
        // находит в списке активных кэшей кэш по имени файла и переносит его записи в текущий кэш,
        // после чего удаляет файл этого кэша
        // с текущим кэшем не работает
        // возвращает true, если кэш был найден и перенесен
        boolean ret = false;
        // The current cache name is excluded, so the current file is never deleted here.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
            AudioCacheMap delCache = getCacheMap(filename);
            if (delCache != null) {

                if (delCache != null) {
                    delCache.deleteListener = deleteListener;
                    delCache.statusListener = statusListener;
                    // The current entries are merged into the loaded map, and the loaded map then
                    // becomes the current one under currentFilename. This gives the same result as
                    // moving the loaded entries into the current cache.
                    if (delCache != cache) {
                        if (cache != null) {
                            // устанавливаем в новом кэше скачанные ранее какие-либо файлы
                            delCache.mergeFrom(cache);
                        }
                    }
                    cache = delCache;
                    // Re-registering under currentFilename keeps the registry pointing at the map
                    // that is now current.
                    registerCacheMap(currentFilename, cache);
                }

                // удаляем файл
                File deleteCacheFile = getFileStreamPath(filename);
                String path = deleteCacheFile.getAbsolutePath();
                if (deleteCacheFile.exists()) {
                    new FileDeleteTask(success -> {
                    }).execute(path);
                }
                // помечаем файл как отсутствующий
                markNotFound(this, filename);
                // удаляем кэш из списка активных
                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                    // Only the registry entry for the merged file goes; its map object lives on as
                    // the current cache.
                    cacheMaps.remove(filename);
                }
                ret = true;
            }
        }
        return ret;
    }

    private void addPendingDownload(final String url) {
        // The set is created lazily, and the receivers set it back to null once it is empty. Being
        // a set, adding the same URL again, as DOWNLOADING does after download(), keeps one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    // скачивание файлов -----------------------------------------------------------------------

    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused for all download notifications. Ongoing and alert-once, it lets
        // each progress update replace the same notification silently. Its channel id matches the
        // one made in onCreate.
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

    /**
     * Only the outcome of the save in savingFilename is handled; outcomes for other names are
     * ignored. Each outcome frees the save slot and starts any deferred load, but only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.nawal.zoghbi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Stamping the save time here makes hasUnsavedChanges false until the map
                    // changes again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.dev.app.nawal.zoghbi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.dev.app.nawal.zoghbi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so
     * it stays inside the app process.
     */
    void broadcastSaved(final String filename) {
        Intent in = new Intent();
        in.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.SAVED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    void broadcastError(final String filename) {
        Intent in = new Intent();
        in.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent in = new Intent();
        in.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", fromUri);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(in);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent in = new Intent();
        in.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", fromUri);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(in);
    }

    // -------------------------------------------------------------------------------------------
    final void broadcastLoaded(final String filename) {
        Intent in = new Intent();
        in.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when the failing side gave
     * no usable text.
     */
    final void broadcastError() {
        Intent in = new Intent();
        in.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(in);
    }

    /**
     * Error tied to a URL or file, with a readable message in ERROR_MESSAGE.
     */
    final void broadcastError(final String filename, final String message) {
        Intent in = new Intent();
        in.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE", message);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    final void broadcastCancelled(final String filename) {
        Intent in = new Intent();
        in.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.dev.app.nawal.zoghbi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(in);
    }

    // методы класса ---------------------------------------------------------------------------

    final void startLoader(final String filename) {
        // A null or empty name, or the name already loading, is ignored. loadingFilename is set
        // before the loader starts, and a matching deferred load is cleared because it is now
        // running.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent in = new Intent(this, AudioCacheLoader.class);
            in.putExtra("com.dev.app.nawal.zoghbi.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(in);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Handles loader results. Plain loads started by startLoader are applied only when they still
     * name the current cache. Merge loads from load() fold the loaded map into the current one; a
     * missing file marks the name as not found, and an error is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.nawal.zoghbi.AudioCacheLoader.broadcast.LOADED".equals(action)) { // если файл удачно загружен
                String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // load() sets MERGE_AND_DELETE on the loader intent; loads from startLoader do
                    // not set it.
                    boolean merge_and_delete = intent.getBooleanExtra("com.dev.app.nawal.zoghbi.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        if (mergeAndDelete(filename)) {
                            // A successful merge changes the current map, so the time is stamped
                            // for the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The map loaded for the current name is adopted, and entries added
                        // meanwhile are kept by merging. A LOADED for a name switched away from is
                        // dropped here.
                        switchCache(filename, true);
                        // сбрасываем отложенную загрузку текущего файла
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    // The load slot is freed for both kinds of load, so the same name can be
                    // loaded again.
                    if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }

            } else if ("com.dev.app.nawal.zoghbi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { // если файл прервали при загрузке
                String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.dev.app.nawal.zoghbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) { // если файл не найден
                String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.dev.app.nawal.zoghbi.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            } else if ("com.dev.app.nawal.zoghbi.AudioCacheLoader.broadcast.ERROR".equals(action)) { // если произошел сбой в процессе загрузки
                String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.dev.app.nawal.zoghbi.extra.MERGE_AND_DELETE", false);
                if (!merge_and_delete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * URLs with a download request or background update in flight. download() returns early for
     * any URL in it.
     */
    private Set<String> pendingDownloads;

    /**
     * A result is handled when its AUDIO_CACHE_FILENAME matches currentFilename or the URL is
     * tracked by the current map. cache is used without a null check; it is non-null while the
     * receiver is registered, because onDestroy unregisters before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // относится ли сообщение к текущему кэшу
            String filenameCache = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (filenameCache != null) && filenameCache.equals(currentFilename);

            if ("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // сообщение, что файл стал загружаться
                String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI");
                // The URL is also added to pendingDownloads, so a download() call made now returns
                // early, and the progress is repeated as the service's own DOWNLOADING broadcast.
                if ((url != null) && (url.length() > 0) && (isCurrentCache || cache.isTracked(url))) {
                    String filepath = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TO_PATH", filepath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }

            }
            // This branch uses a separate if rather than else if; it still matches only the
            // DOWNLOADED action.
            if ("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // сообщение, что файл успешно загружен
                String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrentCache || cache.isTracked(url)) {
                        String filepath = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.TO_PATH");
                        cache.setCached(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        // A result for another cache file is announced, and played, once: by the
                        // updater's SAVED.
                        boolean autoplay = intent.getBooleanExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);
                        if (autoplay && isCurrentCache) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be computed before the URL is removed from pendingDownloads below,
                        // because isDownloading reads that set. Otherwise a URL of another cache
                        // would never lower the count.
                        boolean reduceActiveCount = isCurrentCache || isDownloading(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // For another cache file, DOWNLOADED is announced later by the updater's
                        // SAVED instead.
                        if (isCurrentCache) {
                            broadcastDownloaded(url, filepath);
                        }
                        if (reduceActiveCount) {
                            activeDownloads--;
                            // When the last download ends, the map is saved if changed and
                            // stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // если файл загружен не для текущего кэша, то в фоне записываем это в кеш данного файла
                    if (!isCurrentCache) {
                        String filepath = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.TO_PATH");
                        updateDownloaded(filenameCache, url, filepath, intent);
                    }
                }

            } else if ("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // обновление уведомления о ходе загрузки
                String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrentCache || cache.isTracked(url)) {
                        // Both byte counts default to 0 when the downloader does not send them.
                        long bytes_loaded = intent.getLongExtra("com.dev.app.nawal.zoghbi.extra.PROGRESS_BYTES", 0);
                        long bytes_total = intent.getLongExtra("com.dev.app.nawal.zoghbi.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.TO_PATH");
                        // имя файла без пути
                        String title = "";
                        // The title is the part after the last '/', or else after the last '\\',
                        // or else the whole path. Example: "/data/cache/song.mp3" gives
                        // "song.mp3".
                        if (filepath != null) {
                            int idx = filepath.lastIndexOf('/');
                            if (idx < 0) {
                                idx = filepath.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                title = filepath.substring(idx + 1);
                            } else {
                                title = filepath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) bytes_total, (int) bytes_loaded, false)
                                .build();
                        // Reusing the startForeground id updates the foreground notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // сообщение, что загрузка файла отменена
                String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrentCache || cache.isTracked(url)) {
                        // A cancelled download gets the same bookkeeping as a finished one,
                        // without a DOWNLOADED broadcast or a save to another file.
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                        boolean reduceActiveCount = isCurrentCache || isDownloading(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (reduceActiveCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.dev.app.nawal.zoghbi.FileDownloader.broadcast.ERROR".equals(action)) {
                // если произошла ошибка при загрузке файла
                String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrentCache || cache.isTracked(url)) {
                        cache.setStatus(url, CacheItem.CacheState.ERROR);
                        // сообщим об ошибке
                        String errorMessage = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastError(url, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean reduceActiveCount = isCurrentCache || isDownloading(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (reduceActiveCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    final boolean isDownloading(final String url) {
        // False for a null URL, or while no download is pending.
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }

    /**
     * Handles results of the updater started by updateDownloaded for downloads into a non-current
     * cache file. Only SAVED is announced. Any outcome for a URL still pending frees it and lowers
     * the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.nawal.zoghbi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // сообщение, что кеш файла обновлен
                String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    String filepath = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.PATH");
                    // These autoplay extras come from the DOWNLOADED intent copied in
                    // updateDownloaded. The sound starts here for downloads whose cache file was
                    // not current.
                    boolean autoplay = intent.getBooleanExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // True only when the downloader receiver did not already handle this URL, so
                    // each download lowers the count at most once.
                    boolean reduceActiveCount = isDownloading(url);
                    if (reduceActiveCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, filepath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, filepath);
                    }
                }

            } else if ("com.dev.app.nawal.zoghbi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // сообщение, что обновление кеша отменено
                String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    boolean reduceActiveCount = isDownloading(url);
                    if (reduceActiveCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dev.app.nawal.zoghbi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // если произошла ошибка при обновлении кеша
                String url = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    boolean reduceActiveCount = isDownloading(url);
                    if (reduceActiveCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // реализация методов интерфейса AudioCacheApi
    public final boolean downloadFile(final String url) {
        // загрузка файла - без автовоспроизведения
        return download(url, false, false, null);
    }

    public final boolean download(
            final String url,
            boolean overwrite,
            boolean autoplay,
            final PendingIntent autoplay_intent
    ) {
        // A URL already in flight starts no new request, and this call's autoplay intent is not
        // sent.
        if (isDownloading(url)) {
            return true;
        }
        // The text is cleared so an earlier file title does not show when the foreground
        // notification is posted.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            // A URL marked cached whose file is gone from disk falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(url)) {
                String filepath = cache.getFilePath(url);
                if (new File(filepath).exists()) {
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("com.dev.app.nawal.zoghbi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", url);
                    alreadyInCacheIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TO_PATH", filepath);
                    localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
                    if (autoplay && (autoplay_intent != null)) {
                        try {
                            autoplay_intent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
            // When the cache directory is unavailable, or the URL is null or empty, nothing starts
            // and false is returned.
            if (CacheSettings.isCacheAvailable()) {
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                String filepath = cache.createFilePath(url);
                // The path is stored in the map before the downloader starts, so status and
                // progress for the URL refer to this file.
                cache.setFilePath(url, filepath);
                // загружаем файл методом FileDownloader
                Intent in = new Intent(this, FileDownloader.class);
                in.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", url);
                in.putExtra("com.dev.app.nawal.zoghbi.extra.TO_PATH", cache.getFilePath(url));
                in.putExtra("com.dev.app.nawal.zoghbi.extra.ACCEPT_HEADER", "audio/*");
                in.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", autoplay);
                // The cache file is named at request time. If the current cache changes before the
                // result arrives, the receivers treat the result as belonging to another file and
                // hand it to the updater.
                in.putExtra("com.dev.app.nawal.zoghbi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                in.putExtra("com.dev.app.nawal.zoghbi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent != null) {
                    in.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT", autoplay_intent);
                }
                in.putExtra("com.dev.app.nawal.zoghbi.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                in.putStringArrayListExtra("com.dev.app.nawal.zoghbi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The count rises before startForeground and the start of the downloader, and the
                // URL joins pendingDownloads right after. A second call for the same URL then
                // returns early.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(in);
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(final String url) {
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            CacheItem.CacheState status = cache.getStatus(url);
            // Only a queued or downloading URL is cancelled. The count and the pending set change
            // only in the receivers, when a CANCELLED broadcast comes back.
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent in = new Intent("com.dev.app.nawal.zoghbi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                in.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", url);
                in.putExtra("com.dev.app.nawal.zoghbi.extra.TIMESTAMP", System.currentTimeMillis());
                in.putExtra("com.dev.app.nawal.zoghbi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(in);
            }
        }
    }

    public final boolean isCached(final String url) {
        return (cache != null) && cache.isCached(url);
    }

    public final String getFilePath(final String url) {
        return ((cache != null) ? cache.getFilePath(url) : "");
    }

    public final CacheItem getItem(final String url) {
        // With no current map, an empty item from CacheItem.empty() is returned instead of null.
        return ((cache != null) ? cache.getItem(url) : CacheItem.empty());
    }

    public final boolean isTracked(final String url) {
        return ((cache != null) && cache.isTracked(url));
    }

    /**
     * Returns true whenever the URL was marked cached, even if the background delete later fails
     * or the stored path is empty. It returns false for an unavailable cache, an empty URL or a
     * URL that is not cached.
     */
    public final boolean delete(final String url) {
        boolean ret = false;
        if ((cache != null) && (url != null) && (url.length() > 0) && CacheSettings.isCacheAvailable()) {
            if (cache.isCached(url)) {
                String filepath = cache.getFilePath(url);
                if ((filepath != null) && (filepath.length() > 0)) {
                    if (new File(filepath).exists()) {
                        // The file is deleted in the background. Only success clears the cached
                        // flag and sends DELETED; failure sends an ERROR with the path.
                        new FileDeleteTask(success -> {
                            if (success) {
                                cache.setCached(url, false);
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, filepath);
                            } else {
                                broadcastError(url, getString(R.string.unable_to_delete_file, filepath));
                            }
                        }).execute(filepath);
                    } else {
                        // With the file already gone, the flags are reset at once and no broadcast
                        // is sent.
                        cache.setCached(url, false);
                        cache.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                ret = true;
            }
        }
        return ret;
    }

    public final void setCurrent(final String filename) {
        // установка текущего кэша - все последующие операции выполняются с ним
        if ((filename.length() > 0)) {
            if (cache != null) {
                // операция только в том случае, когда мы фактически меняем кэш
                if (filename.equals(currentFilename)) {
                    // если новый кэш уже является текущим
                    return;
                }
                // The old map is registered and saved under its own name before the switch, and
                // the switch then starts without merging. Example: with "a" current,
                // setCurrent("b") saves "a" and loads "b" into a new map.
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    // иначе сохраняем текущий и переключаемся на новый
                    registerCacheMap(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    // нет смысла сохранять пустой кеш (создавать совершенно пустой файл)
                    // подключим новый сразу, перенеся в него записи текущего
                    switchCache(filename, true);
                    return;
                }
            }
            // Reached when there is no current map; the switch happens without merging.
            switchCache(filename, false);
        }
    }

    private void saveCache(final String filename) {
        // сохраняем текущий кеш
        startSaver(filename, cache);
    }

    public final void load(final String filename) {
        // загружаем файл кэша с переносом его записей в текущий кэш
        if (filename.length() > 0) {
            // не загружаем, если файл отмечен как отсутствующий
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound) {
                if (!filename.equals(currentFilename)) {
                    // This load bypasses startLoader: loadingFilename is not set and repeated
                    // requests are not filtered. Its result is applied by mergeAndDelete in the
                    // loader receiver.
                    Intent in = new Intent(this, AudioCacheLoader.class);
                    in.putExtra("com.dev.app.nawal.zoghbi.extra.FILENAME", filename);
                    in.putExtra("com.dev.app.nawal.zoghbi.extra.MERGE_AND_DELETE", true);
                    startService(in);
                }
            }
        }
    }

    /**
     * These setters change the current map directly and do nothing when there is no current map.
     */
    public final void setFlag(final String url, final boolean flag) {
        if (cache != null) {
            cache.setCached(url, flag);
        }
    }

    public final void setProgress(final String url, final int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setStatus(final String url, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

}
