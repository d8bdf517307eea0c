// Stand-in for MediaPipe's BaseOptions (tasks-vision is not served here): the model path is kept,
// never read.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final BaseOptions options = new BaseOptions();

        public Builder setModelAssetPath(String path) { return this; }
        public Builder setDelegate(Delegate delegate) { return this; }
        public BaseOptions build() { return options; }
    }
}
