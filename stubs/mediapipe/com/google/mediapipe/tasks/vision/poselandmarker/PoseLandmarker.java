// Stand-in for MediaPipe's PoseLandmarker (tasks-vision is served only from Google's repository and
// its inference is native code): it runs no model and reads no model file. Each detectAsync hands
// the result listener the people queued by queueNextResult, or nobody when nothing is queued.
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PoseLandmarker {
    public interface ResultListener {
        void run(PoseLandmarkerResult result, MPImage input);
    }

    public interface ErrorListener {
        void onError(RuntimeException error);
    }

    private static final AtomicReference<List<List<NormalizedLandmark>>> next =
            new AtomicReference<>();

    /** Queues the people (33 landmarks each) that the next detectAsync reports; a later call replaces it. */
    public static void queueNextResult(List<List<NormalizedLandmark>> people) {
        next.set(people);
    }

    private final PoseLandmarkerOptions options;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private PoseLandmarker(PoseLandmarkerOptions options) {
        this.options = options;
    }

    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        return new PoseLandmarker(options);
    }

    public void detectAsync(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("PoseLandmarker is closed");
        // LIVE_STREAM input must come with increasing timestamps.
        if (timestampMs <= lastTimestampMs) {
            if (options.errorListener != null) {
                options.errorListener.onError(new IllegalArgumentException("timestamp " + timestampMs
                        + " is not greater than the previous " + lastTimestampMs));
            }
            return;
        }
        lastTimestampMs = timestampMs;
        List<List<NormalizedLandmark>> people = next.getAndSet(null);
        if (options.resultListener != null) {
            // The listener runs on the thread that called detectAsync, before detectAsync returns,
            // whereas MediaPipe's live-stream mode delivers results asynchronously after
            // inference.
            options.resultListener.run(new PoseLandmarkerResult(
                    people == null ? Collections.emptyList() : people), image);
        }
    }

    public void close() {
        closed = true;
    }

    public static class PoseLandmarkerOptions {
        private ResultListener resultListener;
        private ErrorListener errorListener;

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final PoseLandmarkerOptions options = new PoseLandmarkerOptions();

            /**
             * These setters drop their arguments, unlike MediaPipe's builder, which keeps them for
             * the task it creates, so the running mode, number of poses and confidence thresholds
             * change nothing here.
             */
            public Builder setBaseOptions(BaseOptions base) { return this; }
            public Builder setRunningMode(RunningMode mode) { return this; }
            public Builder setNumPoses(int n) { return this; }
            public Builder setMinPoseDetectionConfidence(float c) { return this; }
            public Builder setMinPosePresenceConfidence(float c) { return this; }
            public Builder setMinTrackingConfidence(float c) { return this; }

            public Builder setResultListener(ResultListener listener) {
                options.resultListener = listener;
                return this;
            }

            public Builder setErrorListener(ErrorListener listener) {
                options.errorListener = listener;
                return this;
            }

            public PoseLandmarkerOptions build() {
                return options;
            }
        }
    }
}
