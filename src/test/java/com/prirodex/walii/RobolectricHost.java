/*
 * Sets Robolectric up for tests that run the app end to end. Binding to AudioService or
 * AudioCacheService returns the binder of an instance created here. The media player is told about
 * every asset in three folders, each stub track both by URL and by its cache path, and the live
 * URL. run() then hands every started intent to its service. IntentService instances are created
 * lazily, one per class, and reused, so whatever state they keep carries over from one intent to
 * the next.
 */
package com.prirodex.walii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's part as the host that Android would be: the app's bound services answer with
 * their real binders, the services it starts are run, and the media player knows the tracks
 * (5 s long; the live stream an hour) of the assets, of the stubs/ server and
 * their cached copies.
 */
final class RobolectricHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run before the constructor body, so both services exist when their onBind
     * is called below.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    private final Map<Class<?>, IntentService> intentServices = new HashMap<Class<?>, IntentService>();

    RobolectricHost() throws Exception {
        ShadowApplication shadow = shadowOf(this.app);
        ComponentName audio = new ComponentName(this.app, AudioService.class);
        // Only binds with the START action or the play action are answered; a bind with any other
        // action gets no registered binder.
        for (String action : new String[] {"com.prirodex.walii.audio.action.START", this.audioService.getPlayAction()}) {
            Intent bind = new Intent(action, null, this.app, AudioService.class);
            shadow.setComponentNameAndServiceForBindServiceForIntent(bind, audio, this.audioService.onBind(bind));
        }
        Intent cache = new Intent(this.app, AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(cache, new ComponentName(this.app, AudioCacheService.class), this.cacheService.onBind(cache));
        // The same offset-based key as in AudioServiceTest, so the asset descriptors opened here
        // match those the player opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String folder : new String[] {"Audio609496", "Audio609756", "Audio609764"}) {
            // Every file in each listed asset folder is registered with a 5000 ms duration.
            for (String name : this.app.getAssets().list(folder)) {
                AssetFileDescriptor fd = this.app.getAssets().openFd(folder + "/" + name);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new MediaInfo(5000, 0));
                fd.close();
            }
        }
        for (String name : new File("stubs/www/tracks").list()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/tracks/" + name), new MediaInfo(5000, 0));
            // The cache path is AudioCacheMap's directory plus the filename it derives from the
            // URL, so playing a cached copy finds the same 5 s media.
            String cached = AudioCacheMap.getDirectory() + "/" + new AudioCacheMap(null).getFilename("http://127.0.0.1:8765/tracks/" + name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new MediaInfo(5000, 0));
        }
        // The live stream is registered at 3600000 ms, that is one hour.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/live"), new MediaInfo(3600000, 0));
    }

    /**
     * Runs the main looper and every service intent the app has started, until none is left. As
     * on Android, a CANCEL reaches a running IntentService (onStartCommand) before the work queued
     * ahead of it. Robolectric lists a bind intent as started too: the cache service's has no
     * action.
     */
    void run() throws Exception {
        ShadowApplication shadow = shadowOf(this.app);
        while (true) {
            // Idling first lets work posted by the previous round run, and that work may start
            // more services.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> intents = new ArrayList<Intent>();
            // All pending started intents are drained into this round before any of them is
            // dispatched.
            for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
                intents.add(intent);
            }
            if (intents.isEmpty()) {
                return;
            }
            for (Intent intent : intents) {
                // CANCEL intents go first, through onStartCommand, to the reused service instance;
                // the loop below skips them.
                if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
                    intentService(intent).onStartCommand(intent, 0, 1);
                }
            }
            for (Intent intent : intents) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    this.audioService.onStartCommand(intent, 0, 1);
                } else if (type == AudioCacheService.class && intent.getAction() != null) {
                    this.cacheService.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type) && (intent.getAction() == null || !intent.getAction().endsWith(".action.CANCEL"))) {
                    // onHandleIntent is looked up on IntentService, but the call dispatches to the
                    // subclass and runs synchronously on this thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(intentService(intent), intent);
                }
            }
        }
    }

    private IntentService intentService(Intent intent) throws Exception {
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        if (!this.intentServices.containsKey(type)) {
            // The instance is built with the first intent seen for its class and kept for every
            // later intent of that class.
            this.intentServices.put(type, Robolectric.buildIntentService(type, intent).create().get());
        }
        return this.intentServices.get(type);
    }
}
