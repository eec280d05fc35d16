/*
 * Saves raw audio as a WAV file in the shared music folder and can make the last saved file the
 * device's default ringtone. saveWav puts the 44-byte header from createWavHeader in front of the
 * data, writes the file, and asks the media scanner to index it. It records the file in
 * outputSource, which setRingtone registers in the media store and hands to RingtoneManager. The
 * header always declares 16-bit stereo PCM at 44100 Hz, so the bytes passed in must already be in
 * that layout.
 */
package com.jallevan.soundmix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

public class WavSaver {
    /**
     * Set by saveWav and read by setRingtone, so setRingtone only works after a successful save;
     * cleared when a new take is mixed and when a save fails.
     */
    public static File outputSource = null;

    /**
     * Returns true only after the file is written and the scan broadcast is sent; any exception
     * yields false.
     */
    public static boolean saveWav(byte[] data, Activity activity) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SoundMix/");
            dir.mkdirs();
            // Each save gets a new name from the current time in milliseconds, so earlier takes
            // are not overwritten.
            String mPath = "t_" + System.currentTimeMillis() + ".wav";
            outputSource = new File(dir, mPath);
            fos = new FileOutputStream(outputSource);
            byte[] header = createWavHeader(data.length);
            fos.write(header, 0, 44);
            fos.write(data);
            fos.close();
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(outputSource));
            activity.sendBroadcast(mediaScanIntent);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed save closes and removes its partial file, so nothing reuses it.
            if (fos != null) { try { fos.close(); } catch (Exception closeError) {} outputSource.delete(); }
            outputSource = null;
        }
        return result;
    }

    /**
     * When outputSource is null, the dereference throws, is caught, and false is returned. The new
     * row is flagged as ringtone, notification and alarm, and is titled with the app name.
     */
    public static boolean setRingtone(Activity activity) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outputSource.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, activity.getString(R.string.app_name));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
            values.put(MediaStore.MediaColumns.SIZE, outputSource.length());
            values.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            //Insert it into the database
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(outputSource.getAbsolutePath());
            ContentResolver mCr = activity.getApplication().getContentResolver();
            Uri mUri = mCr.insert(uri, values);
            // The media store adds no row for a file that it already holds; the ringtone then
            // stays as it is.
            if (mUri == null) return false;
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, mUri);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the 44-byte header for n bytes of sample data. Every multi-byte field is written low
     * byte first, shifting 8 more bits for each byte.
     */
    public static byte[] createWavHeader(int n) {

        long myRIFF = 0x46464952;
        int myFormatSize = 16;
        int myFormat = 1;
        long myChannels = 2;
        long mySampleRate = 44100;
        int myBitsPerSample = 16;
        // With 2 channels of 16 bits, a frame is 4 bytes and the byte rate is 44100 * 4 = 176400.
        long myBlockAlign = myChannels * myBitsPerSample / 8;
        long myByteRate = mySampleRate * myChannels * myBitsPerSample / 8;
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data. For example, n = 1000 gives 1036.
        long myChunkSize = n + 36;

        // The field sizes add up to 44, the length saveWav writes.
        byte[] header = new byte[4 + 4 + 4 + 4 + 4 + 2 + 2 + 4 + 4 + 2 + 2 + 4 + 4];

        header[0] = (byte) (myRIFF >> (8 * 0) & 0xFF);
        header[1] = (byte) (myRIFF >> (8 * 1) & 0xFF);
        header[2] = (byte) (myRIFF >> (8 * 2) & 0xFF);
        header[3] = (byte) (myRIFF >> (8 * 3) & 0xFF);

        // For 1036 (0x40C) these bytes are 0x0C, 0x04, 0x00, 0x00.
        header[4] = (byte) (myChunkSize >> (8 * 0) & 0xFF);
        header[5] = (byte) (myChunkSize >> (8 * 1) & 0xFF);
        header[6] = (byte) (myChunkSize >> (8 * 2) & 0xFF);
        header[7] = (byte) (myChunkSize >> (8 * 3) & 0xFF);

        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';

        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';

        // The fmt chunk body is 16 bytes, and format code 1 marks uncompressed PCM.
        header[16] = (byte) (myFormatSize >> (8 * 0) & 0xFF);
        header[17] = (byte) (myFormatSize >> (8 * 1) & 0xFF);
        header[18] = (byte) (myFormatSize >> (8 * 2) & 0xFF);
        header[19] = (byte) (myFormatSize >> (8 * 3) & 0xFF);

        header[20] = (byte) (myFormat >> (8 * 0) & 0xFF);
        header[21] = (byte) (myFormat >> (8 * 1) & 0xFF);

        header[22] = (byte) (myChannels >> (8 * 0) & 0xFF);
        header[23] = (byte) (myChannels >> (8 * 1) & 0xFF);

        header[24] = (byte) (mySampleRate >> (8 * 0) & 0xFF);
        header[25] = (byte) (mySampleRate >> (8 * 1) & 0xFF);
        header[26] = (byte) (mySampleRate >> (8 * 2) & 0xFF);
        header[27] = (byte) (mySampleRate >> (8 * 3) & 0xFF);

        header[28] = (byte) (myByteRate >> (8 * 0) & 0xFF);
        header[29] = (byte) (myByteRate >> (8 * 1) & 0xFF);
        header[30] = (byte) (myByteRate >> (8 * 2) & 0xFF);
        header[31] = (byte) (myByteRate >> (8 * 3) & 0xFF);

        header[32] = (byte) (myBlockAlign >> (8 * 0) & 0xFF);
        header[33] = (byte) (myBlockAlign >> (8 * 1) & 0xFF);

        header[34] = (byte) (myBitsPerSample >> (8 * 0) & 0xFF);
        header[35] = (byte) (myBitsPerSample >> (8 * 1) & 0xFF);

        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';

        // The data chunk size is n itself, since the samples follow straight after this header.
        header[40] = (byte) (n >> (8 * 0) & 0xFF);
        header[41] = (byte) (n >> (8 * 1) & 0xFF);
        header[42] = (byte) (n >> (8 * 2) & 0xFF);
        header[43] = (byte) (n >> (8 * 3) & 0xFF);

        return header;
    }
}
