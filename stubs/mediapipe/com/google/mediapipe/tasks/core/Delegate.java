// Stand-in for MediaPipe's Delegate (tasks-vision is not served here).
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU }
