package com.jallevan.soundmix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * Starts SoundMix on Robolectric, which plays the device: `mvn test -Dtest=StartApp` opens
 * MainActivity as the launcher does and saves its screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The device's part: its media player knows every raw track (13053 ms), and the app starts in
     * a new process, with no animation running and no file saved, then the launch.
     */
    static MainActivity launch() {
        // Animations are held statically, so clearing them stops an earlier test's animations from
        // moving this test's views.
        ValueAnimator.clearAllAnimations();
        // outputSource is static. Resetting it means a test sees only the file it saved itself.
        WavSaver.outputSource = null;
        // Every data source reports 13053 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(13053, 0));
        // setup() creates, starts, resumes and shows the activity; window focus is given after
        // that.
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    static void saveScreen(MainActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The NATIVE graphics mode lets draw produce real pixels in this bitmap.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        saveScreen(launch(), "target/screen.png");
    }
}
