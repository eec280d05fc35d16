/*
 * Robolectric tests of choosing a track, recording a four-second take and playing the mix. A fake
 * microphone is installed through ShadowAudioRecord's source provider, and an audio data listener
 * on ShadowAudioTrack captures playback. choose, take and record drive the app to a given screen
 * and are shared with MainActivityTest and SaveShareTest. record also sleeps in real time while
 * polling the main looper, since the mix is not ready after looper time alone.
 */
package com.jallevan.soundmix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/** Jobs 5 to 7: choose a track, record a take from the microphone, play the mix. */
@RunWith(RobolectricTestRunner.class)
public class TakeTest {

    /** What the microphone hears at byte k of a take. */
    static byte mic(int k) {
        // A known pattern lets a test recompute what was recorded: mic(37) = (byte) 259 = 3.
        return (byte) (k * 7);
    }

    /**
     * Atomic because the Mic may be read on a thread other than the test's; tests compare it
     * across a wait to prove the recorder stopped.
     */
    static final AtomicInteger micReads = new AtomicInteger();

    /** The device's microphone: it has 4 s of sound at once, then waits until it is stopped. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Set by the source provider in choose for each AudioRecord the app creates; k counts
         * every byte handed out so far.
         */
        AudioRecord record;
        int k = 0;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            micReads.incrementAndGet();
            // 4 × 176400 = 705600 bytes, 4 s of 16-bit stereo at 44100 Hz; past that, each read
            // waits in 1 ms parks until recording stops. The check runs before the copy, so a read
            // that starts just below the limit still returns its full size.
            while (k >= 4 * 176400 && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                LockSupport.parkNanos(1000000);
            }
            // The blocking flag is ignored: each read fills and returns exactly size bytes.
            for (int i = 0; i < size; i++) data[offset + i] = mic(k++);
            return size;
        }
    }

    /**
     * Lets ms pass on the main looper, in 10 ms steps so that what a task posts runs on time, and
     * with no frame moving the clock on by itself.
     */
    static void idle(long ms) {
        // Paused so that only the idleFor steps move the clock. ms is covered in whole 10 ms
        // steps, so idle(5) still lets 10 ms pass and idle(25) 30 ms.
        ShadowChoreographer.setPaused(true);
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Launches the app, opens the track list and chooses row. */
    static MainActivity choose(int row) {
        micReads.set(0);
        Mic mic = new Mic();
        // Installed before the launch so any AudioRecord the app creates reads from this Mic.
        ShadowAudioRecord.setSourceProvider(record -> {
            mic.record = record;
            return mic;
        });
        MainActivity activity = StartApp.launch();
        activity.findViewById(R.id.btn_play).performClick();
        idle(600);
        ((ViewGroup) activity.findViewById(R.id.trackList)).getChildAt(row).performClick();
        idle(600);
        return activity;
    }

    /** Records a take on row and waits for the mix: state READY, the play screen shown. */
    static MainActivity take(int row) throws InterruptedException {
        return record(choose(row));
    }

    /** Presses Start on the record screen and waits for the mix. */
    static MainActivity record(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.start).performClick();
        idle(4000);  // the take's length
        // Up to 1000 rounds of 10 ms real sleep while draining the main looper, until play is
        // enabled; after about 10 s it goes on without failing and leaves the caller's asserts to
        // catch it.
        for (int i = 0; i < 1000 && !activity.findViewById(R.id.play).isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle(600);
        return activity;
    }

    /** The drawable resource that an ImageView shows. */
    static int imageOf(View image) {
        // Throws ClassCastException for a view that is not an ImageView.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void choosingARowLoadsItsTrackAndShowsTheRecordScreen() throws Exception {
        MainActivity activity = choose(1);
        // Row 1, Electro, must load raw resource m2, and the mix buffer must have the same length.
        byte[] electro = MainActivity.convertStreamToByteArray(activity.getResources().openRawResource(R.raw.m2));
        assertArrayEquals(electro, activity.music1);
        assertEquals(electro.length, activity.output.length);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listMenu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recMenu).getVisibility());
        assertEquals(0, activity.findViewById(R.id.progress).getLayoutParams().width);
        assertTrue(activity.findViewById(R.id.start).isEnabled());
        assertFalse(activity.findViewById(R.id.play).isEnabled());
    }

    @Test
    public void aTakeIsRecordedForFourSecondsThenMixedByTheTracksIntervals() throws Exception {
        MainActivity activity = take(0);
        assertTrue(activity.findViewById(R.id.play).isEnabled());
        assertTrue(activity.findViewById(R.id.save).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.anal).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recMenu).getVisibility());
        int reads = micReads.get();
        // If reads still rose during 50 ms of real time, the microphone would still be being read.
        Thread.sleep(50);
        assertEquals("the recorder stopped", reads, micReads.get());

        // Pop's first interval mixes the take from 1000 ms at 2200 ms, for 300 ms (byte offsets),
        // 16-bit sample by sample.
        int inside = 388096 + 1000, recorded = 176406 + 1000, outside = 1000;
        byte[] music = activity.music1;
        float take = sample(new byte[] {mic(recorded), mic(recorded + 1)}, 0) / 32768f;
        // The mix is 0.35 music plus 0.65 take, scaled by 32767 and truncated: music 0.5 and take
        // -0.2 give 32767 × 0.045, about 1474.5, stored as 1474.
        assertEquals((short) (32767 * (0.35f * sample(music, inside) / 32768f + 0.65f * take)), sample(activity.output, inside));
        assertEquals((short) (32767 * (0.35f * sample(music, outside) / 32768f)), sample(activity.output, outside));
    }

    /**
     * Reads one little-endian 16-bit sample at byte offset at: bytes 52, 18 give 18 × 256 + 52 =
     * 4660.
     */
    static short sample(byte[] pcm, int at) {
        return ByteBuffer.wrap(pcm, at, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    @Test
    public void playHandsTheMixToTheAudioTrackAndAPressWhilePlayingPauses() throws Exception {
        MainActivity activity = take(2);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte the app writes to an AudioTrack, so played holds the whole stream
        // once playback ends.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));

        activity.findViewById(R.id.play).performClick();
        // Playback is over when the image is back to btn_play_; the loop polls up to 500 times
        // with 10 ms of real time each.
        for (int i = 0; i < 500 && imageOf(activity.findViewById(R.id.play)) != R.drawable.btn_play_; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(activity.output, played.toByteArray());
        assertEquals(R.drawable.btn_play_, imageOf(activity.findViewById(R.id.play)));

        activity.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.btn_ps, imageOf(activity.findViewById(R.id.play)));
        activity.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.btn_play_, imageOf(activity.findViewById(R.id.play)));
        assertTrue(activity.findViewById(R.id.start).isEnabled());
    }

    @Test
    public void backWhileRecordingAndTheListWhileMixingDropTheTake() throws Exception {
        MainActivity activity = choose(0);
        activity.findViewById(R.id.start).performClick();
        idle(1000);
        assertFalse(activity.findViewById(R.id.start).isEnabled());
        activity.onBackPressed();
        int reads = micReads.get();
        idle(5000);
        Thread.sleep(50);
        assertEquals("the recorder stopped", reads, micReads.get());
        assertTrue(activity.findViewById(R.id.start).isEnabled());
        assertFalse(activity.findViewById(R.id.play).isEnabled());
        // An all-zero buffer of the same length shows that no mix was written after the dropped
        // take.
        assertArrayEquals("no mix", new byte[activity.output.length], activity.output);

        activity.findViewById(R.id.start).performClick();
        while (activity.findViewById(R.id.anal).getVisibility() != View.VISIBLE) idle(10);
        activity.findViewById(R.id.btn_tolist).performClick();
        // Real time for the mixing work to see the cancel before the looper runs what it posted.
        Thread.sleep(500);
        idle(100);
        assertTrue(activity.findViewById(R.id.start).isEnabled());
        assertFalse("no READY after the cancel", activity.findViewById(R.id.play).isEnabled());
        // Zeros in the last 1000 bytes show the mix stopped before reaching the end of the buffer.
        byte[] end = Arrays.copyOfRange(activity.output, activity.output.length - 1000, activity.output.length);
        assertArrayEquals("the mix stopped", new byte[1000], end);
    }

    @Test
    public void countdownAndProgressFollowTheTicks() {
        MainActivity activity = choose(0);
        int width = activity.findViewById(R.id.vis).getWidth();
        activity.findViewById(R.id.start).performClick();
        idle(500);  // ticks at 0, 50, ... 500 ms: 11
        assertEquals("0:04", ((TextView) activity.findViewById(R.id.timer)).getText().toString());
        // Ticks come every 50 ms starting at 0, so 500 ms gives 11; a 400 px wide vis gives 400 ×
        // 11 × 50 / 4000 = 55 px, truncated to an int.
        assertEquals((int) (width * 11 * 50 / 4000f), activity.findViewById(R.id.progress).getLayoutParams().width);
        // 500 + 3450 = 3950 ms, and the tick at 3950 is the 80th, counting the one at 0.
        idle(3450);  // tick 80
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.timer)).getText().toString());
        activity.onBackPressed();
    }

    static int barsDrawn(Visualizer vis) {
        int[] bars = {0};
        // Counts drawRect calls only; other drawing on this canvas is not counted.
        vis.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                bars[0]++;
            }
        });
        return bars[0];
    }

    @Test
    public void visualizerSkipsQuietSamplesAndNeedsFiftyBeforeStart() {
        Visualizer vis = new Visualizer(RuntimeEnvironment.getApplication());
        vis.layout(0, 0, 500, 100);
        byte[] take = new byte[100];
        // Every fourth byte is 4 and the others 60; at position 99 the visualizer must draw 50
        // bars, at 49 none.
        for (int i = 0; i < take.length; i++) take[i] = (byte) (i % 4 == 0 ? 4 : 60);
        vis.setPoint(take, 99);
        assertEquals(50, barsDrawn(vis));
        vis.setPoint(take, 49);
        assertEquals(0, barsDrawn(vis));
    }
}
