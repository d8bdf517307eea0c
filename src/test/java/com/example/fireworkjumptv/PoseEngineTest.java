/*
 * Tests PoseEngine with the stub PoseLandmarker, using hand-picked timestamps. Frames too close to
 * the last accepted one are dropped. A timestamp that is not greater than the previous one makes
 * the stub report an error. After that the engine calls onUnavailable once, stays disabled and
 * does not become ready again on start.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoseEngineTest {
    private int results, unavailable;

    @Test
    public void framesAreThrottledAndAnInferenceErrorDegradesOnce() throws Exception {
        PoseEngine engine = new PoseEngine(new PoseEngine.Callback() {
            @Override public void onPose(float[] flat, int people, long ts) { results++; }
            @Override public void onUnavailable(String reason) { unavailable++; }
        });
        engine.start(RuntimeEnvironment.getApplication());
        assertTrue(engine.isReady());
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        long ts = System.currentTimeMillis();
        engine.submit(frame, ts);
        Thread.sleep(60);
        engine.submit(frame, ts + 100);
        engine.submit(frame, ts + 110);  // within 55 ms of the last: dropped
        assertEquals(2, results);

        Thread.sleep(60);
        // The last accepted frame was ts + 100, because ts + 110 was dropped, so this equal
        // timestamp triggers the stub's error listener.
        engine.submit(frame, ts + 100);  // not after the previous timestamp
        Thread.sleep(60);
        // The engine is disabled now and passes nothing on: results stay at 2 and onUnavailable is
        // not called a second time.
        engine.submit(frame, ts + 300);
        assertEquals(1, unavailable);
        assertFalse(engine.isReady());
        assertTrue(engine.isDisabled());
        engine.start(RuntimeEnvironment.getApplication());
        assertFalse(engine.isReady());
        assertEquals(2, results);
    }
}
