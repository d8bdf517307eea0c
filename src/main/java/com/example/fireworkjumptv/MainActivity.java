/*
 * Runs the jump-to-fireworks screen. A menu toggles a play session that starts the camera, the
 * fireworks renderer and the music. Each gray camera frame goes to JumpDetector, whose callbacks
 * are posted to the UI thread to set firework intensity and the stats text. A parallel bitmap
 * stream goes to PoseEngine, whose joins and jumps are matched to detector track ids to confirm
 * players and fire external jumps. updateJumpOwnership runs after every frame: it turns the
 * detector's own jump detection off while the pose layer has recently seen people, and back on
 * when it has not or is unavailable.
 */
package com.example.fireworkjumptv;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * 主界面：菜单（开始体验）-> 运行（镜头 + 视觉识别 + 烟花 + 音频）。
 *
 * 监测采用「骨架识别 + 视觉兜底」两路并行：
 * - 骨架（MediaPipe PoseLandmarker，异步推理）：入场事件确认玩家，起跳事件触发
 *   JumpDetector.externalJump。
 * - 视觉 JumpDetector 作为兜底：始终处理每一帧，骨架检测到人时关闭它的起跳检测
 *   （避免双重触发），骨架不可用或长时间看不到人时重新启用。
 *
 * 降级：骨架初始化失败、推理报错或推理持续过慢（滑动平均 >120ms）时停用骨架，
 * 起跳回到纯视觉模式。
 */
public class MainActivity extends Activity {
    private static final String TAG = "JumpPose";
    /**
     * Request code passed to requestPermissions in togglePlay and checked again in
     * onRequestPermissionsResult.
     */
    private static final int REQ_CAMERA = 101;

    private FireworksRenderer renderer;
    private AudioEngine audio;
    private CameraEngine camera;
    private JumpDetector detector;
    private PoseEngine poseEngine;
    private PoseJumpJudge poseJudge;
    private Handler ui;
    private UpdateChecker updateChecker;
    private boolean autoUpdateChecked; // 启动自检只做一次

    private TextView statsView, statusView, centerStatusView;
    private View menu, topBar, bottomBar;
    private CaptureGuideView captureGuide;
    private Button startButton, pauseButton;
    private ObjectAnimator pulse;

    /**
     * True from startPlay until the next toggle; it decides whether onResume and onPause restart
     * or stop the camera and music, and whether postGuide does any work.
     */
    private boolean playing;
    /**
     * Makes the one-shot menu centering in onGlobalLayout run at most once, even if another layout
     * pass is already queued.
     */
    private boolean menuCentered;
    /** 骨架最近一次检测到人的时间；用于在骨架/视觉之间仲裁起跳触发权 */
    private volatile long lastPosePeopleAt;
    /** 当前起跳由骨架触发（视觉兜底已关闭） */
    private volatile boolean poseOwnsJumps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        ui = new Handler(Looper.getMainLooper());

        renderer = findViewById(R.id.fireworks);
        audio = new AudioEngine(this);
        renderer.setAudio(audio);
        renderer.setIntensity(0f, 0);
        renderer.startRendering();

        statsView = findViewById(R.id.stats);
        statusView = findViewById(R.id.status);
        centerStatusView = findViewById(R.id.center_status);
        menu = findViewById(R.id.menu);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        captureGuide = findViewById(R.id.capture_guide);
        startButton = findViewById(R.id.btn_start);
        pauseButton = findViewById(R.id.btn_pause);

        updateChecker = new UpdateChecker(this);
        updateChecker.setStatusSink(new UpdateChecker.StatusSink() {
            @Override
            public void onStatus(String s) {
                setStatus(s);
            }
        });

        detector = new JumpDetector(new JumpDetector.Listener() {
            @Override
            public void onJump(JumpDetector.JumpEvent e, JumpDetector.Stats s) {
                // Detector results are posted to the main looper so the renderer and TextViews are
                // only touched there, whatever thread the detector calls back on.
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        renderer.jump(e, s);
                        updateStats(s);
                    }
                });
            }

            @Override
            public void onStats(JumpDetector.Stats s) {
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        updateStats(s);
                    }
                });
            }

            @Override
            public void onPositions(JumpDetector.PlayerBox[] players) {
                renderer.setPlayers(players);
            }
        });

        camera = new CameraEngine(this, new CameraEngine.FrameCallback() {
            @Override
            public void onFrame(final byte[] gray, final long tsMs) {
                // 视觉检测始终运行（兜底通道）；起跳触发权由 detector 开关控制
                detector.process(gray, tsMs);
                // Ownership is rechecked once per frame, after the detector has seen that frame,
                // so the enable switch takes effect from the next frame.
                updateJumpOwnership(tsMs);
            }

            @Override
            public void onError(final String msg) {
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        setStatus("摄像头提示：" + msg);
                    }
                });
            }
        });

        // ------- 骨架层（PoseLandmarker 异步推理；绝不阻塞预览）-------
        poseJudge = new PoseJumpJudge();
        poseEngine = new PoseEngine(new PoseEngine.Callback() {
            @Override
            public void onPose(float[] flat, int people, long tsMs) {
                // An empty pose result skips the judge and does not refresh lastPosePeopleAt, so
                // after 1.5 s of such results ownership returns to the vision path.
                if (people <= 0) {
                    postGuide(0f, false);
                    return;
                }
                // Wall-clock time of the last pose result with people; updateJumpOwnership
                // compares it against frame times.
                lastPosePeopleAt = System.currentTimeMillis();
                PoseJumpJudge.Result r = poseJudge.update(flat, people, tsMs);
                // 入场：把结算事件的位置对到 CV 追踪槽位 → 确认该玩家在场
                for (PoseJumpJudge.Join j : r.joins) {
                    // A join that maps to no track (id <= 0) is dropped; the player stays
                    // unconfirmed until a later join matches.
                    int id = detector.nearestTrackId(j.nx, 0.30f);
                    if (id > 0) detector.confirmPlayer(id);
                }
                // 起跳：骨架层命中 → 仅对已入场的槽位触发
                for (PoseJumpJudge.Jump jj : r.jumps) {
                    int id = detector.nearestTrackId(jj.nx, 0.30f);
                    // Pose jumps only fire for tracks already confirmed through a join, so a
                    // person must join before their jumps count.
                    if (id > 0 && detector.isConfirmed(id)) {
                        detector.externalJump(id, jj.strength);
                    }
                }
                postGuide(r.ringProgress, r.joinedCount > 0);
            }

            @Override
            public void onUnavailable(final String reason) {
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        // 降级：起跳交还视觉兜底
                        detector.setJumpEnabled(true);
                        // Posted because PoseEngine may call onUnavailable from a background
                        // thread; this also clears pose ownership so updateJumpOwnership does not
                        // toggle it again.
                        poseOwnsJumps = false;
                        setStatus("已切换到轻量识别模式（" + reason + "）");
                    }
                });
            }
        });
        // Loads the model here on the main thread; a load failure goes straight to onUnavailable
        // and the game runs on the vision path.
        poseEngine.start(this);
        camera.setPoseSink(new CameraEngine.PoseFrameSink() {
            @Override
            public void onPoseFrame(Bitmap frame, long tsMs) {
                // PoseEngine drops this bitmap if a previous frame is still being inferred or if
                // less than 55 ms have passed since the last submit.
                poseEngine.submit(frame, tsMs);   // 内部丢帧节流 + 异步推理
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                togglePlay();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                togglePlay();
            }
        });
        findViewById(R.id.btn_calibrate).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                detector.reset();
                poseJudge.reset();
                // Zeroing the timestamp makes the pose layer count as not seeing anyone until a
                // new result with people arrives.
                lastPosePeopleAt = 0;
                poseOwnsJumps = false;
                detector.setJumpEnabled(true);   // 重置后先由视觉兜底，骨架再抢回
                statusView.setText("已校准：请让人站在摄像头画面中，然后开始跳");
            }
        });
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        // 菜单默认聚焦「开始」，D-Pad/遥控器可直接确认
        startButton.post(new Runnable() {
            @Override public void run() { startButton.requestFocus(); }
        });

        // 首次布局后平移菜单，使「开始」按钮在根视图中垂直居中
        final View root = findViewById(android.R.id.content);
        menu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The flag plus listener removal keep the translation from being added twice when
                // layout happens again.
                if (menuCentered) return;
                menuCentered = true;
                menu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] rl = new int[2], bl = new int[2];
                root.getLocationOnScreen(rl);
                startButton.getLocationOnScreen(bl);
                // Example: root top 0 and height 1080 give a center of 540; a button at top 700
                // with height 80 gives a center of 740, so the menu moves up by 200 on top of any
                // existing translation.
                float rootCenter = rl[1] + root.getHeight() / 2f;
                float btnCenter = bl[1] + startButton.getHeight() / 2f;
                menu.setTranslationY(menu.getTranslationY() + (rootCenter - btnCenter));
            }
        });

        // 「开始体验」按钮脉冲呼吸，吸引注意力
        pulse = ObjectAnimator.ofPropertyValuesHolder(startButton,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.045f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.045f));
        // With REVERSE repeat, each 950 ms leg grows or shrinks the button, so one full breathing
        // cycle takes 1.9 s.
        pulse.setDuration(950);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // Unless another button (calibrate, exit) has focus, all three confirm keys are consumed
            // on the down event, before they reach the focused button. One press therefore toggles
            // once instead of also clicking the button, and a held key toggles no more.
            View focus = getCurrentFocus();
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && (focus == null || focus == startButton || focus == pauseButton)) {
                if (event.getRepeatCount() == 0) togglePlay();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Writes the same text to both the centered status and the bar status, so the message shows
     * whether or not the menu is visible.
     */
    private void setStatus(String text) {
        centerStatusView.setText(text);
        statusView.setText(text);
    }

    /**
     * 在骨架与视觉之间仲裁起跳触发权：骨架最近 0.8s 内检测到人 → 骨架独占
     * （关视觉兜底）；超过 1.5s 看不到人 → 交还视觉兜底。骨架不可用时始终走视觉路径。
     */
    private void updateJumpOwnership(long nowMs) {
        // With the pose layer not ready or disabled, jumps always belong to the vision detector;
        // it is only re-enabled if pose had taken over.
        if (!poseEngine.isReady()) {
            if (poseOwnsJumps) {
                poseOwnsJumps = false;
                detector.setJumpEnabled(true);
            }
            return;
        }
        // Pose takes over under 800 ms and gives up only beyond 1500 ms; between the two nothing
        // changes. Example: last seen 1000 ms ago, the current owner keeps jumps.
        boolean sees = nowMs - lastPosePeopleAt < 800;
        if (sees && !poseOwnsJumps) {
            poseOwnsJumps = true;
            detector.setJumpEnabled(false);
            Log.i(TAG, "jump owner = pose");
        } else if (!sees && nowMs - lastPosePeopleAt > 1500 && poseOwnsJumps) {
            poseOwnsJumps = false;
            detector.setJumpEnabled(true);
            Log.i(TAG, "jump owner = cv (pose sees nobody)");
        }
    }

    /** 把骨架帧状态抛到 UI 线程（CaptureGuideView）；未开始体验时不耗 UI 帧 */
    private void postGuide(final float progress, final boolean anyJoined) {
        // Skipped while not playing so pose results do not queue UI work behind the menu; the
        // posted runnable reads playing and poseOwnsJumps again at run time.
        if (!playing) return;
        ui.post(new Runnable() {
            @Override
            public void run() {
                captureGuide.update(playing, poseOwnsJumps, progress, anyJoined);
            }
        });
    }

    /** 播放/暂停切换（菜单按钮与遥控键共用） */
    private void togglePlay() {
        // Pausing stops the camera and music, clears firework intensity, brings the menu back with
        // a "continue" label and refocuses the start button.
        if (playing) {
            playing = false;
            camera.stop();
            audio.pauseMusic();
            renderer.setIntensity(0f, 0);
            menu.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            captureGuide.setVisibility(View.GONE);
            startButton.setText(R.string.btn_continue);
            setStatus("已暂停");
            startButton.post(new Runnable() {
                @Override public void run() { startButton.requestFocus(); }
            });
            return;
        }
        // Without camera permission, startPlay is deferred to onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            return;
        }
        startPlay();
    }

    /** 进入/继续体验：启动摄像头监测 + 烟花渲染 + 音乐 */
    private void startPlay() {
        detector.reset();                // 每次进入体验重新校准，避免残留状态
        poseJudge.reset();
        lastPosePeopleAt = 0;
        poseOwnsJumps = false;
        detector.setJumpEnabled(true);   // 校准期默认由视觉兜底，骨架再抢回
        renderer.startRendering();
        camera.start();
        audio.startMusic();
        playing = true;
        menu.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        captureGuide.setVisibility(View.VISIBLE);
        captureGuide.update(true, true, 0f, false);
        statsView.setText("人数 0/5");
        statusView.setText("站到画面里，跳一下召唤你的小兔");
        pauseButton.post(new Runnable() {
            @Override public void run() { pauseButton.requestFocus(); }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which happens when the request is cancelled, falls into the
        // denial message.
        if (requestCode == REQ_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPlay();
        } else {
            setStatus("未获得摄像头权限：请在 设置 > 高级设置 > 应用 > 应用权限 中开启");
        }
    }

    private void updateStats(JumpDetector.Stats s) {
        // 按跳跃频率与人数调整烟花强度
        renderer.setIntensity(s.jumpsPerSecond, s.players);
        // 同步玩家位置
        renderer.setPlayers(s.people);
        // Candidates are people the detector sees but has not confirmed; with none confirmed, the
        // hint tells them how to join.
        int cand = s.candidateCount();
        if (s.players == 0 && cand > 0) {
            // 已有候选但尚未确认玩家：给出引导
            statsView.setText(String.format("人数 0/5 · 已识别 %d 人", cand));
            // The joining hint depends on the owner: under pose ownership it describes the
            // raised-hands ring gesture, otherwise a jump.
            statusView.setText(poseOwnsJumps
                    ? "双手举过头顶、手掌合拢成环，保持一下就能领小兔"
                    : "站好跳一下，小兔就出现啦");
            return;
        }
        if (s.players == 0) {
            statsView.setText("人数 0/5");
            statusView.setText(poseOwnsJumps
                    ? "站进取景框里，让脸进入框内"
                    : "站到画面里，跳一下召唤你的小兔");
            return;
        }
        statsView.setText(String.format("人数 %d/5   跳跃 %.1f 次/秒   累计 %d 次",
                s.players, s.jumpsPerSecond, s.totalJumps));
        float rate = estimateFireworkRate(s.jumpsPerSecond, s.players);
        statusView.setText(String.format("烟花 %.1f 个/秒 · 跳得越快越热闹", rate));
    }

    /**
     * Example: 3 players at 2 jumps/s give a multiplier of 1.3 and 0.5 + 2 × 2.4 × 1.3 = 6.74 per
     * second, capped at 18; with no players the rate is a fixed 0.25.
     */
    static float estimateFireworkRate(float jumpsPerSecond, int players) {
        if (players <= 0) {
            return 0.25f;
        }
        float perPlayerMultiplier = 1f + (players - 1) * 0.15f;
        return Math.min(18f, 0.5f + jumpsPerSecond * 2.4f * perPlayerMultiplier);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 启动后静默检查新版本（只做一次）
        if (!autoUpdateChecked) {
            autoUpdateChecked = true;
            updateChecker.checkSilently();
        }
        // Only a running session restarts; a paused session leaves the camera off until
        // togglePlay.
        if (playing) {
            camera.start();
            audio.startMusic();
        }
    }

    @Override
    protected void onPause() {
        // In the background the camera and the music stop; onResume starts them again while playing.
        if (playing) {
            camera.stop();
            audio.pauseMusic();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The frame source is stopped before the pose engine it feeds is closed, then the renderer
        // and audio are released.
        pulse.cancel();
        camera.stop();
        poseEngine.stop();
        renderer.stopRendering();
        audio.release();
        super.onDestroy();
    }
}
