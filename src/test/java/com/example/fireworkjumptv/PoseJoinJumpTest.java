/*
 * End-to-end tests through MainActivity. Stage feeds NV21 camera frames showing a bright standing
 * block, and landmarks for one person are queued on the stub PoseLandmarker. Each pose() call
 * queues a person and then sends one camera frame, so the vision path, JumpDetector on the block,
 * and the pose path, PoseJumpJudge on the landmarks, see the same place. The tests cover joining
 * by holding the hands ring, counting a jump from landmarks alone, holding back vision jumps while
 * pose has recently seen someone, and falling back to vision jumps after an inference error.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PoseJoinJumpTest {
    /**
     * Puts every landmark on the column of Stage's bright block, so both paths look at the same
     * person.
     */
    private static final float NX = Stage.PERSON_NX;

    @Test
    public void holdingTheHandsRingConfirmsThePlayerWithoutAJump() throws Exception {
        MainActivity a = Stage.launch(true, true);
        Camera camera = Stage.startGame(a);
        Stage.enter(camera);
        CaptureGuideView guide = a.findViewById(R.id.capture_guide);
        float max = 0f;
        boolean between = false;
        // Timed by the wall clock: each pose() sleeps about 33 ms, so 1.2 s gives roughly thirty
        // frames.
        for (long end = System.currentTimeMillis() + 1200; System.currentTimeMillis() < end; ) {
            pose(camera, 0f, true);
            // Reads the guide's private ringProgress after each frame; the test needs one value
            // strictly between 0 and 1 and, at some point, a full 1.
            float p = Stage.field(guide, "ringProgress");
            between |= p > 0f && p < 1f;
            max = Math.max(max, p);
        }
        // Six frames with the arms down end the ring.
        for (int i = 0; i < 6; i++) pose(camera, 0f, false);
        assertTrue(between);
        assertEquals(1f, max, 0f);
        String stats = Stage.text(a, R.id.stats);
        // The player has joined (1 of 5), yet no jump was counted, so holding the ring is not a
        // jump.
        assertTrue(stats, stats.startsWith("人数 1/5") && stats.contains("累计 0 次"));
    }

    @Test
    public void poseJumpCountsWhileVisionWaitsUntilPoseSeesNobody() throws Exception {
        MainActivity a = Stage.launch(true, true);
        Camera camera = Stage.startGame(a);
        Stage.enter(camera);
        // About one second of the ring is enough for the player to join.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            pose(camera, 0f, true);
        }
        for (int i = 0; i < 6; i++) pose(camera, 0f, false);
        for (long end = System.currentTimeMillis() + 250; System.currentTimeMillis() < end; ) {
            // A rise of 0.06 is 0.3 of the 0.2 torso, and it is held for about 250 ms; the block
            // stays at lift 0, so only the pose path sees this jump.
            pose(camera, 0.06f, false);
        }
        for (int i = 0; i < 6; i++) pose(camera, 0f, false);
        assertTrue(Stage.text(a, R.id.stats), Stage.text(a, R.id.stats).contains("累计 1 次"));
        // A counted jump has launched at least one rocket on the fireworks view.
        assertFalse(((List<?>) Stage.field(a.findViewById(R.id.fireworks), "rockets")).isEmpty());

        // Only the jump's first frame takes this person; the later frames find the queue empty,
        // and the stub reports nobody for them.
        PoseLandmarker.queueNextResult(person(0f, false));
        Stage.jump(camera);   // pose saw someone within 0.8 s: the block's jump is not counted
        assertTrue(Stage.text(a, R.id.stats).contains("累计 1 次"));

        // With nothing queued, pose reports nobody for 1.7 s, which is past the 0.8 s window, so
        // the next block jump counts.
        for (long end = System.currentTimeMillis() + 1700; System.currentTimeMillis() < end; ) {
            Stage.frame(camera, 0);
        }
        Stage.jump(camera);
        assertTrue(Stage.text(a, R.id.stats), Stage.text(a, R.id.stats).contains("累计 2 次"));
    }

    @Test
    public void aRepeatedTimestampDegradesToVisionJumps() throws Exception {
        MainActivity a = Stage.launch(true, true);
        Camera camera = Stage.startGame(a);
        Stage.enter(camera);
        for (int i = 0; i < 6; i++) pose(camera, 0f, false);
        JumpDetector detector = Stage.field(a, "detector");
        // While the pose path is working, JumpDetector's own jump counting stays off.
        assertFalse(detector.isJumpEnabled());

        // Reaches the camera engine's private pose sink so that frames can be sent with a chosen
        // timestamp.
        CameraEngine.PoseFrameSink sink = Stage.field(Stage.field(a, "camera"), "poseSink");
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        Thread.sleep(60);   // past PoseEngine's frame throttle
        long ts = System.currentTimeMillis();
        sink.onPoseFrame(frame, ts);
        Thread.sleep(60);
        // The same timestamp again makes the stub report an error, and the app degrades.
        sink.onPoseFrame(frame, ts);
        Stage.idle();
        assertTrue(Stage.text(a, R.id.status), Stage.text(a, R.id.status).startsWith("已切换到轻量识别模式（推理错误: "));
        // After degrading, JumpDetector counts jumps again, and the block jump below is counted.
        assertTrue(detector.isJumpEnabled());
        Stage.jump(camera);
        assertTrue(Stage.text(a, R.id.stats), Stage.text(a, R.id.stats).contains("累计 1 次"));
    }

    /** Queues one person for the next pose inference and feeds a camera frame of the standing block. */
    private static void pose(Camera camera, float rise, boolean ring) throws InterruptedException {
        PoseLandmarker.queueNextResult(person(rise, ring));
        Stage.frame(camera, 0);
    }

    /**
     * The ring raises the elbows to 0.22 and brings the wrists together at 0.18, above the 0.30
     * nose. The rise is subtracted from every y, since y grows downward, so the whole body moves
     * up. Every landmark gets visibility 0.9.
     */
    private static List<List<NormalizedLandmark>> person(float rise, boolean ring) {
        float[][] at = new float[33][];
        // Landmarks that are not set below sit at the body's middle.
        for (int i = 0; i < 33; i++) at[i] = new float[] {NX, 0.5f};
        at[PoseJumpJudge.NOSE] = new float[] {NX, 0.30f};
        at[PoseJumpJudge.L_SHOULDER] = new float[] {NX - 0.05f, 0.40f};
        at[PoseJumpJudge.R_SHOULDER] = new float[] {NX + 0.05f, 0.40f};
        at[PoseJumpJudge.L_ELBOW] = new float[] {NX - (ring ? 0.08f : 0.07f), ring ? 0.22f : 0.50f};
        at[PoseJumpJudge.R_ELBOW] = new float[] {NX + (ring ? 0.08f : 0.07f), ring ? 0.22f : 0.50f};
        at[PoseJumpJudge.L_WRIST] = new float[] {NX - (ring ? 0.01f : 0.07f), ring ? 0.18f : 0.58f};
        at[PoseJumpJudge.R_WRIST] = new float[] {NX + (ring ? 0.01f : 0.07f), ring ? 0.18f : 0.58f};
        at[PoseJumpJudge.L_HIP] = new float[] {NX - 0.04f, 0.60f};
        at[PoseJumpJudge.R_HIP] = new float[] {NX + 0.04f, 0.60f};
        at[PoseJumpJudge.L_ANKLE] = new float[] {NX - 0.03f, 0.88f};
        at[PoseJumpJudge.R_ANKLE] = new float[] {NX + 0.03f, 0.88f};
        List<NormalizedLandmark> body = new ArrayList<>();
        for (float[] p : at) body.add(NormalizedLandmark.create(p[0], p[1] - rise, 0f, 0.9f));
        return Collections.singletonList(body);
    }
}
