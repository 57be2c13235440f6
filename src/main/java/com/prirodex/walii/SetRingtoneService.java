/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread and each
 * call of onHandleIntent is a whole job. The job runs in a fixed order: copyToSoundFolder picks
 * the target folder from the type and copies the bytes that openSourceStream supplies, then
 * addToMediaStore registers that copied path, and only then is the returned content URI made the
 * type's default. An exception in any step stops the later steps and changes the broadcast action.
 * The result broadcast carries no extras, only the action and the default category.
 */
package com.prirodex.walii;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a RingtoneManager type. The track's file is copied to the
 * public Ringtones, Notifications or Alarms folder, added to the MediaStore as that kind of
 * sound and set as the default; RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys of the request intent: the AudioItem parcelable, the playlist's folder name (the asset
     * subfolder and also the prefix of its cache index) and the RingtoneManager type.
     */
    static final String EXTRA_AUDIO_ITEM = "com.prirodex.walii.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.prirodex.walii.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.prirodex.walii.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions of the result broadcast. It goes through LocalBroadcastManager, so only receivers
     * registered there in this process see it.
     */
    static final String BROADCAST_RINGTONE_SET = "com.prirodex.walii.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.prirodex.walii.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as success and is switched only when a step throws. Catching Exception means a
        // null item, which fails with a NullPointerException on item.uri, also ends as ERROR.
        String action = BROADCAST_RINGTONE_SET;
        try {
            File file = copyToSoundFolder(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        // An intent matches a filter only when the filter lists every category the intent has, so
        // receivers' filters must include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm, including unknown values, goes to the
        // Ringtones folder, as it also does when the extra is missing.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
        // throws and the request ends as ERROR.
        dir.mkdirs();
        // The copy is named after the last segment of the track URI, for example
        // ".../tracks/wind.mp3" becomes wind.mp3 in the chosen folder, and an existing file of
        // that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        // The source is opened before the output file is created, so a source that fails to open
        // never leaves an empty file behind.
        InputStream in = openSourceStream(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KiB chunks until read returns -1. The nested finally blocks close
                // the output before the input, even when a read or write throws.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * The track's audio: the asset in the playlist's folder, the cached copy of a downloaded file
     * (in the cache index of the folder's screen, folder + "_cache.dat"), or else the remote file
     * over HTTP.
     */
    private InputStream openSourceStream(AudioItem item, String folder) throws IOException {
        // An asset is looked up under the folder unless the folder is null or empty. For example,
        // folder "Audio609496" and uri "rain.mp3" open "Audio609496/rain.mp3".
        if (item.isAsset()) {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // A null folder yields the index name "null_cache.dat". When no cache index is returned,
        // or the track is not in it, the remote URL is used instead.
        AudioCacheMap cache = AudioCacheService.getCache(folder + "_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        // Anything not cached is read over the network. A malformed URI or a network failure
        // throws, and onHandleIntent turns that into ERROR.
        return new URL(item.uri).openStream();
    }

    /**
     * A row replacing any earlier one for the same file, flagged as the type's kind of sound.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        // The type is guessed from the file extension, and audio/mpeg is stored when nothing
        // matches.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty track title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // For the three known types exactly one of these flags is true, and IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // Deleting by DATA first keeps one row per path when the same track is set again. insert
        // then returns the new row's content URI, and that URI is what becomes the default.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
