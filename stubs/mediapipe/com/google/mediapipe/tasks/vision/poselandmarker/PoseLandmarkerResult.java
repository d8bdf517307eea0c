// Stand-in for MediaPipe's PoseLandmarkerResult (tasks-vision is not served here).
package com.google.mediapipe.tasks.vision.poselandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

public class PoseLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;

    PoseLandmarkerResult(List<List<NormalizedLandmark>> landmarks) {
        this.landmarks = landmarks;
    }

    /** One list of 33 landmarks per person seen. */
    public List<List<NormalizedLandmark>> landmarks() {
        return landmarks;
    }
}
