/*
 * Opens a camera on its own HandlerThread, preferring a front-facing one, and asks for an NV21
 * preview near 640×360. For each preview frame it samples the Y plane twice with the same
 * timestamp: a 160×90 grayscale array goes to the FrameCallback, and, when a pose sink is set, a
 * 320×180 gray ARGB bitmap goes to that sink. start and stop are synchronized on the engine, while
 * open runs later on the camera thread and keeps the Camera only if stop has not cleared the
 * thread in the meantime. Failures at open time and camera errors are reported through onError.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.List;

/**
 * 摄像头采集（legacy Camera API，NV21 预览）：亮度缩到 160×90 灰度帧交给 JumpDetector，
 * 同一帧转成小 Bitmap 交给骨架层。预览回调在后台线程，不占 UI。
 */
@SuppressWarnings("deprecation")
public class CameraEngine {
    public interface FrameCallback {
        void onFrame(byte[] gray, long tsMs);
        void onError(String msg);
    }

    public interface PoseFrameSink {
        void onPoseFrame(Bitmap frame, long tsMs);
    }

    private static final String TAG = "JumpPose";
    private static final int OUT_W = 160, OUT_H = 90;     // JumpDetector 的 W×H
    private static final int POSE_W = 320, POSE_H = 180;  // 骨架层输入

    private final FrameCallback callback;
    /**
     * Written by setPoseSink and read on the camera thread, so it is volatile; onPreview copies it
     * to a local once per frame.
     */
    private volatile PoseFrameSink poseSink;
    private HandlerThread thread;
    private Camera camera;
    /**
     * Holds the size the driver actually accepted, which onPreview needs to index the buffer.
     */
    private int previewW, previewH;

    public CameraEngine(Context context, FrameCallback callback) {
        this.callback = callback;
    }

    public void setPoseSink(PoseFrameSink sink) {
        poseSink = sink;
    }

    public synchronized void start() {
        // The thread field doubles as the running flag that both stop and open check, so a second
        // start is ignored.
        if (thread != null) return;
        thread = new HandlerThread("camera");
        thread.start();
        // Opened on the camera thread, so preview callbacks arrive there, not on the UI thread.
        new Handler(thread.getLooper()).post(this::open);
    }

    private void open() {
        int n = Camera.getNumberOfCameras();
        if (n == 0) {
            callback.onError("未找到摄像头");
            return;
        }
        // Falls back to camera 0 when no camera is front-facing; otherwise the loop takes the
        // first front-facing one.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { id = i; break; }
        }
        Camera c = null;
        try {
            c = Camera.open(id);
            Camera.Parameters p = c.getParameters();
            Camera.Size size = nearest(p.getSupportedPreviewSizes());
            if (size != null) p.setPreviewSize(size.width, size.height);
            p.setPreviewFormat(android.graphics.ImageFormat.NV21);
            c.setParameters(p);
            // The size is read back because the driver may not keep the requested one, and the
            // scaler must use the real dimensions.
            Camera.Size actual = c.getParameters().getPreviewSize();
            previewW = actual.width;
            previewH = actual.height;
            // The legacy API needs a preview target even though nothing is shown, so an unattached
            // SurfaceTexture serves.
            c.setPreviewTexture(new SurfaceTexture(0));
        } catch (Exception e) {
            Log.e(TAG, "camera open failed", e);
            if (c != null) c.release();
            callback.onError("摄像头打开失败");
            return;
        }
        c.setErrorCallback((error, cam) -> callback.onError("摄像头出错（" + error + "）"));
        c.setPreviewCallback(this::onPreview);
        c.startPreview();
        synchronized (this) {
            if (thread == null) { c.release(); return; }   // stop() came first
            camera = c;
        }
    }

    /**
     * Picks the size with the smallest |w−640|+|h−360|: 640×480 scores 120 and 1280×720 scores
     * 1000, so 640×480 wins. On a tie the first listed size is kept. A null list returns null,
     * which leaves the driver's default size.
     */
    private static Camera.Size nearest(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestD = Integer.MAX_VALUE;
        if (sizes == null) return null;
        for (Camera.Size s : sizes) {
            int d = Math.abs(s.width - 640) + Math.abs(s.height - 360);
            if (d < bestD) { bestD = d; best = s; }
        }
        return best;
    }

    private void onPreview(byte[] nv21, Camera cam) {
        int w = previewW, h = previewH;
        // Only the w*h luma plane is read, so a buffer is accepted as long as it covers that
        // plane.
        if (nv21 == null || nv21.length < w * h) return;
        long ts = System.currentTimeMillis();
        // The detector frame goes out first; the larger pose bitmap, with its second scale and new
        // Bitmap, is built only while a sink exists.
        callback.onFrame(scaleLuma(nv21, w, h, OUT_W, OUT_H), ts);
        PoseFrameSink sink = poseSink;
        if (sink != null) {
            byte[] y = scaleLuma(nv21, w, h, POSE_W, POSE_H);
            int[] argb = new int[y.length];
            for (int i = 0; i < y.length; i++) {
                int v = y[i] & 0xFF;
                // Copies the luma into R, G and B with full alpha, e.g. v=0x80 gives 0xFF808080.
                argb[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
            }
            sink.onPoseFrame(Bitmap.createBitmap(argb, POSE_W, POSE_H, Bitmap.Config.ARGB_8888), ts);
        }
    }

    /** 最近邻采样 NV21 的 Y 平面。 */
    private static byte[] scaleLuma(byte[] nv21, int w, int h, int outW, int outH) {
        byte[] out = new byte[outW * outH];
        for (int y = 0; y < outH; y++) {
            // Output row y reads source row y*h/outH. For a 640×480 preview scaled to 160×90, y=45
            // reads row 240 and x=80 reads column 320. Integer division keeps both indices below h
            // and w.
            int row = (y * h / outH) * w;
            for (int x = 0; x < outW; x++) {
                out[y * outW + x] = nv21[row + x * w / outW];
            }
        }
        return out;
    }

    public synchronized void stop() {
        if (thread == null) return;
        if (camera != null) {
            // The callback is cleared before stopping so no further frames reach onPreview once
            // the camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // quitSafely still runs work that was already posted, such as a pending open; open then
        // sees thread null and releases its own camera.
        thread.quitSafely();
        thread = null;
    }
}
