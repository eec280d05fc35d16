/*
 * Robolectric tests of what follows a take. Each test records one with TakeTest.take and presses
 * save, ringtone or share. It then checks the file that WavSaver.outputSource points to, the media
 * store insert, the ringtone setting, the started chooser and the dialog text.
 * WavSaver.outputSource is static and StartApp.launch nulls it, so each test reads only the file
 * it saved itself.
 */
package com.jallevan.soundmix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 8 to 10: save the mix, set it as ringtone, share it. */
@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {

    /**
     * Reads the message of the newest AlertDialog, so it sees only the last dialog shown.
     */
    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void saveWritesTheHeaderThenTheMix() throws Exception {
        MainActivity activity = TakeTest.take(0);
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.save).performClick();

        File file = WavSaver.outputSource;
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SoundMix"), file.getParentFile());
        // replaceAll leaves a name that does not match unchanged, so parseLong then fails the
        // test; t_12345.wav gives 12345.
        long millis = Long.parseLong(file.getName().replaceAll("^t_(\\d+)\\.wav$", "$1"));
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        byte[] wav = Files.readAllBytes(file.toPath());
        int n = activity.output.length;
        // WAV stores numbers little-endian; absolute gets on this buffer index from the start of
        // the array.
        ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts every byte after its first 8: the 36 header bytes left plus n bytes
        // of sound.
        assertEquals(n + 36, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        // Byte rate and block align follow from the format: 44100 Hz × 2 channels × 2 bytes =
        // 176400 per second, and 2 × 2 = 4 per frame.
        assertEquals(176400, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(n, header.getInt(40));
        assertArrayEquals(activity.output, Arrays.copyOfRange(wav, 44, wav.length));
        // The first broadcast the activity sent must carry the saved file's Uri.
        assertEquals(Uri.fromFile(file), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());
        assertEquals(activity.getString(R.string.saved), dialogMessage());
    }

    @Test
    public void setRingtoneSavesThenInsertsTheFileAndMakesItTheRingtone() throws Exception {
        MainActivity activity = TakeTest.take(0);
        activity.findViewById(R.id.setRingtone).performClick();

        assertTrue(WavSaver.outputSource.exists());
        ShadowContentResolver resolver = shadowOf(activity.getApplication().getContentResolver());
        // With no provider registered for the media store, Robolectric's resolver records the
        // insert and returns its Uri with a numeric id appended, which the setting below must
        // equal.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        ContentValues values = insert.getContentValues();
        assertEquals(WavSaver.outputSource.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        String ringtone = Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);
        // The stored setting is the failure message, so a mismatch shows what was actually set.
        assertTrue(ringtone, ringtone.matches(insert.getUri() + "/\\d+"));
        assertEquals(activity.getString(R.string.setted), dialogMessage());
    }

    /** A media store that already holds the file and adds no row for it. */
    public static class MediaStoreWithTheFile extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returning null leaves the activity with no row Uri for the file, the case the next test
         * needs.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aRingtoneThatGetsNoMediaRowLeavesTheRingtoneAndShowsTheError() throws Exception {
        MainActivity activity = TakeTest.take(0);
        // A preset value shows that the setting is kept as it was, neither cleared nor
        // overwritten.
        Settings.System.putString(activity.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        // Robolectric then sends the activity's calls for authority media to this provider instead
        // of recording them.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreWithTheFile());
        activity.findViewById(R.id.setRingtone).performClick();

        assertEquals("content://media/internal/audio/media/7", Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(activity.getString(R.string.error_set), dialogMessage());
    }

    @Test
    public void shareSavesThenSendsTheFileOfTheCurrentTake() throws Exception {
        MainActivity activity = TakeTest.take(0);
        activity.findViewById(R.id.share_btn).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // Share must save first, so the stream is the file that save just wrote.
        assertEquals(Uri.fromFile(WavSaver.outputSource), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(WavSaver.outputSource.exists());

        // Recording a second take and sharing again must send a file whose sound is the new mix,
        // not the first file.
        activity.findViewById(R.id.btn_torec).performClick();
        TakeTest.record(activity);
        activity.findViewById(R.id.share_btn).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        byte[] wav = Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
        assertArrayEquals("the new take is shared", activity.output, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void aSaveThatCannotWriteShowsTheErrorAndShareStopsThere() throws Exception {
        MainActivity activity = TakeTest.take(0);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // A plain file where the SoundMix folder should be makes the save fail; mkdirs only makes
        // sure its parent exists.
        new File(music, "SoundMix").createNewFile();

        activity.findViewById(R.id.share_btn).performClick();
        assertEquals(activity.getString(R.string.error_save), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
