/*
 * Wraps a MediaPipe PoseLandmarker in live-stream mode. start loads the CPU model. submit passes
 * camera bitmaps to detectAsync one at a time and at least 55 ms apart. handleResult flattens up
 * to five poses of 33 landmarks into one float array for Callback.onPose. The inFlight flag links
 * submit and the result listener: it is set before detectAsync and cleared when a result arrives
 * or the call throws. Load failure, MediaPipe errors, a throwing submit and sustained slow
 * inference all go through degrade, which closes the landmarker and reports onUnavailable only the
 * first time; after that, start and submit return early.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult;

import java.util.List;
import java.util.Optional;

/**
 * MediaPipe PoseLandmarker 异步推理封装。
 *
 * 1. 推理在 MediaPipe 内部执行，detectAsync 立即返回；本类只"挑帧"送检。
 * 2. 自带丢帧节流：上一帧推理没回来就丢后续帧。
 * 3. 降级链：模型加载失败 / 推理报错 / 推理延迟滑动平均持续 >120ms → 停用骨架，只抛
 *    onUnavailable(reason) 一次。上层据此把起跳触发权交还视觉兜底。
 */
public class PoseEngine {
    /**
     * The caller uses onPose to confirm players and trigger jumps, and onUnavailable to hand jump
     * detection back to vision.
     */
    public interface Callback {
        /** 每帧骨架结果：flat = [people][33][x,y,z,visibility]（归一化坐标），
         *  timestampMs 为结果回调时的 System.currentTimeMillis()。 */
        void onPose(float[] flat, int people, long timestampMs);

        /** 骨架层停用（初始化失败/推理报错/推理过慢）。可能在后台线程被调用，reason 可直接展示。 */
        void onUnavailable(String reason);
    }

    private static final String TAG = "JumpPose";
    private static final String MODEL_ASSET = "pose_landmarker_lite.task";
    /** 节流到约 18fps */
    private static final long MIN_INTERVAL_MS = 55;
    /** 滑动平均推理延迟超过此值视为过慢；累计约 45 帧过慢才判定，单次尖刺不触发 */
    private static final float LATENCY_LIMIT_MS = 120f;
    private static final int LATENCY_SAMPLES_BEFORE_DEGRADE = 45;

    private final Callback callback;
    private PoseLandmarker landmarker;
    /**
     * These flags are written on the caller's threads and on the MediaPipe result thread, hence
     * volatile; disabled never goes back to false.
     */
    private volatile boolean ready;
    private volatile boolean disabled;
    private volatile boolean inFlight;

    private long lastSubmitAt;      // 仅 submit 线程访问
    private long submitWallAt;      // 提交时刻的墙钟时间，用于回调侧算延迟
    /**
     * A value of -1 means no sample yet, so the first latency seeds the average directly.
     */
    private float latencyEwma = -1f;
    /**
     * Net count of slow results: plus one per slow result, minus one per fast one, never below
     * zero.
     */
    private int latencySamples;
    private long lastLogAt;
    private long firstFrameAt;

    public PoseEngine(Callback callback) {
        this.callback = callback;
    }

    public boolean isReady() {
        return ready && !disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** 加载模型（从 assets）。 */
    public synchronized void start(Context context) {
        // Repeated calls do nothing once the model is loaded or the engine has been disabled.
        if (ready || disabled) return;
        try {
            // 使用 CPU delegate
            BaseOptions base = BaseOptions.builder()
                    .setModelAssetPath(MODEL_ASSET)
                    .setDelegate(Delegate.CPU)
                    .build();
            PoseLandmarker.PoseLandmarkerOptions options = PoseLandmarker.PoseLandmarkerOptions
                    .builder()
                    .setBaseOptions(base)
                    .setRunningMode(RunningMode.LIVE_STREAM)
                    .setNumPoses(5)
                    .setMinPoseDetectionConfidence(0.45f)
                    .setMinPosePresenceConfidence(0.45f)
                    .setMinTrackingConfidence(0.45f)
                    .setResultListener(this::handleResult)
                    .setErrorListener(error -> degrade("推理错误: " + error.getMessage()))
                    .build();
            landmarker = PoseLandmarker.createFromOptions(context, options);
            ready = true;
            Log.i(TAG, "pose landmarker ready (model=" + MODEL_ASSET + ")");
        } catch (Throwable t) {
            Log.e(TAG, "pose init failed", t);
            degrade("模型加载失败: " + t.getClass().getSimpleName());
        }
    }

    /**
     * 提交一帧相机画面做异步推理。
     * 已就绪 && 上一帧回来了 && 距上次提交超过节流间隔 才真正送检，其余静默丢帧。
     */
    public void submit(Bitmap frame, long timestampMs) {
        if (frame == null || !isReady()) return;
        if (inFlight) return;                          // 上一帧还没回来：丢帧，不排队
        long now = System.currentTimeMillis();
        // Example: after a submit at 1000 ms, a frame at 1040 is dropped and one at 1060 is sent.
        if (now - lastSubmitAt < MIN_INTERVAL_MS) return;
        lastSubmitAt = now;
        submitWallAt = now;
        // Set before detectAsync so that a result arriving quickly clears it afterwards rather
        // than being overwritten.
        inFlight = true;
        if (firstFrameAt == 0) firstFrameAt = now;
        try {
            MPImage image = new BitmapImageBuilder(frame).build();
            landmarker.detectAsync(image, timestampMs);
        } catch (Throwable t) {
            // Cleared here because no result will arrive for a call that threw.
            inFlight = false;
            Log.e(TAG, "detectAsync failed", t);
            degrade("推理调用失败: " + t.getClass().getSimpleName());
        }
    }

    private void handleResult(PoseLandmarkerResult result, MPImage input) {
        // Cleared before the disabled check so the flag never stays stuck.
        inFlight = false;
        if (disabled) return;

        long now = System.currentTimeMillis();
        // Only one frame is in flight, so submitWallAt belongs to this result; max(0) guards
        // against the wall clock stepping back.
        float latency = Math.max(0, now - submitWallAt);
        // Example: an average of 100 ms and a new 200 ms sample give 100 × 0.85 + 200 × 0.15 = 115
        // ms.
        latencyEwma = latencyEwma < 0 ? latency : latencyEwma * 0.85f + latency * 0.15f;

        int people = 0;
        float[] flat = new float[0];
        try {
            List<List<NormalizedLandmark>> all = result == null ? null : result.landmarks();
            if (all != null && !all.isEmpty()) {
                people = Math.min(all.size(), 5);
                // Layout is person p, landmark i, field f at index p*132 + i*4 + f; landmarks
                // missing from a short list stay 0.
                flat = new float[people * 33 * 4];
                for (int p = 0; p < people; p++) {
                    List<NormalizedLandmark> lms = all.get(p);
                    int o = p * 33 * 4;
                    int n = Math.min(33, lms.size());
                    for (int i = 0; i < n; i++) {
                        NormalizedLandmark lm = lms.get(i);
                        flat[o + i * 4] = lm.x();
                        flat[o + i * 4 + 1] = lm.y();
                        flat[o + i * 4 + 2] = lm.z();
                        Optional<Float> v = lm.visibility();
                        // visibility 缺失时按 0.5 中性值处理
                        flat[o + i * 4 + 3] = (v != null && v.isPresent()) ? v.get() : 0.5f;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "read result failed", t);
        }
        if (callback != null) {
            // The timestamp is the wall-clock time of the callback, not the frame timestamp passed
            // to submit.
            callback.onPose(flat, people, now);
        }

        // 约 2s 输出一次诊断日志（人数与平均延迟）
        if (now - lastLogAt > 2000) {
            lastLogAt = now;
            Log.i(TAG, "people=" + people + " latency=" + Math.round(latencyEwma) + "ms");
        }

        // 延迟监控：持续过慢 → 停用。单次尖刺只计数回落
        if (latencyEwma > LATENCY_LIMIT_MS) {
            if (++latencySamples >= LATENCY_SAMPLES_BEFORE_DEGRADE) {
                degrade("推理过慢(" + Math.round(latencyEwma) + "ms)");
            }
        } else {
            latencySamples = Math.max(0, latencySamples - 1);
        }
    }

    private void degrade(String reason) {
        // Only the first call takes effect, so onUnavailable fires once even if errors and slow
        // results race.
        if (disabled) return;
        disabled = true;
        ready = false;
        Log.w(TAG, "pose disabled: " + reason);
        try {
            if (landmarker != null) landmarker.close();
        } catch (Throwable ignored) {
        }
        landmarker = null;
        if (callback != null) {
            callback.onUnavailable(reason);
        }
    }

    public synchronized void stop() {
        // Unlike degrade, stop neither sets disabled nor calls the callback, so start can load the
        // model again afterwards.
        ready = false;
        try {
            if (landmarker != null) landmarker.close();
        } catch (Throwable ignored) {
        }
        landmarker = null;
    }
}
