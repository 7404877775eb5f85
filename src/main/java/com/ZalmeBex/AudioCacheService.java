/*
 * Keeps a map of downloaded audio entries keyed by source URI, saves and loads that map to named
 * files through separate loader and saver services, and drives downloads through a downloader
 * service. Requests arrive as start commands or as calls on the bound AudioCacheApi interface.
 * Results come back as local broadcasts to four inner receivers, which update the active map, the
 * pending-download set and the active-download count, then re-broadcast status to clients. The
 * service stays in the foreground while the count is positive, and saves the map if it changed
 * once the count returns to zero. A static registry shares maps by filename between the save, load
 * and merge paths.
 */
package com.ZalmeBex;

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
     * Name of the file the active map belongs to. It is empty until a file is selected, and it
     * tags outgoing download intents so the receivers can tell whether a reply belongs to the
     * active map.
     */
    private String currentFilename;
    /**
     * File whose save is in flight. startSaver ignores a second request for the same name, and the
     * saver receiver accepts only replies that match it. It is null until onCreate registers the
     * saver receiver.
     */
    private String savingFilename;
    /**
     * File whose load is in flight. startLoader skips a repeat request for it, and the loader
     * receiver matches CANCELLED, ERROR and FILE_NOT_FOUND replies against it.
     */
    private String loadingFilename;
    /**
     * A non-empty value is loaded as soon as the running save ends, whether the save succeeded,
     * was cancelled or failed.
     */
    private String queuedFilename;
    /**
     * Set on every status change and after each load. It is compared with lastSaveTime to decide
     * whether the map needs saving.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time at which startSaver launched the current save. It becomes lastSaveTime only when the
     * SAVED reply confirms that save.
     */
    private long saveStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built lazily and reused, so progress updates rewrite the same foreground notification
     * instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Active map. It is null after onDestroy, which is why every public accessor below checks for
     * null first.
     */
    private AudioCacheMap cache;
    /**
     * URIs whose downloads are being tracked and have not finished. It is kept null rather than
     * empty when there are none, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground starts not yet matched by a finished, cancelled or failed download. It
     * is clamped at zero, and reaching zero triggers a save and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Optional second listener. statusListener forwards every status change to it after
     * broadcasting.
     */
    private StatusListener clientListener;
    /**
     * Shared across instances and created lazily by registerCache. It lets a map be found by file
     * name from static code and from the merge-and-delete load path.
     */
    @SuppressWarnings("StaticFieldLeak") private static Map<String, AudioCacheMap> cacheRegistry;

    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Attached to the active map. Every status change stamps lastChangeTime, which is what later
     * makes saveIfChanged start a save. It then broadcasts STATUS_CHANGE with the enum name of the
     * status.
     */
    @SuppressWarnings("CanBeFinal") private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ZalmeBex.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ZalmeBex.extra.STATUS", status.name());
            intent.putExtra("com.ZalmeBex.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (clientListener != null) {
                clientListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Handles downloader replies. A reply is acted on when its AUDIO_CACHE_FILENAME matches
     * currentFilename, or when the active map already holds the URI. The action checks are
     * separate ifs, but each intent carries a single action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ZalmeBex.extra.AUDIO_CACHE_FILENAME");
            // True only if the download was started while this same file was active. For example,
            // a download started under "a" that finishes after switching to "b" gives false here.
            boolean current = (filename != null &&
                    filename.equals(currentFilename));
            if ("com.ZalmeBex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalmeBex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ZalmeBex.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Recording the URI as pending lets the later DOWNLOADED, CANCELLED or
                        // ERROR reply recognize it through isPending.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.ZalmeBex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalmeBex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ZalmeBex.extra.TO_PATH");
                        // The item is marked complete before its status changes, so it is already
                        // complete when it reaches DOWNLOADED.
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ZalmeBex.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The caller's PendingIntent, carried through the downloader, is fired
                            // to start playback. A cancelled PendingIntent is silently ignored.
                            PendingIntent pi = intent.getParcelableExtra("com.ZalmeBex.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be computed before the URI is removed from pendingDownloads
                        // below, because isPending would return false afterwards.
                        boolean ours = (current || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads tracked here lower the count. For example, with one
                        // active download the count drops from 1 to 0, so a save is started if
                        // needed and stopForeground(true) removes the notification.
                        if (ours) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!current) {
                        // Downloads for another cache file are recorded in that file by the updater
                        String toPath = intent.getStringExtra("com.ZalmeBex.extra.TO_PATH");
                        // The hand-off happens only when all three of the file, the key and the
                        // path are non-empty. Otherwise the result is not recorded in the other
                        // file.
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.ZalmeBex.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every original extra, including the autoplay ones read
                                // later by the updater receiver. The explicit puts after this then
                                // override the file, key and path values.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(
                                    "com.ZalmeBex.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updaterIntent.putExtra("com.ZalmeBex.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ZalmeBex.extra.PATH", toPath);
                            // Started as a foreground service, because on Android 8 and later a
                            // background start of a plain service is not allowed.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.ZalmeBex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalmeBex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.ZalmeBex.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ZalmeBex.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ZalmeBex.extra.TO_PATH");
                        // Shows only the last path segment, trying '/' first and then '\\'. For
                        // example, "/data/a/song.mp3" gives "song.mp3", and a null path leaves the
                        // text empty.
                        String name = "";
                        if (toPath != null) {
                            name = toPath;
                            int idx = name.lastIndexOf('/');
                            if (idx < 0) {
                                idx = name.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                name = name.substring(idx + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress,
                                        false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.ZalmeBex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalmeBex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        // The status changes for any matching URI, but the pending set and the
                        // count are adjusted only for downloads tracked here.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.ZalmeBex.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalmeBex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.ZalmeBex.extra.ERROR_MESSAGE");
                        // A non-empty message goes out in the FILE extra; otherwise a bare ERROR
                        // with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(message);
                        } else {
                            broadcastError();
                        }
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies and ignores any whose file does not match savingFilename. Each outcome
     * clears savingFilename, so the same file can be saved again, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalmeBex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save holds the changes made up to its start; later ones still count
                    // as unsaved.
                    lastSaveTime = saveStartTime;
                    // Broadcasts SAVED to clients only after the timestamp is recorded, so a
                    // client reacting to it sees the map as unchanged.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ZalmeBex.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ZalmeBex.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ZalmeBex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left unchanged, so the map still counts as changed and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ZalmeBex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Sends a generic ERROR with an empty FILE extra. The map stays unsaved, just
                    // as after a cancel.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalmeBex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.ZalmeBex.extra.MERGE_AND_DELETE", false);
                    // A merge-and-delete load comes from requestLoad. The loaded map for another
                    // file is merged with the active entries and becomes the active cache under
                    // currentFilename, and a save of it is started. The source file is then
                    // deleted and marked not-found, so requestLoad will not load it again.
                    if (mergeAndDelete) {
                        // The loaded map is used only if it is found in the registry under the
                        // loaded file's name and that name is not the active one. Otherwise the
                        // reply is ignored and no LOADED broadcast is sent.
                        AudioCacheMap loadedCache = null;
                        if (filename != null &&
                                filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            loadedCache = AudioCacheService.getCache(filename);
                        }
                        if (loadedCache != null) {
                            // The adopted map takes over this service's callbacks, so its status
                            // changes and deletes report through here.
                            loadedCache.deleteCallback = deleteCallback;
                            loadedCache.statusListener = statusListener;
                            if (loadedCache != cache && cache != null) {
                                loadedCache.merge(cache);
                            }
                            cache = loadedCache;
                            // Registered under the active name and saved there. If currentFilename
                            // is empty, both registerCache and startSaver return without doing
                            // anything.
                            registerCache(currentFilename, cache);
                            saveFile(currentFilename);

                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The result of deleting the source file is ignored. The not-found
                                // mark below is written whether or not the delete succeeds.
                                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 &&
                                    cacheRegistry != null) {
                                // Drops the old name, so getCache no longer returns this map under
                                // the name of the deleted file.
                                cacheRegistry.remove(filename);
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only to the active file. Because the loaded map
                        // is found in the registry, selectCache adopts it and merges the previous
                        // entries into it.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFilename is cleared last, so a new load of this file is
                            // blocked until the reply has been fully applied.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.ZalmeBex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
                // Only a cancel for the load in flight is reported. Replies for other files are
                // dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ZalmeBex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ZalmeBex.extra.MERGE_AND_DELETE", false);
                // A missing source file for a merge-and-delete load is only recorded, so
                // requestLoad will not ask for it again. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.ZalmeBex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ZalmeBex.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are silent; only errors for the load in
                // flight are reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that were recorded in a file other than
     * the active one. A SAVED reply fires autoplay and broadcasts DOWNLOADED. Only URIs still
     * pending here lower the active-download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalmeBex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalmeBex.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ZalmeBex.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ZalmeBex.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.ZalmeBex.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A URI that is not tracked here still gets its DOWNLOADED broadcast, but
                        // the count is left alone.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ZalmeBex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release the tracked download; no client
                // broadcast is sent for them.
                String fromUri = intent.getStringExtra("com.ZalmeBex.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ZalmeBex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalmeBex.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Null until onCreate, so every broadcast method needs the service to have been created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Size passed to every AudioCacheMap that this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Field initializers run before this body, so deleteCallback is already set when the first map
     * is built. statusListener is attached later, in onCreate. The saving and loading names stay
     * null until their receivers are registered.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        clientListener = null;
        notificationManager = null;
        notificationBuilder = null;
        currentFilename = "";
        queuedFilename = "";
        lastChangeTime = 0;
        lastSaveTime = 0;
        saverReceiver = null;
        savingFilename = null;
        loaderReceiver = null;
        loadingFilename = null;
        updaterReceiver = null;
        downloaderReceiver = null;
        pendingDownloads = null;
        activeDownloadCount = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a binder wrapping this instance and call the AudioCacheApi methods on it
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8 on. Low importance means no sound, and the secret
        // visibility hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the shared EMPTY map is replaced with a fresh one, so the listener
        // below is never attached to the shared EMPTY instance.
        if (cache == null ||
                cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalmeBex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ZalmeBex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ZalmeBex.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ZalmeBex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ZalmeBex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered once per instance. Its in-flight name is set to "" only
            // after registration.
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalmeBex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ZalmeBex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ZalmeBex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalmeBex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ZalmeBex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ZalmeBex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ZalmeBex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalmeBex.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ZalmeBex.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ZalmeBex.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the map is dropped, so no reply can reach a null
        // cache. saveIfChanged then starts a final save while the map is still referenced.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry, so its callbacks are detached to keep it from
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without null checks. START_NOT_STICKY means the
        // system does not recreate the service with a null intent after killing it.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond making sure the service is running.
        if (action.equals("com.ZalmeBex.AudioCache.action.START")) {
        }
        else if (action.equals("com.ZalmeBex.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
            // A missing or empty file name falls back to the active file. If both are empty,
            // startSaver does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.ZalmeBex.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // last confirmed save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.ZalmeBex.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // The file is loaded without being selected. The LOADED handler applies it only if it
            // is the active file by then.
            startLoader(filename);
        }
        else if (action.equals("com.ZalmeBex.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.ZalmeBex.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ZalmeBex.extra.FROM_URI");
            boolean refresh = intent.getBooleanExtra("com.ZalmeBex.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ZalmeBex.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.ZalmeBex.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, refresh, autoplay, pi);
        }
        else if (action.equals("com.ZalmeBex.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ZalmeBex.extra.FROM_URI");
            // The boolean result of the delete is dropped; failures reach clients only through the
            // ERROR broadcast.
            deleteDownload(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Both the foreground start and the progress updates use this builder. onlyAlertOnce keeps
     * updates from alerting again, and because the builder is reused, earlier content text remains
     * until it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet keeps memory low for the small number of downloads that run at once.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key);
    }

    /**
     * Always saves under currentFilename. startSaver ignores an empty name and a save already
     * running for the same file.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    private boolean isChangedSinceSave() {
        // Timestamps are compared rather than using a dirty flag. A change logged in the same
        // millisecond as the start of a confirmed save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves without checking for changes, under whatever name it is given.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * An unregistered file gets a fresh empty map (or, if merge is set, keeps the current map) that
     * is registered immediately and then loaded from disk. The LOADED handler will find the loaded
     * map in the registry and merge this one into it. A registered map takes over this service's
     * callbacks and, if merge is set, absorbs the entries from the previous map.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // Without merge, or with no current map, a fresh map is used. With merge, the current
            // map itself is kept and registered under the new name.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            }
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            // The loader runs as a separate service, so its LOADED reply is handled after
            // currentFilename has been set below and is recognized as belonging to the active
            // file.
            startLoader(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set in both branches, so the active name always matches the map just chosen.
        this.currentFilename = filename;
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. The registry is created
     * on first use.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration has happened, or for an unknown
     * file.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename == null || filename.length() == 0 || cacheRegistry == null)
                ? null
                : cacheRegistry.get(filename);
    }

    /**
     * Writes "notfound_" followed by the file name as a true flag in the private
     * "AudioCacheService" preferences. apply writes asynchronously. Once set, requestLoad skips
     * that file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" +
                            filename, true);
                    editor.apply();
                }
            }
        }
    }

    final void startLoader(String filename) {
        // Does nothing for an empty name or for a file that is already loading, so repeated
        // requests start only one loader.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ZalmeBex.extra.FILENAME", filename);
        // loadingFilename is set before the loader starts, so its reply can be matched. A queued
        // request for the same file is dropped because this load covers it.
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0 ||
                cache == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registers the map under the target name, so it can be looked up by file name through
        // getCache.
        AudioCacheService.registerCache(filename, cache);
        intent.putExtra("com.ZalmeBex.extra.FILENAME", filename);
        savingFilename = filename;
        // The start time is stamped before the service is launched, so changes made while the save
        // runs still count as unsaved once it is confirmed.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Every call raises the count by one. Each finished, cancelled or failed tracked download
     * lowers it by one, and the service leaves the foreground at zero.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Plain download with no refresh, no autoplay and no PendingIntent.
     */
    public final boolean download(final String url) {
        return startDownload(url, false, false, null);
    }

    public final boolean startDownload(final String url, boolean refresh, boolean autoPlay, PendingIntent pi) {
        // A download already in flight is reported as started, without starting a second one.
        if (isPending(url)) {
            return true;
        }
        // The service enters the foreground and activeDownloadCount is incremented only once the
        // download is really started below, so the null, already-present and offline exits
        // leave neither a raised count nor a notification behind.
        if (cache == null ||
                url == null || url.length() == 0) {
            return false;
        }
        // With refresh off, an entry the map reports as downloaded is reused only if its file
        // still exists on disk. It is then set to READY and ALREADY_IN_CACHE is broadcast. A
        // missing file falls through and is downloaded again.
        if (!refresh &&
                // in cache
                cache.hasDownloadedFile(url)) {
            String path = cache.getFilePath(url);
            // actually downloaded to local device
            if (new File(path).exists()) {
                cache.setStatus(url, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        // Returns false when there is no network. Nothing has been changed at this point.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // The status is set to QUEUED, which lets cancelDownload cancel the download before the
        // downloader reports DOWNLOADING. The result of mkdirs is not checked.
        cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
        //noinspection ResultOfMethodCallIgnored
        new File(cache.getDirectory()).mkdirs();
        // A fresh path is created and stored for the URI, and the full path read back from the map
        // becomes the target.
        String filename = cache.createPath(url);
        cache.setPath(url, filename);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ZalmeBex.extra.FROM_URI", url);
        intent.putExtra("com.ZalmeBex.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("com.ZalmeBex.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ZalmeBex.extra.AUTOPLAY", autoPlay);
        // The downloader echoes this name back, which lets the receiver set current when it
        // matches the active file.
        intent.putExtra("com.ZalmeBex.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.ZalmeBex.extra.TIMESTAMP", System.currentTimeMillis());
        if (pi != null) {
            intent.putExtra("com.ZalmeBex.extra.AUTOPLAY_INTENT", pi);
        }
        intent.putExtra("com.ZalmeBex.extra.OVERWRITE", false);
        // Responses typed text/html are listed as unacceptable for an audio download.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.ZalmeBex.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(intent);
        // The URI is marked pending only after the downloader service has been started.
        addPendingDownload(url);
        return true;
    }

    /**
     * Asks the downloader to cancel, but only while the entry is QUEUED or DOWNLOADING. The
     * pending set and the count are updated when the downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(String url) {
        if (cache == null || url == null || url.length() == 0) {
            return;
        }
        CacheItem.CacheStatus status = cache.getStatus(url);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.ZalmeBex.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.ZalmeBex.extra.FROM_URI", url);
            intent.putExtra("com.ZalmeBex.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.ZalmeBex.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    public final boolean deleteDownload(String url) {
        // Returns false, changing nothing, when there is no map, no URI, no network, or no
        // downloaded file for the URI.
        if (cache == null ||
                url == null || url.length() == 0 ||
                !NetworkUtils.isAvailable() ||
                !cache.hasDownloadedFile(url)) {
            return false;
        }
        // The path is final because the asynchronous delete callback reads it after this method
        // returns.
        final String path = cache.getFilePath(url);
        if (path != null && path.length() > 0) {
            // An existing file is deleted in the background, and the map is updated only in the
            // callback once the delete succeeds. A missing file is marked not complete and READY
            // right away, without any broadcast.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            cache.setComplete(url, false);
                            cache.setStatus(url, CacheItem.CacheStatus.READY);
                            broadcastDeleted(url, path);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file,
                                    path));
                        }
                    }
                }).execute(path);
            } else {
                cache.setComplete(url, false);
                cache.setStatus(url, CacheItem.CacheStatus.READY);
            }
        }
        // Returns true whenever the checks above pass, even if the path is empty and nothing is
        // done.
        return true;
    }

    /**
     * Every accessor below falls back to an empty item, false or "" when the map is null, and
     * every setter becomes a no-op.
     */
    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isInCache(String key) {
        return cache != null && cache.contains(key);
    }

    @Override
    public final boolean hasDownloadedFile(String key) {
        return cache != null && cache.hasDownloadedFile(key);
    }

    @Override
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setComplete(String key, boolean isComplete) {
        if (cache != null) {
            cache.setComplete(key, isComplete);
        }
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Starts a merge-and-delete load of another file. It is skipped for an empty name, for a file
     * marked not found, and for the active file.
     */
    @Override
    public final void requestLoad(String filename) {
        if (filename.length() == 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename,
                        false);
            }
        }
        // The reply is handled by the merge-and-delete branch of the loader receiver.
        if (!notFound && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ZalmeBex.extra.FILENAME", filename);
            intent.putExtra("com.ZalmeBex.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Switches the active file. For example, with no active file yet, selectCache merges the
     * entries gathered so far into the new file. With "a" active and "b" requested, "a" is
     * registered and saved, and then "b" is selected without merging.
     */
    @Override
    public final void setCurrentFile(String newFilename) {
        if (newFilename.length() == 0) {
            return;
        }
        // If the map is null, the checks and the save are skipped, and the new file is selected
        // directly.
        if (cache != null) {
            if (newFilename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                selectCache(newFilename, true);
                return;
            }
            registerCache(currentFilename, cache);
            saveFile(currentFilename);
        }
        selectCache(newFilename, false);
    }

    /**
     * All broadcasts carry CATEGORY_DEFAULT, matching the category in the receiver filters of this
     * service.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalmeBex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalmeBex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalmeBex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalmeBex.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in the FILE extra, unlike the two-argument version, which puts it in
     * ERROR_MESSAGE and puts the URI in FILE.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ZalmeBex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalmeBex.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ZalmeBex.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
