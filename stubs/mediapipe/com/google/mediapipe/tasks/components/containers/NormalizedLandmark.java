// Stand-in for MediaPipe's NormalizedLandmark (tasks-vision is not served here).
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

public class NormalizedLandmark {
    private final float x, y, z;
    private final Optional<Float> visibility;

    private NormalizedLandmark(float x, float y, float z, Optional<Float> visibility) {
        this.x = x; this.y = y; this.z = z; this.visibility = visibility;
    }

    /** Factory for the stand-in's callers: normalised x, y, z and a visibility of 0..1. */
    public static NormalizedLandmark create(float x, float y, float z, float visibility) {
        return new NormalizedLandmark(x, y, z, Optional.of(visibility));
    }

    public float x() { return x; }
    public float y() { return y; }
    public float z() { return z; }
    public Optional<Float> visibility() { return visibility; }
}
