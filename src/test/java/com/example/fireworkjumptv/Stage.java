package com.example.fireworkjumptv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: launches MainActivity as the TV launcher does and plays camera frames into it. */
@SuppressWarnings("deprecation")
final class Stage {
    /** The person block in JumpDetector's 160×90 frame: columns 70..83, rows 40..79. */
    static final float PERSON_NX = 77f / 160f;

    private Stage() {}

    static MainActivity launch(boolean withCamera, boolean cameraAllowed) {
        return start(withCamera, cameraAllowed).get();
    }

    static ActivityController<MainActivity> start(boolean withCamera, boolean cameraAllowed) {
        // The fireworks loop posts a frame after every frame: frames run only as a test moves the clock.
        ShadowChoreographer.setPaused(true);
        if (withCamera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, info);
        }
        if (cameraAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c;
    }

    /** Presses the start button and waits for the camera thread to open the camera. */
    static Camera startGame(MainActivity a) throws InterruptedException {
        a.findViewById(R.id.btn_start).performClick();
        Object engine = field(a, "camera");
        for (int i = 0; i < 200 && field(engine, "camera") == null; i++) Thread.sleep(10);
        idle();
        return field(engine, "camera");
    }

    /** One NV21 preview frame: dark room, bright person lifted by {@code lift} rows (-1: nobody). */
    static void frame(Camera camera, int lift) throws InterruptedException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] nv21 = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            int gy = y * 90 / h;
            for (int x = 0; x < w; x++) {
                int gx = x * 160 / w;
                boolean person = lift >= 0 && gx >= 70 && gx <= 83 && gy >= 40 - lift && gy <= 79 - lift;
                nv21[y * w + x] = (byte) (person ? 220 : 16);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        idle();
        Thread.sleep(33);
    }

    /** Background, then the person standing long enough to be tracked. */
    static void enter(Camera camera) throws InterruptedException {
        frame(camera, -1);
        for (int i = 0; i < 8; i++) frame(camera, 0);
    }

    /** Feet leave the floor by a fifth of the body's height and land again. */
    static void jump(Camera camera) throws InterruptedException {
        for (int lift : new int[] {3, 6, 8, 8, 8, 8, 4, 0, 0, 0, 0, 0, 0, 0, 0}) frame(camera, lift);
    }

    /** Runs what is due on the UI thread; one frame, as a pending layout pass holds posted work back. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the UI thread run frame by frame for {@code ms} of its clock. */
    static void frames(long ms) {
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }
}
