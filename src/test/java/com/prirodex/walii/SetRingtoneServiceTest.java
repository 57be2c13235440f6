/*
 * Runs SetRingtoneService synchronously on an asset AudioItem and a ringtone type, with a fake
 * MediaStore provider registered under the "media" authority. Each test checks the local
 * broadcasts, the row the service inserts, the copied file and the default sound that
 * RingtoneManager then reports. setUp clears the provider's static rows, because they would
 * otherwise carry over from one test to the next.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The MediaStore as far as the service and RingtoneManager use it: rows are kept as inserted.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * The list is static, so the provider instance Robolectric creates and the test's
         * assertions share the same rows.
         */
        static final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the 1-based position of the row: the first insert gives ".../1", which
            // getType maps back to index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * getType returns the mime_type of the row the id points to; an id that did not come from
         * insert throws IndexOutOfBoundsException.
         */
        @Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type"); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final List<String> broadcasts = new ArrayList<String>();
    private Context context;

    @Before
    public void setUp() {
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        this.context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String uri, int type) {
        Intent intent = new Intent(this.context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Rain", "", AudioItem.Type.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio609496");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent runs on the test thread, and the looper idle that follows delivers the
        // local broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void copiesTheAssetAndMakesItTheDefaultSoundOfTheType() throws Exception {
        setSound("rain.mp3", RingtoneManager.TYPE_ALARM);

        assertEquals("[" + SetRingtoneService.BROADCAST_RINGTONE_SET + "]", this.broadcasts.toString());
        ContentValues row = MediaProvider.rows.get(0);
        // The inserted row marks the sound as an alarm, matching TYPE_ALARM.
        assertTrue(row.getAsBoolean("is_alarm"));
        File copy = new File(row.getAsString("_data"));
        // The asset is copied into a folder named Alarms for this type.
        assertEquals("Alarms", copy.getParentFile().getName());
        // The copy must match the asset byte for byte.
        assertArrayEquals(this.context.getAssets().open("Audio609496/rain.mp3").readAllBytes(), Files.readAllBytes(copy.toPath()));
        // The default alarm URI is the URI of the first inserted row, id 1.
        assertEquals(Uri.parse("content://media/external/audio/media/1"), RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aMissingAssetIsAnError() {
        setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals("[" + SetRingtoneService.BROADCAST_ERROR + "]", this.broadcasts.toString());
        // On an error the service sets no default, so RingtoneManager still returns null for the
        // ringtone type.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE));
    }
}
