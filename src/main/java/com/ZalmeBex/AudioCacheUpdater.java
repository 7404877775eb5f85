package com.ZalmeBex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in a cache file that a download of it finished (SET_DOWNLOADED): the KEY's entry gets
 * its PATH and is marked downloaded, in the map registered under the file's name (read from the
 * file and registered when none is), and the file is written. It broadcasts SAVED, or ERROR, with
 * the extras it was given. Started with startForegroundService, it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a restart with no intent, is dropped without a broadcast.
        if (intent == null || !"com.ZalmeBex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ZalmeBex.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ZalmeBex.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        boolean saved = true;
        if (map == null) {
            try {
                map = AudioCacheLoader.read(this, filename);
            } catch (FileNotFoundException e) {
                // A missing file starts an empty map, and the save below creates the file.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            } catch (IOException e) {
                // An unreadable file is neither registered nor overwritten, and the broadcast says
                // ERROR.
                saved = false;
            }
            if (saved) {
                AudioCacheService.registerCache(filename, map);
            }
        }
        if (saved) {
            // Path and complete are set before the status, so a status listener sees the finished
            // entry.
            map.setPath(key, intent.getStringExtra("com.ZalmeBex.extra.PATH"));
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, map);
        }
        Intent broadcast = new Intent("com.ZalmeBex.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and the file name back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
