// Stand-in for MediaPipe's MPImage (tasks-vision is not served here): holds the frame only.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
