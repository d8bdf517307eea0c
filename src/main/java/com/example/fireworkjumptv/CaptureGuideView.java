/*
 * Draws a rectangle at the window fractions from PoseJumpJudge, scaled to this view, with its
 * colour chosen by whether anyone has joined. Below it sits a bar whose length is ringProgress
 * times the rectangle's width. All state arrives through update, which stores four values and
 * invalidates. onDraw draws nothing unless both playing and poseMode are set.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 骨架模式下的取景引导：画出鼻子须落入的 WINDOW 框，合环进度以框下方的进度条显示，
 * 有人入场后框变绿。非运行或非骨架模式时不画。
 */
public class CaptureGuideView extends View {
    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean playing, poseMode, anyJoined;
    private float ringProgress;

    public CaptureGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is sized in dp so the frame looks equally thick at any density; the bar's gap
        // and height are derived from it.
        float dp = getResources().getDisplayMetrics().density;
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(3 * dp);
        bar.setColor(Color.rgb(255, 213, 79));
    }

    public void update(boolean playing, boolean poseMode, float ringProgress, boolean anyJoined) {
        this.playing = playing;
        this.poseMode = poseMode;
        this.ringProgress = ringProgress;
        this.anyJoined = anyJoined;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!playing || !poseMode) return;
        int w = getWidth(), h = getHeight();
        // The window fractions are multiplied by the current view size on every draw, so the box
        // follows layout changes.
        rect.set(PoseJumpJudge.WINDOW_X1 * w, PoseJumpJudge.WINDOW_Y1 * h,
                PoseJumpJudge.WINDOW_X2 * w, PoseJumpJudge.WINDOW_Y2 * h);
        frame.setColor(anyJoined ? Color.rgb(105, 240, 174) : Color.argb(200, 255, 255, 255));
        canvas.drawRect(rect, frame);
        if (ringProgress > 0f) {
            // The bar sits two stroke widths below the box and is two strokes tall: at density 2
            // the stroke is 6 px, so the gap and the height are both 12 px. A ringProgress of 0.5
            // fills half the box width.
            float top = rect.bottom + frame.getStrokeWidth() * 2;
            canvas.drawRect(rect.left, top, rect.left + rect.width() * ringProgress,
                    top + frame.getStrokeWidth() * 2, bar);
        }
    }
}
