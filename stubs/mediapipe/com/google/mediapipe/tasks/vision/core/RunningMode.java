// Stand-in for MediaPipe's RunningMode (tasks-vision is not served here).
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { LIVE_STREAM }
