package com.ZalmeBex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that file in the
 * app's files folder, and broadcasts SAVED, or ERROR, with the file name. Started with
 * startForegroundService, it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's workers while they run in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    static boolean save(Context context, String filename, AudioCacheMap map) {
        // MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException e) {
            // Any open or write failure comes back as false rather than an exception.
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so the service is in the foreground before any request is handled, as
        // startForegroundService requires. AudioCacheUpdater shares this notification id.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ZalmeBex.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A file name with no registered map broadcasts ERROR without touching the file.
        boolean saved = map != null && save(this, filename, map);
        Intent broadcast = new Intent("com.ZalmeBex.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ZalmeBex.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
