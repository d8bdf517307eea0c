package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraEngineTest {
    @Test
    public void framesOfAJumpingPersonCountJumpsAndReachThePoseSink() throws Exception {
        MainActivity a = Stage.launch(true, true);
        Camera camera = Stage.startGame(a);
        CameraEngine engine = Stage.field(a, "camera");
        // Keeps the activity's own sink and wraps it, so each frame is both recorded here and
        // still passed on.
        CameraEngine.PoseFrameSink sink = Stage.field(engine, "poseSink");
        List<Bitmap> poseFrames = new ArrayList<>();
        engine.setPoseSink((frame, ts) -> {
            poseFrames.add(frame);
            sink.onPoseFrame(frame, ts);
        });

        Stage.enter(camera);
        Stage.jump(camera);
        Stage.jump(camera);

        String stats = Stage.text(a, R.id.stats);
        // Expects the stats line to show one player and a running total of two jumps.
        assertTrue(stats, stats.startsWith("人数 1/5") && stats.contains("累计 2 次"));
        assertFalse(poseFrames.isEmpty());
        assertTrue(poseFrames.get(0).getWidth() > 0);

        a.findViewById(R.id.btn_pause).performClick();
        // The pause button must stop the engine, releasing the shadow camera and clearing its
        // field.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(Stage.field(engine, "camera"));
    }

    @Test
    public void withoutACameraStartingShowsTheReason() throws Exception {
        MainActivity a = Stage.launch(false, true);
        // With no camera available, startGame returns no Camera.
        assertNull(Stage.startGame(a));
        String status = Stage.text(a, R.id.status);
        // The six-character prefix must be followed by an actual reason, hence length greater than
        // 6; the same text must also appear in the centre status view.
        assertTrue(status, status.startsWith("摄像头提示：") && status.length() > 6);
        assertEquals(status, Stage.text(a, R.id.center_status));
    }
}
