/*
 * Detects people jumping in a 160×90 grayscale frame stream and reports per-player jumps,
 * positions and throttled statistics to a Listener. Each call to process runs a fixed pipeline:
 * adapt the background, threshold and denoise a foreground mask, flood-fill 8-connected blobs,
 * merge blobs into person boxes, filter by shape, then match boxes to Tracks whose foot-lift state
 * machine emits JumpEvents. Tracks, ghosts, the background and the mask are shared state guarded
 * by the object lock, and the public mutators use the same lock. Confirmed tracks that disappear
 * become Ghosts so that a box reappearing nearby gets the old id back.
 */
package com.example.fireworkjumptv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class JumpDetector {

    /**
     * Frame geometry in mask pixels; process ignores any buffer whose length is not W*H = 14400.
     */
    private static final int W = 160;
    private static final int H = 90;
    private static final int N = W * H;

    /**
     * Jumps-per-second window: a confirmed track with 3 timestamps inside the last 3000 ms adds
     * 3*1000/3000 = 1.0 to the total rate.
     */
    private static final long RATE_WINDOW_MS = 3000L;

    /**
     * Callbacks run on the thread that called process or externalJump while the detector's lock is
     * still held.
     */
    public interface Listener {
        void onJump(JumpEvent e, Stats s);
        void onStats(Stats s);
        default void onPositions(PlayerBox[] boxes) {}
    }

    /**
     * strength is the peak foot lift in mask pixels (at least 1 for external jumps); nx and ny are
     * the track centre divided by W and H, so they fall in the 0..1 range.
     */
    public static final class JumpEvent {
        public final int playerId;
        public final float strength;
        public final float nx, ny;
        JumpEvent(int id, float str, float nx, float ny) {
            playerId = id; strength = str; this.nx = nx; this.ny = ny;
        }
    }

    /**
     * Snapshot of one displayed track: all coordinates are divided by W or H, and vx is the
     * smoothed pixel speed divided by W, i.e. frame widths per second.
     */
    public static final class PlayerBox {
        public final int id;
        public final float cx, cy;
        public final float x1, y1, x2, y2;
        public final boolean inAir;
        public final int jumps;
        public final boolean confirmed;
        public final float vx;
        PlayerBox(int id, float cx, float cy,
                  float x1, float y1, float x2, float y2,
                  boolean inAir, int jumps, boolean confirmed, float vx) {
            this.id = id; this.cx = cx; this.cy = cy;
            this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
            this.inAir = inAir; this.jumps = jumps; this.confirmed = confirmed; this.vx = vx;
        }
    }

    /**
     * players and jumpsPerSecond count only confirmed tracks, while people also holds unconfirmed
     * candidates that passed the display filters.
     */
    public static final class Stats {
        public final int players;
        public final float jumpsPerSecond;
        public final int totalJumps;
        public final int sensitivityLevel;
        public final int threshold;
        public final PlayerBox[] people;
        public final DebugInfo debug;
        Stats(int players, float jps, int total, int sensLevel, int threshold,
              PlayerBox[] people, DebugInfo dbg) {
            this.players = players; this.jumpsPerSecond = jps; this.totalJumps = total;
            this.sensitivityLevel = sensLevel; this.threshold = threshold;
            this.people = people; this.debug = dbg;
        }
        /**
         * Candidates are the displayed boxes that are not yet confirmed.
         */
        public int candidateCount() {
            int c = 0;
            for (PlayerBox b : people) if (!b.confirmed) c++;
            return c;
        }
    }

    public static final class DebugInfo {
        public final int maskW = W, maskH = H;
        public final PlayerBox[] boxes;
        /**
         * A copy of the mask taken when stats are built, so later frames cannot change it.
         */
        public final byte[] mask;   // 160x90 binary
        DebugInfo(PlayerBox[] b, byte[] m) { boxes = b; mask = m; }
    }

    // ==========================================================
    //  跳跃检测参数 —— 脚部/底边抬起（人从地面跳起）+ 帧连续性
    // ==========================================================
    // 脚底（人体底部）比基线抬高 >= 12%×身高，且连续 2 帧抬升 = 真实起跳
    private static final float FEET_LIFT_RATIO     = 0.12f;
    // 保底脚部抬高像素（矮体也必须真有起跳幅度）
    private static final float MIN_FEET_LIFT_PX    = 3.0f;
    // 落地判据：脚底靠近基线
    private static final float MIN_FEET_LAND_PX    = 2.0f;
    // 脚部连续抬升至少 2 帧才判起跳
    private static final int   JUMP_RISE_STREAK    = 2;
    // 腾空最长时长，超时未落地则放弃本次跳跃
    private static final long  MAX_AIR_MS          = 1600L;
    private static final long  MIN_AIR_MS          = 140L;   // 腾空至少140ms才能判落地
    // 同一玩家两次跳跃之间的间隔（防残影/重复）
    private static final long  MIN_JUMP_GAP_MS     = 260L;
    // 前景像素超过全画面此比例时丢弃整帧并重置背景
    private static final float LIT_ALARM_RATIO     = 0.45f;

    // ---- 识别质量过滤 ----
    private static final int   MIN_COMPONENT_AREA  = 20;
    private static final int   MAX_COMPONENT_AREA  = 6000;// 允许大正面人形
    private static final int   MIN_PERSON_AREA     = 55;   // 人形最小面积
    private static final int   MAX_PERSON_AREA     = 6000;
    private static final int   MIN_PERSON_W        = 6;    // 人形最小宽/高（像素）
    private static final int   MIN_PERSON_H        = 9;
    private static final float MIN_PERSON_FILL     = 0.12f;
    /**
     * A detection may update a track only if its y-weighted squared distance is under 900, i.e.
     * roughly 30 px.
     */
    private static final float ASSOC_DIST_SQ       = 30f * 30f;
    // 新建轨道与已有轨道的最小间距
    private static final float SAME_PERSON_DIST_SQ  = 15f * 15f;
    // 分量并框距离阈（同一人被拆开的分量合成一个框）
    private static final float MERGE_DIST_SQ        = 24f * 24f;
    // 幽灵重生距离容差
    private static final float GHOST_DIST_SQ        = 26f * 26f;
    /**
     * Lower bound used by the stableBody test before takeoff, alongside 55% of the baseline area.
     */
    private static final int   MIN_JUMP_AREA       = 20;
    private static final int   MAX_TRACKS          = 6;   // 最多6人
    /**
     * Confirmed tracks survive 1600 ms without a matching detection, candidates 700 ms; expired
     * confirmed tracks are kept as ghosts.
     */
    private static final long  TRACK_TIMEOUT_MS    = 1600L;
    private static final long  CANDIDATE_TIMEOUT_MS = 700L;
    private static final long  GHOST_TTL_MS         = 4000L; // 幽灵 4 秒
    private static final long  STILL_LIMIT_MS      = 3600L;// 候选静止超过此时长不再显示
    private static final int   CONFIRM_HITS        = 4;    // 候选出现至少4帧才确认（抗误报）
    private static final int   BOX_MIN_HITS        = 2;    // 候选出现至少2帧才画框
    // 统计回调最小间隔
    private static final long  STATS_PUSH_MS       = 180L;
    /**
     * May be null; every callback site checks it first.
     */
    private final Listener listener;

    /**
     * Null until the first frame arrives; reset sets it back to null so the next frame reseeds it.
     */
    private byte[] bg;
    /**
     * buildMask swaps mask and tmp each frame, so neither reference may be cached outside this
     * class.
     */
    private byte[] mask = new byte[N];
    private byte[] tmp = new byte[N];
    /**
     * Both are sized N because each pixel is labelled before it is pushed, so it is pushed at most
     * once and the stack cannot overflow.
     */
    private final int[] blobLabel = new int[N];
    private final int[] stack = new int[N];

    private final List<Track> tracks = new ArrayList<Track>();
    private final List<Ghost> ghosts = new ArrayList<Ghost>();

    /**
     * Only increments; reset leaves it alone, so ids are not reused except through ghosts.
     */
    private int nextId = 1;
    private long lastStatsMs;

    private int totalJumps = 0;
    // 跳跃检测开关
    private boolean jumpEnabled = true;
    private boolean debugEnabled;

    // 分级灵敏度：1=最迟钝/⑤最灵敏
    private static final int SENS_LEVELS = 5;
    private int sensitivityLevel = 3;
    private static final int THRESHOLD_BASE = 22;   // 差分阈值（level 3）
    private static final int THRESHOLD_STEP = 4;
    private static final int THRESHOLD_MIN = 10, THRESHOLD_MAX = 44;
    private int threshold = THRESHOLD_BASE;

    public JumpDetector(Listener listener) {
        this.listener = listener;
    }

    /**
     * The order of steps matters: the background is updated before the mask is built, and stale
     * tracks are pruned before association so their ids can be revived as ghosts in the same
     * frame.
     */
    public synchronized void process(byte[] grayIn, long nowMs) {
        if (grayIn == null || grayIn.length != N) return;

        // The first frame only seeds the background; no mask, tracks or callbacks are produced.
        if (bg == null) {
            bg = grayIn.clone();
            return;
        }

        updateBackground(grayIn);
        buildMask(grayIn);
        int litCount = 0;
        for (int i = 0; i < N; i++) if (mask[i] != 0) litCount++;
        // With N = 14400, more than 6480 lit pixels (for example a lighting change) makes the
        // frame be discarded; tracks keep their state and only stats are pushed.
        if (litCount > LIT_ALARM_RATIO * N) {
            // 整屏大面积变化：直接以当前帧重置背景
            System.arraycopy(grayIn, 0, bg, 0, N);
            notifyStats(nowMs);
            return;
        }

        List<Detection> raw = findComponents();
        List<Detection> merged = merge(raw);
        // 相邻上下分量(头/腿)属同一人→合成全身框,防切成两个候选
        mergeVerticalSlices(merged);
        List<Detection> detections = filterPersonShaped(merged);
        pruneTracks(nowMs);
        List<JumpEvent> events = associate(detections, nowMs);
        // One Stats object is built after association and shared by every onJump, onPositions and
        // onStats call of this frame.
        Stats st = buildStats(nowMs);
        if (!events.isEmpty() && listener != null) {
            for (JumpEvent e : events) listener.onJump(e, st);
        }
        if (listener != null) listener.onPositions(st.people);
        notifyStats(nowMs, st);
    }

    private void notifyStats(long nowMs) {
        notifyStats(nowMs, buildStats(nowMs));
    }

    /**
     * Throttles onStats to at least 180 ms apart: at 33 ms per frame that is every sixth frame
     * (198 ms), and because lastStatsMs starts at 0 the first push happens at once.
     */
    private void notifyStats(long nowMs, Stats st) {
        if (listener != null && (nowMs - lastStatsMs) >= STATS_PUSH_MS) {
            listener.onStats(st);
            lastStatsMs = nowMs;
        }
    }

    // 背景自适应：
    // - 差值小（<45）：按 0.05 比例融合
    // - 差值大（运动）：每 6 帧才向当前值挪 1 级，移动人形不会很快并入背景
    private int frameIdx = 0;

    private void updateBackground(byte[] gray) {
        frameIdx++;
        boolean catchUp = (frameIdx % 6 == 0); // 每 6 帧一次慢速追赶
        for (int i = 0; i < N; i++) {
            int b = bg[i] & 0xFF;
            int g = gray[i] & 0xFF;
            int d = g - b;
            // Math.round makes small drifts asymmetric: with bg 100, a gray value of 110 gives
            // round(0.5) = 1, so bg becomes 101, while 90 gives round(-0.5) = 0 and bg stays 100.
            if (Math.abs(d) < 45) {
                b += Math.round(d * 0.05f);
            } else if (catchUp) {
                b += (d > 0 ? 1 : -1);
            }
            bg[i] = (byte) b;
        }
    }

    private void buildMask(byte[] gray) {
        for (int i = 0; i < N; i++) {
            int g = gray[i] & 0xFF;
            // The comparison is strict: at the level-3 threshold of 22, a difference of exactly 22
            // stays background.
            int d = Math.abs(g - (bg[i] & 0xFF));
            mask[i] = (byte) ((d > threshold) ? 1 : 0);
        }
        // 3x3 多数滤波：只保留至少4/9邻居同在的前景，去孤立噪点
        Arrays.fill(tmp, (byte) 0);
        // Border rows and columns are skipped, so they are always 0 in the final mask.
        for (int y = 1; y < H - 1; y++) {
            int row = y * W;
            for (int x = 1; x < W - 1; x++) {
                int i = row + x;
                if (mask[i] == 0) continue;
                int s = mask[i - W - 1] + mask[i - W] + mask[i - W + 1]
                      + mask[i - 1]                  + mask[i + 1]
                      + mask[i + W - 1] + mask[i + W] + mask[i + W + 1];
                // s counts only the 8 neighbours, so a lit pixel survives when at least 3 of them
                // are lit.
                if (s >= 3) tmp[i] = 1;
            }
        }
        byte[] t = mask; mask = tmp; tmp = t;
    }

    private List<Detection> findComponents() {
        Arrays.fill(blobLabel, 0);
        List<Detection> result = new ArrayList<Detection>();
        int label = 0;

        // Iterative flood fill with an explicit stack over 8-connected neighbours; labels prevent
        // revisiting, so each pixel is scanned once per frame.
        for (int start = 0; start < N; start++) {
            if (mask[start] == 0 || blobLabel[start] != 0) continue;
            label++;
            int sp = 0;
            stack[sp++] = start;
            blobLabel[start] = label;

            int area = 0;
            int sumX = 0, sumY = 0;
            int minX = W, minY = H, maxX = 0, maxY = 0;

            while (sp > 0) {
                int idx = stack[--sp];
                int x = idx % W;
                int y = idx / W;

                area++;
                sumX += x;
                sumY += y;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;

                for (int ny = y - 1; ny <= y + 1; ny++) {
                    if (ny < 0 || ny >= H) continue;
                    for (int nx = x - 1; nx <= x + 1; nx++) {
                        if (nx < 0 || nx >= W) continue;
                        int ni = ny * W + nx;
                        if (mask[ni] == 1 && blobLabel[ni] == 0) {
                            blobLabel[ni] = label;
                            stack[sp++] = ni;
                        }
                    }
                }
            }

            // Components outside 20..6000 pixels are dropped, but their pixels stay labelled and
            // are not refilled.
            if (area >= MIN_COMPONENT_AREA && area <= MAX_COMPONENT_AREA) {
                result.add(new Detection(sumX / (float) area, sumY / (float) area,
                        minX, minY, maxX, maxY, area));
            }
        }
        return result;
    }

    /**
     * Greedy merge in scan order: each blob joins the closest existing box whose y-weighted (×1.4)
     * squared distance is under 576 and whose vertical overlap exceeds 25% of the shorter box. For
     * example, centroids 10 px apart in x and 10 in y score 100 + 196 = 296. Because absorb moves
     * a box's centroid, later blobs are compared with the updated box. Inputs are copied, so the
     * raw list is not changed.
     */
    private List<Detection> merge(List<Detection> input) {
        List<Detection> out = new ArrayList<Detection>();
        for (Detection d : input) {
            Detection best = null;
            float bestScore = Float.MAX_VALUE;
            for (Detection m : out) {
                float dx = m.cx - d.cx;
                float dy = (m.cy - d.cy) * 1.4f;
                float score = dx * dx + dy * dy;
                // Overlap uses maxY minus minY without +1, so boxes sharing one row count as 0
                // overlap.
                float overlapY = Math.max(0, Math.min(m.maxY, d.maxY) - Math.max(m.minY, d.minY));
                float minH = Math.min(Math.max(1, m.maxY - m.minY), Math.max(1, d.maxY - d.minY));
                float ov = overlapY / minH;
                if (score < MERGE_DIST_SQ && ov > 0.25f && score < bestScore) {
                    best = m;
                    bestScore = score;
                }
            }
            if (best == null) {
                out.add(d.copy());
            } else {
                best.absorb(d);
            }
        }
        return out;
    }

    // X范围高度重叠+垂直紧相邻=同一身体的上下切片(头/腿) → 合成全身独立框
    private void mergeVerticalSlices(List<Detection> out) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < out.size(); i++) {
                for (int j = out.size() - 1; j > i; j--) {
                    Detection a = out.get(i), b = out.get(j);
                    int ox = Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX) + 1;
                    int minw = Math.min(a.w(), b.w());
                    int gap = Math.max(a.minY, b.minY) - Math.min(a.maxY, b.maxY);
                    if (ox >= minw * 0.6f && gap <= 3) {
                        if (a.area >= b.area) a.absorb(b); else b.absorb(a);
                        // This is evaluated after absorb; the absorbing box's area only grows, so
                        // the absorbed one is always the one removed.
                        out.remove(a.area >= b.area ? j : i);
                        changed = true;
                        break;
                    }
                }
                if (changed) break;
            }
        }
    }

    private List<Detection> filterPersonShaped(List<Detection> in) {
        List<Detection> out = new ArrayList<Detection>();
        for (Detection d : in) if (isPersonShaped(d)) out.add(d);
        return out;
    }

    /**
     * For example, a 10×30 box needs an area of at least 55 and at least 10*30*0.12 = 36 lit
     * pixels; any box wider than 120 px is rejected.
     */
    private static boolean isPersonShaped(Detection d) {
        int w = d.w(), h = d.h();
        if (d.area < MIN_PERSON_AREA || d.area > MAX_PERSON_AREA) return false;
        if (w < MIN_PERSON_W || h < MIN_PERSON_H) return false;
        if (w > 0.75f * W) return false;
        if (d.area < w * h * MIN_PERSON_FILL) return false;
        return true;
    }

    // 人形判定（轨道版，不检查填充率）
    private static boolean isPersonShaped(Track t) {
        int w = t.w(), h = t.h();
        if (t.area < MIN_PERSON_AREA) return false;
        if (w < MIN_PERSON_W || h < MIN_PERSON_H) return false;
        if (w > 0.75f * W) return false;
        return true;
    }

    /**
     * Greedy in detection order: each track takes at most one detection per frame (the nearest one
     * under the limit, with y weighted ×1.2). A detection left unmatched may start a track, and
     * unmatched tracks simply age through lastSeen until pruned.
     */
    private List<JumpEvent> associate(List<Detection> dets, long nowMs) {
        List<JumpEvent> events = new ArrayList<JumpEvent>();
        for (Track t : tracks) t.matched = false;

        for (Detection d : dets) {
            Track best = null;
            float bestScore = ASSOC_DIST_SQ;
            for (Track t : tracks) {
                if (t.matched) continue;
                float dx = t.x - d.cx;
                float dy = (t.y - d.cy) * 1.2f;
                float score = dx * dx + dy * dy;
                if (score < bestScore) {
                    bestScore = score;
                    best = t;
                }
            }
            if (best != null) {
                best.matched = true;
                updateTrack(best, d, nowMs, events);
            } else if (canCreate(d)) {
                createTrack(d, nowMs, events);
            }
        }
        mergeDuplicateTracks(nowMs);
        return events;
    }

    /**
     * Allows at most 6 tracks, and no new track within 15 px of any existing one, including tracks
     * just matched this frame.
     */
    private boolean canCreate(Detection d) {
        if (tracks.size() >= MAX_TRACKS) return false;
        for (Track t : tracks) {
            float dx = t.x - d.cx;
            float dy = t.y - d.cy;
            if (dx * dx + dy * dy < SAME_PERSON_DIST_SQ) return false;
        }
        return true;
    }

    private void createTrack(Detection d, long nowMs, List<JumpEvent> events) {
        Track t = new Track();
        Ghost g = takeGhost(d, nowMs);
        // A revived ghost restores id, groundY and confirmation, and starts at hits 3 so the
        // update below lifts it to CONFIRM_HITS; a fresh candidate reaches hits 1.
        t.id = g != null ? g.id : nextId++;
        t.x = d.cx;
        t.y = d.cy;
        t.groundY = g != null ? g.groundY : d.cy;  // 有幽灵则沿用其地面高度
        t.groundFeet = d.maxY;         // 锁脚底基线（人的底边）
        t.groundTop = d.minY;
        t.area = d.area;
        t.baseArea = d.area;
        t.baseH = d.h();
        t.lastSeen = nowMs;
        t.birthAt = nowMs;
        t.lastMoveAt = nowMs;
        // Backdating by the gap means the first jump is not blocked by MIN_JUMP_GAP_MS.
        t.lastJumpAt = nowMs - MIN_JUMP_GAP_MS;
        t.minX = d.minX; t.minY = d.minY; t.maxX = d.maxX; t.maxY = d.maxY;

        t.matched = true;   // a second detection in this frame may not take the new track
        t.confirmed = g != null;
        t.hits = g != null ? CONFIRM_HITS - 1 : 0;
        tracks.add(t);
        // The track already sits on the detection, so the position step is zero, and lastRawCx is
        // -1, so vx is left unchanged.
        updateTrack(t, d, nowMs, events);
    }

    private void updateTrack(Track t, Detection d, long nowMs, List<JumpEvent> events) {
        // 0.72 跟点适中
        float dx = (d.cx - t.x) * 0.72f;
        float dy = (d.cy - t.y) * 0.80f;
        t.x += dx;
        t.y += dy;

        // 水平速度(像素/秒)：用 d.cx 原始观测的帧间差求导后平滑
        long dtm = t.lastCxAt == 0 ? 33 : Math.max(8, nowMs - t.lastCxAt);
        if (t.lastRawCx >= 0f) {
            float inst = (d.cx - t.lastRawCx) * 1000f / dtm;
            t.vx += (inst - t.vx) * 0.35f; // 轻平滑
            if (t.vx > 120f) t.vx = 120f;      // 限幅 ±120，封住瞬时尖峰
            if (t.vx < -120f) t.vx = -120f;
        }
        t.lastRawCx = d.cx;
        t.lastCxAt = nowMs;
        t.area = d.area;

        t.minX = d.minX;
        t.minY = d.minY;
        t.maxX = d.maxX;
        t.maxY = d.maxY;
        t.lastSeen = nowMs;
        t.hits++;
        // Movement is judged on the smoothed step, so jitter up to 1.2 px does not refresh
        // lastMoveAt.
        if (Math.abs(dx) + Math.abs(dy) > 1.2f) t.lastMoveAt = nowMs;

        // ===== 脚底（底边）起跳判据 =====
        // 地面态：脚底基线在容差内做非对称 EMA 跟随（下沉 0.14，抬起 0.05）
        if (!t.inAir) {
            // The baseline follows only changes smaller than max(3, 0.3×height): with a 40 px tall
            // box that is 12 px, so a real lift beyond that leaves it frozen.
            float feetDy0 = d.maxY - t.groundFeet;
            float rise0 = Math.max(MIN_FEET_LIFT_PX, t.h() * 0.30f);
            if (Math.abs(feetDy0) < rise0) {
                t.groundFeet += (feetDy0 > 0 ? 0.14f : 0.05f) * feetDy0;
            }
            // 地面态缓慢更新基线面积/身高/地面高度
            t.baseArea += (d.area - t.baseArea) * 0.05f;
            t.baseH += (t.h() - t.baseH) * 0.05f;
            if (Math.abs(d.cy - t.groundY) < Math.max(4f, t.h() * 0.30f)) {
                t.groundY += (d.cy - t.groundY) * 0.10f;  // 只跟微漂
            }
        }
        // Height floored at MIN_PERSON_H for the height gate below.
        int hPx = Math.max(MIN_PERSON_H, t.h());
        // 起跳抬升阈：max(3px, 0.12×基线身高)
        float liftReq = Math.max(MIN_FEET_LIFT_PX, t.baseH * FEET_LIFT_RATIO);
        // 脚底抬升量：地面态用框底(maxY)；脚出视野(maxY≥H-2)改用框顶 groundTop，脚静时框顶不变→抬仍正值
        boolean footOut = (d.maxY >= H - 2);
        float feetDy;
        if (footOut) {
            float tdh = d.minY - t.groundTop;
            if (Math.abs(tdh) < Math.max(MIN_FEET_LIFT_PX, t.h() * 0.35f)) {
                t.groundTop += (tdh > 0 ? 0.14f : 0.05f) * tdh;
            }
            feetDy = (t.groundTop - d.minY) * 1.15f;  // 按框顶抬升量放大 1.15 估算
        } else {
            // Positive when the box bottom is above the baseline, since image y grows downward.
            feetDy = t.groundFeet - t.maxY;
        }

        if (!t.inAir) {
            // --- 地面态 ---
            // 脚底抬高即记抬升帧数，连续≥JUMP_RISE_STREAK 帧才算起跳
            if (feetDy > t.feetPrev + 0.5f) t.feetStreak++;
            else t.feetStreak = 0;

            // 面积突增（>1.8×基线）视为与其他前景粘连：清零抬升计数，基线面积加速跟随
            boolean blobGrow = t.baseArea > 0 && d.area > t.baseArea * 1.8f;
            if (blobGrow) {
                t.feetStreak = 0;
                t.baseArea += (d.area - t.baseArea) * 0.12f;
            }
            // 身体面积不低于基线 55% 且未粘连
            boolean stableBody = d.area >= Math.max(MIN_JUMP_AREA, t.baseArea * 0.55f) && !blobGrow;
            // 身高门禁：0.80～1.30×基线身高（脚出视野时上限 1.65）
            boolean stableH = t.baseH <= 0
                || (hPx >= t.baseH * 0.80f && hPx <= t.baseH * (footOut ? 1.65f : 1.30f));
            boolean stable = (nowMs - t.lastJumpAt) >= MIN_JUMP_GAP_MS
                && t.hits >= BOX_MIN_HITS
                && stableBody
                && stableH
                && isPersonShaped(t);
            // Example ignoring the baseline's 5% drift: with the baseline at 80 and required lift
            // 4.8, bottoms of 79, 77 and 74 give lifts 1, 3 and 6. The streak reaches 2 on the
            // second frame and 3 on the third, where 6 > 4.8 triggers takeoff.
            if (jumpEnabled && stable && feetDy > liftReq && t.feetStreak >= JUMP_RISE_STREAK) {
                t.inAir = true;
                t.airStart = nowMs;
                t.peakDy = feetDy;
                t.feetStreak = 0;
            }
        } else {
            // --- 腾空态：跟峰值脚部抬升量 ---
            if (feetDy > t.peakDy) t.peakDy = feetDy;
            long airMs = nowMs - t.airStart;
            // 落地：脚部抬升量回到 MIN_FEET_LAND_PX 以下，且腾空至少 MIN_AIR_MS
            boolean landed = (feetDy < MIN_FEET_LAND_PX && airMs >= MIN_AIR_MS);
            if (landed) {
                // 单跳判定：峰值至少达 liftReq（有明显跳跃抬升），防误报
                if (t.peakDy >= liftReq) {
                    // An unconfirmed track is confirmed by its first valid jump only with at least
                    // 4 hits, a person shape and fewer than 5 confirmed tracks; otherwise the jump
                    // is dropped, though the landing state still resets.
                    boolean okConfirm = t.confirmed
                        || (t.hits >= CONFIRM_HITS && isPersonShaped(t) && countConfirmed() < 5);
                    if (okConfirm) {
                        t.confirmed = true;
                        t.jumpTimes.add(nowMs);
                        totalJumps++;
                        events.add(new JumpEvent(t.id, t.peakDy, t.x / W, t.y / H));
                    }
                }
                t.inAir = false;
                t.lastJumpAt = nowMs;
                t.feetStreak = 0;
                // On landing, the baseline is pulled 25% toward the current box bottom to absorb
                // any drift during the jump.
                if (!footOut) t.groundFeet += (t.maxY - t.groundFeet) * 0.25f;
            } else if (airMs > MAX_AIR_MS) {
                // 腾空过久未落地
                t.inAir = false;
                t.lastJumpAt = nowMs;
                t.feetStreak = 0;
            }
        }
        // Stored every frame, in the air too, so the rise streak after landing compares against
        // the last airborne lift.
        t.feetPrev = feetDy;
    }

    // 人消失进幽灵，供同位重生续号
    private void rememberGhost(Track t, long nowMs) {
        // Ghosts also store groundY, which a revived track inherits.
        if (!t.confirmed) return;  // 只记录已确认者(候选不进幽灵)
        Ghost g = new Ghost();
        g.id = t.id;
        g.x = t.x;
        g.y = t.y;
        g.groundY = t.groundY;
        g.seenAt = nowMs;
        ghosts.add(g);
        // When full, the oldest ghost is dropped first.
        if (ghosts.size() > 8) ghosts.remove(0); // 最多保留 8 个
    }

    // 同位重生：附近有未过期幽灵则取出，继承其编号
    private Ghost takeGhost(Detection d, long nowMs) {
        // Picks the closest unexpired ghost under 26 px and removes it, so one ghost revives at
        // most one track.
        Ghost best = null;
        float bestScore = GHOST_DIST_SQ;
        for (Ghost g : ghosts) {
            if (nowMs - g.seenAt > GHOST_TTL_MS) continue;
            float dx = g.x - d.cx;
            float dy = g.y - d.cy;
            float s = dx * dx + dy * dy;
            if (s < bestScore) {
                bestScore = s;
                best = g;
            }
        }
        if (best != null) ghosts.remove(best);
        return best;
    }

    // 同像素位置两个轨道=硬合并一个(保留确认/同编号)；
    private void mergeDuplicateTracks(long nowMs) {
        // Two tracks are duplicates when their centres lie within 55% of the wider width and 50%
        // of the taller height. The confirmed one is kept, otherwise the earlier one; the removed
        // track becomes a ghost if confirmed. The i-- re-examines the index that now holds the
        // next track.
        for (int i = 0; i < tracks.size(); i++) {
            for (int j = tracks.size() - 1; j > i; j--) {
                Track a = tracks.get(i), b = tracks.get(j);
                float maxW = Math.max(a.w(), b.w()), maxH = Math.max(a.h(), b.h());
                if (Math.abs(a.x - b.x) > maxW * 0.55f
                    || Math.abs(a.y - b.y) > maxH * 0.50f) continue;
                Track keep = (b.confirmed && !a.confirmed) ? b : a;
                Track del = (keep == a) ? b : a;
                keep.hits = Math.max(keep.hits, del.hits);
                keep.lastSeen = Math.max(keep.lastSeen, del.lastSeen);
                keep.lastMoveAt = Math.max(keep.lastMoveAt, del.lastMoveAt);
                keep.groundY = Math.max(keep.groundY, del.groundY);
                rememberGhost(del, nowMs);
                tracks.remove(del);
                if (del == a) i--;
                break;
            }
        }
    }

    private int countConfirmed() {
        int c = 0;
        for (Track t : tracks) if (t.confirmed) c++;
        return c;
    }

    private void pruneTracks(long nowMs) {
        // Iterates backward so removals do not skip entries.
        for (int i = tracks.size() - 1; i >= 0; i--) {
            Track t = tracks.get(i);
            long timeout = t.confirmed ? TRACK_TIMEOUT_MS : CANDIDATE_TIMEOUT_MS;
            if (nowMs - t.lastSeen > timeout) {
                rememberGhost(t, nowMs);
                tracks.remove(i);
            }
        }
        // 清理过期幽灵
        for (int i = ghosts.size() - 1; i >= 0; i--) {
            if (nowMs - ghosts.get(i).seenAt > GHOST_TTL_MS) ghosts.remove(i);
        }
    }

    /**
     * Jump timestamps older than 3000 ms are trimmed for every track before the display filters,
     * so hidden tracks are trimmed too.
     */
    private Stats buildStats(long nowMs) {
        float totalRate = 0f;
        int players = 0;
        List<PlayerBox> boxes = new ArrayList<PlayerBox>();
        for (Track t : tracks) {
            while (!t.jumpTimes.isEmpty() && nowMs - t.jumpTimes.getFirst() > RATE_WINDOW_MS) {
                t.jumpTimes.removeFirst();
            }
            // 至少 BOX_MIN_HITS 帧才显示；候选要在静止超时内才显
            if (t.hits < BOX_MIN_HITS) continue;
            // Unconfirmed candidates that have not moved for 3600 ms are hidden, though they
            // remain tracked.
            if (!t.confirmed && (nowMs - t.lastMoveAt) > STILL_LIMIT_MS) continue;
            if (t.confirmed) {
                totalRate += t.jumpTimes.size() * 1000f / RATE_WINDOW_MS;
                players++;
            }
            boxes.add(new PlayerBox(
                t.id,
                t.x / W,
                t.y / H,
                t.minX / (float) W,
                t.minY / (float) H,
                t.maxX / (float) W,
                t.maxY / (float) H,
                t.inAir,
                t.jumpTimes.size(),
                t.confirmed,
                t.vx / W        // 水平速度(nx/秒)
            ));
        }
        // The same array goes to onPositions, Stats and DebugInfo.
        PlayerBox[] people = boxes.toArray(new PlayerBox[0]);
        DebugInfo dbg = debugEnabled
            ? new DebugInfo(people, mask.clone()) : null;
        return new Stats(players, totalRate, totalJumps, sensitivityLevel, threshold, people, dbg);
    }

    /**
     * Does not reset nextId, sensitivity, jumpEnabled or debugEnabled.
     */
    public synchronized void reset() {
        bg = null;
        tracks.clear();
        ghosts.clear();
        totalJumps = 0;
        lastStatsMs = 0;
        frameIdx = 0;
    }

    public synchronized void setSensitivityLevel(int level) {
        sensitivityLevel = Math.max(1, Math.min(SENS_LEVELS, level));
        // level3(基准)→22, 1(最迟钝)→30, 5(最灵敏)→14
        threshold = THRESHOLD_BASE + (3 - sensitivityLevel) * THRESHOLD_STEP;
        // For levels 1..5 the result stays between 14 and 30, so this clamp has no effect there.
        threshold = Math.max(THRESHOLD_MIN, Math.min(THRESHOLD_MAX, threshold));
    }

    public synchronized void changeSensitivity(int delta) {
        // Saturates at levels 1 and 5 through the clamp.
        setSensitivityLevel(sensitivityLevel + delta);
    }

    public synchronized int getSensitivityLevel() {
        return sensitivityLevel;
    }

    public synchronized void setJumpEnabled(boolean on) {
        // Repeated calls with the same value keep the current airborne state.
        if (jumpEnabled == on) return;
        jumpEnabled = on;
        // 切换时清所有人的腾空态
        for (Track t : tracks) { t.inAir = false; t.feetStreak = 0; }
    }
    /**
     * Reads without the lock.
     */
    public boolean isJumpEnabled() { return jumpEnabled; }

    // 外部手动起跳:直接给指定 playerId 记一跳 + 回调
    public synchronized void externalJump(int playerId, float strength) {
        // Uses the wall clock, so lastJumpAt and the rate window line up with process only if
        // callers pass the same clock as nowMs. It skips the confirmation cap and the inAir state,
        // and an unknown id does nothing.
        long now = System.currentTimeMillis();
        for (Track t : tracks) {
            if (t.id == playerId) {
                t.confirmed = true;
                t.lastJumpAt = now;
                t.jumpTimes.add(now);
                totalJumps++;
                if (listener != null) {
                    listener.onJump(new JumpEvent(t.id, Math.max(1f, strength),
                            t.x / W, t.y / H), buildStats(now));
                }
                return;
            }
        }
    }

    public synchronized void confirmPlayer(int playerId) {
        for (Track t : tracks) {
            if (t.id == playerId) {
                // Keeps at most 5 confirmed tracks; a track that is already confirmed passes
                // regardless of the count.
                if (!t.confirmed && countConfirmed() >= 5) return;
                t.confirmed = true;
                return;
            }
        }
    }

    public synchronized boolean isConfirmed(int playerId) {
        for (Track t : tracks) if (t.id == playerId) return t.confirmed;
        // Unknown ids, including ids of pruned tracks, report false.
        return false;
    }

    // 返回水平位置最接近 nx 的已稳定画框者 id（|x-nx| < maxDx），无则 -1
    public synchronized int nearestTrackId(float nx, float maxDx) {
        // The distance must be strictly below maxDx; candidates hidden by the stillness rule can
        // still match.
        int best = -1; float bestDx = maxDx;
        for (Track t : tracks) {
            if (t.hits < BOX_MIN_HITS) continue;   // 只验证已稳定画框的人
            float dx = Math.abs((t.x / W) - nx);
            if (dx < bestDx) { bestDx = dx; best = t.id; }
        }
        return best;
    }

    public synchronized int trackCount() { return tracks.size(); }

    // 开关调试信息（掩码/框）
    public synchronized void setDebugEnabled(boolean on) { debugEnabled = on; }

    /**
     * Mutable so that merge and mergeVerticalSlices can grow boxes in place.
     */
    private static final class Detection {
        float cx, cy;
        int minX, minY, maxX, maxY, area;

        Detection(float cx, float cy, int minX, int minY, int maxX, int maxY, int area) {
            this.cx = cx;
            this.cy = cy;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.area = area;
        }

        Detection copy() {
            return new Detection(cx, cy, minX, minY, maxX, maxY, area);
        }

        void absorb(Detection d) {
            int sum = area + d.area;
            // Area-weighted centroid: 100 pixels at x 10 plus 50 pixels at x 40 gives (1000 +
            // 2000)/150 = 20.
            cx = (cx * area + d.cx * d.area) / sum;
            cy = (cy * area + d.cy * d.area) / sum;
            minX = Math.min(minX, d.minX);
            minY = Math.min(minY, d.minY);
            maxX = Math.max(maxX, d.maxX);
            maxY = Math.max(maxY, d.maxY);
            area = sum;
        }

        /**
         * Inclusive sizes: a box spanning columns 5..5 is 1 wide.
         */
        int w() { return maxX - minX + 1; }
        int h() { return maxY - minY + 1; }
    }

    private static final class Track {
        int id;
        float x, y;
        float vx;                    // 水平速度(像素/秒,指数平滑)
        long lastCxAt;               // 上次更新 vx 时间戳
        float lastRawCx = -1f;            // 上次原始观测 cx(求 vx 用)
        float groundY;
        float groundFeet;            // 个人脚底基线（adaptive）
        float groundTop;             // 脚出视野后按框顶（锁脚底）
        float baseArea;              // 锁的基线面积(体积)
        float baseH;                 // 锁的基线身高
        float feetPrev;              // 上一帧脚部抬升量
        int area;
        int minX, minY, maxX, maxY;
        /**
         * Frames matched so far; it gates display (2), confirmation (4) and the revival of ghosts.
         */
        int hits;
        int feetStreak;              // 脚底连续抬升帧数
        long airStart;
        long lastSeen;
        long lastJumpAt;
        long lastMoveAt;
        long birthAt;
        boolean inAir;
        boolean confirmed;
        /**
         * Cleared at the start of each associate and set when a detection is assigned or a track
         * is created.
         */
        boolean matched;
        float peakDy;            // 腾空中的最大脚部抬升量
        final LinkedList<Long> jumpTimes = new LinkedList<Long>();

        /**
         * Floored at 1 so that scaling by these sizes never works from zero.
         */
        int w() { return Math.max(1, maxX - minX + 1); }
        int h() { return Math.max(1, maxY - minY + 1); }
    }

    // 丢失轨道幽灵：位置+地面基线，GHOST_TTL_MS 内可同位重生
    private static final class Ghost {
        int id;
        float x, y;
        float groundY;
        long seenAt;
    }
}
