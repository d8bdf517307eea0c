/*
 * Robolectric tests with native graphics that check the renderer through the sounds recorded by
 * the shadow SoundPool and through drawn pixels. The first test counts ambient launches on the
 * menu over 20 s. The second makes one player jump, then checks the rocket's position, its sounds,
 * that the ambient rate matches the status line, and, one second later, the burst pixels and the
 * bunny's colour. It also writes a screenshot of the whole window under target.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.SoundPool;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class FireworksRendererTest {
    @Test
    public void ambientRocketsRiseAndBurstAboutEveryFourSecondsOnTheMenu() {
        MainActivity a = Stage.launch(false, false);
        ShadowSoundPool sounds = sounds(a);
        sounds.clearPlayed();
        Stage.frames(20_000);
        int launches = sounds.getResourcePlaybacks(R.raw.launch).size();
        // At the default 0.25 per second, 20 s gives about 5 launches; the range 4–6 allows for
        // carry-over between frames.
        assertTrue("launches " + launches, launches >= 4 && launches <= 6);
        // A rocket launched in the last 0.9 s may not have burst yet, so one boom fewer is
        // allowed.
        assertTrue(sounds.getResourcePlaybacks(R.raw.boom).size() >= launches - 1);
    }

    @Test
    public void aJumpLaunchesARocketAtThePlayerAndItsBunnyStandsThere() throws Exception {
        MainActivity a = Stage.launch(true, true);
        Camera camera = Stage.startGame(a);
        ShadowSoundPool sounds = sounds(a);
        Stage.enter(camera);
        // Sounds from entering are cleared so only the jump's sounds are checked.
        sounds.clearPlayed();
        Stage.jump(camera);

        FireworksRenderer renderer = a.findViewById(R.id.fireworks);
        List<?> rockets = Stage.field(renderer, "rockets");
        float nearest = Float.MAX_VALUE;
        for (Object r : rockets) {
            // Ambient rockets share the list, so the rocket nearest the person's x is the one
            // measured.
            nearest = Math.min(nearest, Math.abs((float) Stage.field(r, "x") - Stage.PERSON_NX * renderer.getWidth()));
        }
        assertTrue("rocket off by " + nearest, nearest < renderer.getWidth() * 0.03f);
        for (int res : new int[] {R.raw.launch, R.raw.whistle, R.raw.boing}) {
            assertTrue(sounds.wasResourcePlayed(res));
        }
        // The ambient rate follows jumps and players as the status line shows it.
        String status = Stage.text(a, R.id.status);
        // Takes the number after the leading prefix of the status line.
        float shown = Float.parseFloat(status.replaceAll("^烟花 ([0-9.]+) .*", "$1"));
        assertTrue(shown > 0.25f);
        // A tolerance of about 0.05 absorbs rounding in the displayed number.
        assertEquals(shown, Stage.field(renderer, "rate"), 0.051f);

        // One second covers the 0.9 s climb, so the jump rocket must have burst by now.
        Stage.frames(1000);
        assertTrue(sounds.wasResourcePlayed(R.raw.boom));
        Bitmap shot = draw(renderer);
        // The corner pixel must show the sky colour.
        assertEquals(Color.rgb(5, 6, 20), shot.getPixel(1, 1));
        int burst = 0;
        // Samples every second pixel in both directions and counts bright ones, with a channel sum
        // above 300, as burst light.
        for (int y = 0; y < shot.getHeight(); y += 2) {
            for (int x = 0; x < shot.getWidth(); x += 2) {
                int p = shot.getPixel(x, y);
                if (Color.red(p) + Color.green(p) + Color.blue(p) > 300) burst++;
            }
        }
        assertTrue("burst pixels " + burst, burst > 20);
        JumpDetector.PlayerBox box = ((JumpDetector.PlayerBox[]) Stage.field(renderer, "players"))[0];
        // Ten pixels above the bottom of the first player's box must be bunny art; the expected
        // colour comes from the image that id 1 maps to.
        int bunny = shot.getPixel((int) (box.cx * shot.getWidth()), (int) (box.y2 * shot.getHeight()) - 10);
        assertEquals(Color.rgb(255, 143, 177), bunny);

        Bitmap screen = draw(a.getWindow().getDecorView());
        try (FileOutputStream out = new FileOutputStream("target/fireworks-screenshot.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static ShadowSoundPool sounds(MainActivity a) {
        // Reads the pool from AudioEngine's private field to reach its shadow.
        SoundPool pool = Stage.field(Stage.field(a, "audio"), "pool");
        return shadowOf(pool);
    }
}
