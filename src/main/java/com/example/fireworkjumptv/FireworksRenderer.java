/*
 * Animates a night-sky canvas in which rockets rise from the bottom and burst into particle rings
 * that fall under gravity and fade, and draws a hopping bunny at the feet of each confirmed
 * player. While running, a Runnable re-posts itself on every animation frame; it advances the
 * simulation by the elapsed time, capped at 0.1 s, and then invalidates so onDraw paints the new
 * state. Ambient rockets build up at the rate set by setIntensity, and jump adds a full-volume
 * rocket at the player's x and starts that player's hop. Sounds go through the optional
 * AudioEngine, and the players array is volatile because setPlayers may be called off the UI
 * thread.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseLongArray;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * 烟花画布：夜空 + 火箭升空爆炸 + 每个已确认玩家脚下的小兔。
 * 帧循环跑在 UI 线程（postOnAnimation），按帧间隔推进；环境烟花的频率随跳跃热度变化。
 */
public class FireworksRenderer extends View {
    private static final int SKY = Color.rgb(5, 6, 20);
    private static final int ROCKET = Color.rgb(255, 236, 179);
    private static final int[] BURST = {0xFFFF5252, 0xFFFFD740, 0xFF69F0AE, 0xFF40C4FF,
            0xFFE040FB, 0xFFFFAB40};
    private static final int[] BUNNIES = {R.drawable.bunny_pink, R.drawable.bunny_white,
            R.drawable.bunny_cream, R.drawable.bunny_grey, R.drawable.bunny_dark};
    /**
     * A hop lasts this many milliseconds.
     */
    private static final long HOP_MS = 450;

    private static final class Rocket {
        /**
         * burstY is the height at which the rocket bursts, scale sets the burst size, and volume
         * is reused for the boom.
         */
        float x, y, vy, burstY, scale;
        float volume;
    }

    private static final class Particle {
        /**
         * life counts down in seconds; maxLife is kept to compute the fade alpha.
         */
        float x, y, vx, vy, life, maxLife;
        int color;
    }

    private final List<Rocket> rockets = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final Bitmap[] bunnyArt = new Bitmap[BUNNIES.length];
    /**
     * Records when each player id last started a hop; ids that never jumped fall back to -HOP_MS
     * in onDraw.
     */
    private final SparseLongArray hopStart = new SparseLongArray();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dst = new RectF();
    private final Random rnd = new Random();
    private volatile JumpDetector.PlayerBox[] players = new JumpDetector.PlayerBox[0];
    private AudioEngine audio;
    private float rate = 0.25f;     // 环境烟花 个/秒
    /**
     * Carries fractional ambient launches over from one frame to the next.
     */
    private float pending;
    private boolean running;
    private long lastFrameMs;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            // Because of the cap, a long gap between frames advances the scene by at most 0.1 s,
            // so a stall neither releases a lump of ambient launches nor flings particles far.
            step(Math.min(0.1f, (now - lastFrameMs) / 1000f));
            lastFrameMs = now;
            invalidate();
            // stopRendering removes the posted callback, and the running check ends a run that was
            // already dequeued.
            postOnAnimation(this);
        }
    };

    public FireworksRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < BUNNIES.length; i++) {
            bunnyArt[i] = BitmapFactory.decodeResource(getResources(), BUNNIES[i]);
        }
    }

    public void setAudio(AudioEngine audio) {
        this.audio = audio;
    }

    /** 环境烟花频率：与状态栏显示的 MainActivity.estimateFireworkRate 相同。 */
    public void setIntensity(float jumpsPerSecond, int players) {
        rate = MainActivity.estimateFireworkRate(jumpsPerSecond, players);
    }

    public void startRendering() {
        // Without this guard, a second post would step the scene twice per frame.
        if (running) return;
        running = true;
        // The clock is reset so the first step does not count the time spent stopped.
        lastFrameMs = SystemClock.uptimeMillis();
        postOnAnimation(frame);
    }

    public void stopRendering() {
        running = false;
        removeCallbacks(frame);
    }

    /** 一次起跳：该玩家位置升起一枚烟花（强度越大炸得越大），小兔跳一下。 */
    public void jump(JumpDetector.JumpEvent e, JumpDetector.Stats s) {
        // 视觉给抬升像素，骨架给 1~3：统一限制在 1~8
        launch(e.nx * getWidth(), Math.max(1f, Math.min(8f, e.strength)), 1f);
        hopStart.put(e.playerId, SystemClock.uptimeMillis());
        play(R.raw.boing, 0.8f);
    }

    /** 可能在摄像头线程调用：只替换数组引用。 */
    public void setPlayers(JumpDetector.PlayerBox[] boxes) {
        // A null argument becomes an empty array so onDraw needs no null check; the array is
        // swapped as a whole, never modified in place.
        players = boxes == null ? new JumpDetector.PlayerBox[0] : boxes;
    }

    private void launch(float x, float scale, float volume) {
        int h = getHeight();
        Rocket r = new Rocket();
        r.x = x;
        r.y = h;
        // The burst point lies between 15% and 45% of the height from the top; for h=1000 it falls
        // in [150, 450).
        r.burstY = h * (0.15f + rnd.nextFloat() * 0.3f);
        // For h=1000 and burstY=300, vy is −777.8 px/s, so the 700 px climb takes 0.9 s.
        r.vy = -(h - r.burstY) / 0.9f;   // 约 0.9 秒升到爆点
        r.scale = scale;
        r.volume = volume;
        rockets.add(r);
        play(R.raw.launch, volume);
        play(R.raw.whistle, volume * 0.6f);
    }

    private void burst(Rocket r) {
        // Both count and speed grow with scale: scale 1 gives 34 particles at 0.19h/s, and scale 8
        // gives 104 particles at 0.47h/s.
        int n = (int) (24 + 10 * r.scale);
        float speed = getHeight() * (0.15f + 0.04f * r.scale);
        int color = BURST[rnd.nextInt(BURST.length)];
        for (int i = 0; i < n; i++) {
            Particle p = new Particle();
            // Evenly spaced angles form a ring, and a random speed of 60–100% of the base roughens
            // it.
            double a = 2 * Math.PI * i / n;
            float v = speed * (0.6f + 0.4f * rnd.nextFloat());
            p.x = r.x;
            p.y = r.y;
            p.vx = (float) Math.cos(a) * v;
            p.vy = (float) Math.sin(a) * v;
            // Each particle lives 1.2 to 1.8 s.
            p.maxLife = p.life = 1.2f + rnd.nextFloat() * 0.6f;
            p.color = color;
            particles.add(p);
        }
        play(R.raw.boom, r.volume);
    }

    private void step(float dt) {
        // Before layout the size is 0; skipping here keeps rockets from launching at y=0 and keeps
        // ambient launches from piling up.
        if (getWidth() == 0 || getHeight() == 0) return;
        pending += rate * dt;
        // A loop rather than an if handles more than one launch per frame. At rate 0.25 and 60
        // fps, about one launch comes every 240 frames, or 4 s.
        while (pending >= 1f) {
            pending -= 1f;
            // Ambient rockets start within the middle 80% of the width, with scale 1–3 and volume
            // 0.4.
            launch(getWidth() * (0.1f + 0.8f * rnd.nextFloat()), 1f + rnd.nextFloat() * 2f, 0.4f);
        }
        for (Iterator<Rocket> it = rockets.iterator(); it.hasNext(); ) {
            Rocket r = it.next();
            r.y += r.vy * dt;
            // A rocket that reaches or passes its burst height bursts and is removed in the same
            // step.
            if (r.y <= r.burstY) {
                burst(r);
                it.remove();
            }
        }
        // Gravity is 0.25 view heights per second squared, so the fall looks the same at any size.
        float gravity = getHeight() * 0.25f;
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            Particle p = it.next();
            p.vy += gravity * dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.life -= dt;
            if (p.life <= 0) it.remove();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(SKY);
        float dp = getResources().getDisplayMetrics().density;
        paint.setColor(ROCKET);
        for (Rocket r : rockets) canvas.drawCircle(r.x, r.y, 4 * dp, paint);
        for (Particle p : particles) {
            paint.setColor(p.color);
            // Alpha falls linearly with the remaining life and is clamped at 0.
            paint.setAlpha((int) (255 * Math.max(0f, p.life / p.maxLife)));
            canvas.drawCircle(p.x, p.y, 3 * dp, paint);
        }
        // Restores full alpha so the bunnies are not drawn with the last particle's transparency.
        paint.setAlpha(255);
        // Bunnies are 14% of the view height tall, with their width taken from each image's aspect
        // ratio.
        float bh = getHeight() * 0.14f;
        long now = SystemClock.uptimeMillis();
        for (JumpDetector.PlayerBox b : players) {
            if (!b.confirmed) continue;
            // Id 1 maps to image 0, and ids wrap around the five images, so id 6 maps to index 0
            // again; floorMod keeps ids of 0 or below in range.
            Bitmap art = bunnyArt[Math.floorMod(b.id - 1, bunnyArt.length)];
            if (art == null) continue;
            float bw = bh * art.getWidth() / art.getHeight();
            // The default of −HOP_MS makes t at least HOP_MS for a player that never hopped, so
            // that player stands still.
            long t = now - hopStart.get(b.id, -HOP_MS);
            // The hop follows a half-sine that peaks at 60% of the bunny height at t=225 ms.
            float hop = t < HOP_MS ? (float) Math.sin(Math.PI * t / HOP_MS) * bh * 0.6f : 0f;
            // The box's cx and y2 are fractions of the view; the bunny's feet sit on the bottom of
            // the box, raised by the hop.
            float x = b.cx * getWidth(), y = b.y2 * getHeight() - hop;
            dst.set(x - bw / 2, y - bh, x + bw / 2, y);
            canvas.drawBitmap(art, null, dst, paint);
        }
    }

    private void play(int res, float volume) {
        if (audio != null) audio.play(res, volume);
    }
}
