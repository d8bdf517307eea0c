/*
 * Turns per-frame pose keypoints for several people into jump events, hands-over-head join events
 * and UI hints. Each call to update walks the person blocks and skips those whose nose, shoulders
 * or hips are poorly visible. It matches each remaining person to a persistent slot by hip-centre
 * x, then runs a ring detector and a two-state jump machine against baselines stored in that slot.
 * Rises are divided by the current shoulder-to-hip length, so the thresholds hold whether the
 * person stands near or far. The slot list is mutable state guarded by the synchronized public
 * methods, and update expects non-decreasing timestamps because air time, cooldowns and expiry
 * subtract earlier times from now.
 */
package com.example.fireworkjumptv;

import java.util.ArrayList;
import java.util.List;

/**
 * 姿态跳跃判定（最多 5 人）。
 *
 * <ul>
 *   <li>躯干 = 肩中 → 臀中，所有上升量都按躯干长度归一；</li>
 *   <li>观察信号 = 脚踝可见 ? 踝上升 : 臀上升；</li>
 *   <li>状态机保留 ANKLE/HIP/NOSE/TORSO 基线；待机时基线缓慢跟随姿态漂移；</li>
 *   <li>起跳：信号超过 RISE_START 且鼻子上升超过 NOSE_MIN；
 *       落地：信号回落到 FALL_END 以下且滞空不短于 MIN_AIR_MS；峰值达到 RISE_MIN 才记一跳。</li>
 * </ul>
 *
 * <p>多人管理：按臀中横坐标把每个人匹配到一个槽位 (id)，槽位在逐帧之间维持状态机连续性；
 * 超过 SLOT_TTL_MS 没看到的槽位被回收。双手在头顶合成圆环并保持 RING_HOLD_MS 记为加入。
 */
public class PoseJumpJudge {

    /**
     * Keypoint indices into a 33-point body layout; keypoint k of a person starting at offset b
     * has x at b+4k, y at b+4k+1 and visibility at b+4k+3.
     */
    public static final int NOSE         = 0;
    public static final int L_SHOULDER   = 11;
    public static final int R_SHOULDER   = 12;
    public static final int L_ELBOW      = 13;
    public static final int R_ELBOW      = 14;
    public static final int L_WRIST      = 15;
    public static final int R_WRIST      = 16;
    public static final int L_HIP        = 23;
    public static final int R_HIP        = 24;
    public static final int L_ANKLE      = 27;
    public static final int R_ANKLE      = 28;

    /**
     * Compared only against the absolute difference in hip-centre x; vertical position plays no
     * part in matching.
     */
    private static final float SLOT_MATCH_X = 0.20f;          // 跟上一帧同槽匹配阈值（归一化）
    private static final long  SLOT_TTL_MS  = 3_500;          // 槽位超时回收
    private static final float VIS_MIN      = 0.45f;          // 躯干最低可见度

    // 状态机参数
    private static final float RISE_START = 0.16f;  // 起跳需要高于基线 +0.16（乘躯干长度）
    private static final float RISE_MIN   = 0.19f;  // 至少 0.19 才算合格一跳
    private static final float FALL_END   = 0.06f;  // 回落到基线 +0.06 以内判落地（滞回）
    private static final long  COOLDOWN_MS= 300;    // 同槽起跳间隔
    private static final long  MIN_AIR_MS = 140;    // 空中最短
    /**
     * A rise that has not landed after this long is dropped without an event, but it still starts
     * the cooldown.
     */
    private static final long  MAX_AIR_MS = 1_150;  // 空中最长，超时放弃本次起跳并重设基线

    // 起跳时鼻子相对基线的上升（按躯干长度归一）也必须超过此值。
    private static final float NOSE_MIN = 0.06f;

    // 躯干长度相对基线变化超过此比例（人走近/走远）时重设基线。
    private static final float SCALE_TOL  = 0.18f;

    // 手环"双手头顶合环"识别：两腕都高于鼻子；两腕间距 ≤ 躯干*HANDS_TOGETHER_TORSO；
    // 两肘水平间距 ≥ 两腕间距 * ELBOW_OPEN_RATIO；两肘不高于两腕（ey ≥ wy-0.02）。
    // 保持 RING_HOLD_MS 后记一次 join。
    private static final float HANDS_TOGETHER_TORSO = 0.34f;
    /**
     * Example: wrists 0.05 apart need elbows at least 0.0575 apart horizontally.
     */
    private static final float ELBOW_OPEN_RATIO      = 1.15f;
    private static final long  RING_HOLD_MS  = 700;    // 保持 ~0.7s
    private static final long  JOIN_COOLDOWN_MS = 1_200;

    /** 鼻子需要落在其中才算"对准镜头"的归一化窗口。 */
    public static final float WINDOW_X1 = 0.22f, WINDOW_Y1 = 0.04f;
    /**
     * The bounds are exclusive, so a nose at exactly x = 0.22 counts as outside.
     */
    public static final float WINDOW_X2 = 0.78f, WINDOW_Y2 = 0.72f;

    /**
     * Kept at no more than five entries by slotFor; stale entries stay until expire or eviction
     * removes them.
     */
    private final List<Slot> slots = new ArrayList<>();
    private int nextId = 1;

    public static final class Jump {
        public final int   slot;
        /**
         * Hip centre, in normalized image coordinates, on the frame where the landing was
         * detected.
         */
        public final float nx, ny;
        public final float strength;     // 1~3
        public final float rise;         // 峰值上升（按躯干长度归一）
        public final boolean usedFeet;
        Jump(int slot, float nx, float ny, float strength, float rise, boolean usedFeet) {
            this.slot = slot; this.nx = nx; this.ny = ny;
            this.strength = strength; this.rise = rise; this.usedFeet = usedFeet;
        }
    }

    public static final class Join {
        public final int   slot;
        public final float nx, ny;
        Join(int slot, float nx, float ny) { this.slot = slot; this.nx = nx; this.ny = ny; }
    }

    public static final class Result {
        public final List<Jump> jumps;
        public final List<Join> joins;
        /**
         * Largest ring progress among the frame's not-yet-joined people; it is 0 when there are no
         * people.
         */
        public final float      ringProgress;   // 给 UI 提示用，最大值
        public final boolean    faceInWindow;   // 有人鼻子在窗口内
        /**
         * Counts joined slots still in the list after this frame's expiry, so a joined person who
         * leaves for longer than the TTL is no longer counted.
         */
        public final int        joinedCount;
        Result(List<Jump> j, List<Join> c, float r, boolean f, int joined) {
            jumps = j; joins = c; ringProgress = r; faceInWindow = f; joinedCount = joined;
        }
    }

    /** 一个人的运行状态。 */
    private static final class Slot {
        int   id;
        int   state;              // 0 IDLE / 1 RISING
        long  riseStart;
        float peak;
        long  lastJumpAt;
        /**
         * Baselines are raw normalized y values plus the torso length, captured by rebase and
         * drifted while idle.
         */
        boolean inited; float baseAnkle, baseHip, baseNose, baseTorso;
        /**
         * lastSeen equal to the current frame time also marks the slot as already claimed within
         * that frame.
         */
        float x, y;  long lastSeen;

        // 手环识别
        boolean joined;
        long    ringSince;        // 0 = 当前没在合环
        float   ringProgress;     // 0~1
        /**
         * Set only when a hold that had already started is broken, not when the pose is merely
         * absent.
         */
        long    joinBlockedUntil; // 合环中断后到这个时间前不能再识别
    }

    /**
     * 输入为平铺数组：每人 33 个关键点，每个关键点 4 个浮点（x, y, 第三分量, 可见度），
     * 即每人 132 个浮点；可处理 0 个 / 1 个 / 多个人。
     */
    public synchronized Result update(float[] flat, int count, long now) {
        List<Jump> jumps = new ArrayList<>();
        List<Join> joins = new ArrayList<>();
        float      maxRing = 0f;
        boolean    anyFaceInWindow = false;

        // Even an empty frame still ages out slots, so people who leave the view are eventually
        // dropped.
        if (flat == null || count <= 0) {
            expire(now);
            return new Result(jumps, joins, 0f, false, joinedCount());
        }

        for (int p = 0; p < count; p++) {
            int b = p * 132;
            // A trailing partial block, or a count larger than the array holds, ends the loop
            // instead of reading out of bounds.
            if (b + 132 > flat.length) break;

            if (!bodyVisible(flat, b)) continue;

            float hipX = (flat[b + 4*L_HIP + 0] + flat[b + 4*R_HIP + 0]) * 0.5f;
            float hipY = (flat[b + 4*L_HIP + 1] + flat[b + 4*R_HIP + 1]) * 0.5f;
            float noseX = flat[b + 4*NOSE + 0];
            float noseY = flat[b + 4*NOSE + 1];
            float ankleY = (flat[b + 4*L_ANKLE + 1] + flat[b + 4*R_ANKLE + 1]) * 0.5f;
            float ankleVis = Math.min(flat[b + 4*L_ANKLE + 3], flat[b + 4*R_ANKLE + 3]);
            float shY   = (flat[b + 4*L_SHOULDER + 1] + flat[b + 4*R_SHOULDER + 1]) * 0.5f;
            float torso = (float) Math.hypot(
                    (flat[b + 4*L_SHOULDER + 0] + flat[b + 4*R_SHOULDER + 0]) * 0.5f - hipX,
                    shY - hipY);
            // Rejects degenerate torsos so that the divisions by torso below cannot blow up the
            // rises.
            if (torso < 0.03f) continue;

            Slot s = slotFor(hipX, hipY, now);
            if (s == null) continue;

            // 鼻子要落在窗口内才算"对准镜头"
            boolean faceIn = (noseX > WINDOW_X1 && noseX < WINDOW_X2
                           && noseY > WINDOW_Y1 && noseY < WINDOW_Y2);
            if (faceIn) anyFaceInWindow = true;

            // ===== 1. 手环识别（独立于跳跃，双手在头顶合环） =====
            // 已加入的槽位不再识别。
            if (!s.joined) {
                float ringScore = ringScore(flat, b, torso, noseY);
                if (ringScore > 0f) {
                    // 仅在脸在窗口内且不在冷却期时累积保持时间。
                    if (faceIn && now >= s.joinBlockedUntil) {
                        if (s.ringSince == 0L) s.ringSince = now;
                        // Example: the hold starts at 1000 ms, so progress is 0.5 at 1350 ms and
                        // reaches 1 at 1700 ms, which marks the slot joined.
                        s.ringProgress = Math.min(1f, (now - s.ringSince) / (float) RING_HOLD_MS);
                        if (s.ringProgress >= 1f) {
                            s.joined = true;
                            joins.add(new Join(s.id, hipX, hipY));
                        }
                    } else {
                        // 脸不在窗口 / 冷却中 —— 清掉 ring 累积
                        if (s.ringSince != 0L) s.joinBlockedUntil = now + JOIN_COOLDOWN_MS;
                        s.ringSince = 0L; s.ringProgress = 0f;
                    }
                } else {
                    // 姿态收回：清掉累积，中断过的进入冷却期
                    if (s.ringSince != 0L) s.joinBlockedUntil = now + JOIN_COOLDOWN_MS;
                    s.ringSince = 0L; s.ringProgress = 0f;
                }
                if (s.ringProgress > maxRing) maxRing = s.ringProgress;
            }

            // ===== 2. 跳跃判定 =====
            if (!s.inited) {
                // A new slot's first frame only records baselines, so no jump can start until the
                // next frame.
                rebase(s, hipY, noseY, ankleY, torso);
                s.inited = true;
                continue;
            }

            // Example: baseTorso 0.30 and torso 0.36 give scaleR 0.2, above 0.18, so the baselines
            // reset and any rise in progress is abandoned.
            float scaleR = torso / s.baseTorso - 1f;
            if (Math.abs(scaleR) > SCALE_TOL) {
                rebase(s, hipY, noseY, ankleY, torso);
                s.state = 0;
                continue;
            }

            // Image y grows downward, so a baseline minus the current y is positive when the point
            // moved up.
            float hipRise = (s.baseHip - hipY) / torso;   // > 0 表示臀部抬高 (= 臀基线减当前臀)
            float noseRise = (s.baseNose - noseY) / torso; // > 0 表示鼻子抬高
            float ankleRise = (s.baseAnkle - ankleY) / torso; // > 0 = 脚上抬
            // Ankles at or below y 0.985 are treated as cut off by the frame edge, and the signal
            // then falls back to the hip.
            boolean useFeet = ankleVis > VIS_MIN && ankleY < 0.985f; // 脚在画面内才能看到
            // 信号：脚踝可见 → 用踝运动；脚踝不可见 → 退到臀（HIP）。
            float signal = useFeet ? ankleRise : hipRise;

            if (s.state == 0) {
                // 待机：信号和臀都接近基线时，基线缓慢跟随当前位置
                boolean quiet = Math.abs(signal) < 0.07f && Math.abs(hipRise) < 0.10f;
                if (quiet) {
                    // Each quiet frame closes 8% of the gap (6% for torso), so a steady offset of
                    // 0.1 shrinks to about 0.092 after one frame.
                    s.baseHip   += (hipY  - s.baseHip) * 0.08f;
                    s.baseNose  += (noseY - s.baseNose) * 0.08f;
                    s.baseAnkle += (ankleY - s.baseAnkle) * 0.08f;
                    s.baseTorso += (torso - s.baseTorso) * 0.06f;
                }
                // 起跳：信号越过阈值，且鼻子也上升超过 NOSE_MIN，并过了冷却间隔
                if (signal > RISE_START && noseRise > NOSE_MIN
                        && now - s.lastJumpAt >= COOLDOWN_MS) {
                    s.state = 1;
                    s.peak = signal;
                    s.riseStart = now;
                }
            } else {
                if (signal > s.peak) s.peak = signal;
                long air = now - s.riseStart;
                // 落地：信号回落到 FALL_END 以下，且滞空不短于 MIN_AIR_MS
                boolean landed = signal < FALL_END && air >= MIN_AIR_MS;
                if (landed) {
                    // Rises that peak below RISE_MIN emit nothing, yet they still reset the state,
                    // baselines and cooldown.
                    if (s.peak >= RISE_MIN) {
                        // 强度按峰值高度映射到 1~3 区间
                        float strength = Math.min(2.0f, s.peak * 2.6f) + 1f; // 1~3
                        jumps.add(new Jump(s.id, hipX, hipY, strength, s.peak, useFeet));
                    }
                    s.state = 0;
                    s.lastJumpAt = now;
                    rebase(s, hipY, noseY, ankleY, torso);
                } else if (air > MAX_AIR_MS) {
                    s.state = 0;
                    s.lastJumpAt = now;
                    rebase(s, hipY, noseY, ankleY, torso);
                }
            }
        }

        // Expiry runs after matching, so a slot seen in this frame is never removed by it.
        expire(now);
        return new Result(jumps, joins, maxRing, anyFaceInWindow, joinedCount());
    }

    // ───── 手环"双手头顶合环"打分 ─────
    /**
     * 双手头顶合环：
     * <pre>
     *  · 双腕、双肘可见度都不低于 0.35；
     *  · 两腕都高于鼻子（y &lt;= 鼻子 - 0.01）；
     *  · 两腕间距 ≤ torso * HANDS_TOGETHER_TORSO；
     *  · 两肘水平间距 ≥ 两腕间距 * ELBOW_OPEN_RATIO（肘向两侧张开）；
     *  · 两肘都不高于两腕（ey &gt;= wy-0.02）。
     * </pre>
     * @return 0  条件不全满足
     *         1  达标
     */
    private float ringScore(float[] f, int b, float torso, float noseY) {
        float wlx = f[b + 4*L_WRIST + 0], wly = f[b + 4*L_WRIST + 1];
        float wrx = f[b + 4*R_WRIST + 0], wry = f[b + 4*R_WRIST + 1];
        float wlv = f[b + 4*L_WRIST + 3], wrv = f[b + 4*R_WRIST + 3];
        // The checks run from cheapest to dearest, and the first failure returns 0, so the score
        // is only ever 0 or 1.
        if (Math.min(wlv, wrv) < 0.35f) return 0;

        float elv = f[b + 4*L_ELBOW + 3], erv = f[b + 4*R_ELBOW + 3];
        if (Math.min(elv, erv) < 0.35f) return 0;

        // 任一手腕不高于鼻子 → 不是头顶合环
        if (wly > noseY - 0.01f || wry > noseY - 0.01f) return 0;

        float wd = (float) Math.hypot(wlx - wrx, wly - wry);
        if (wd > HANDS_TOGETHER_TORSO * torso) return 0;

        // 双肘向外张开且位于腕下方，手臂在头顶围成圆环
        float elx = f[b + 4*L_ELBOW + 0], ely = f[b + 4*L_ELBOW + 1];
        float erx = f[b + 4*R_ELBOW + 0], ery = f[b + 4*R_ELBOW + 1];
        float ed = Math.abs(elx - erx);
        if (ed < wd * ELBOW_OPEN_RATIO) return 0;                       // 肘太收
        // Elbows may sit up to 0.02 above the wrists before the pose is rejected.
        if (ely < wly - 0.02f || ery < wry - 0.02f) return 0;            // 肘高过腕子
        return 1f;
    }

    /**
     * Also clears peak, so a rise that follows starts its maximum from the new baseline.
     */
    private void rebase(Slot s, float hipY, float noseY, float ankleY, float torso) {
        s.baseHip   = hipY;
        s.baseNose  = noseY;
        s.baseAnkle = ankleY;
        s.baseTorso = torso;
        s.peak      = 0;
    }

    /** 鼻子、双肩、双臀的可见度都要超过阈值。 */
    private boolean bodyVisible(float[] f, int b) {
        // Each pair takes the weaker side, so one occluded shoulder or hip is enough to skip the
        // person.
        float hipVis = Math.min(f[b + 4*L_HIP + 3], f[b + 4*R_HIP + 3]);
        float shVis  = Math.min(f[b + 4*L_SHOULDER + 3], f[b + 4*R_SHOULDER + 3]);
        float noseVis = f[b + 4*NOSE + 3];
        return hipVis > VIS_MIN && shVis > VIS_MIN && noseVis > VIS_MIN;
    }

    /** 找一个槽位；匹配不到就建一个新槽，槽位满（5 个）就丢最久没看到的。 */
    private Slot slotFor(float x, float y, long now) {
        // Picks the nearest fresh, unclaimed slot within SLOT_MATCH_X in x; ties keep the earlier
        // slot in the list.
        Slot best = null;
        float bestD = Float.MAX_VALUE;
        for (Slot s : slots) {
            // Stale slots cannot be matched but stay in the list until expire or eviction, and
            // they still count toward the five. A slot already taken by a person in this frame
            // cannot be matched again.
            if (now - s.lastSeen > SLOT_TTL_MS || s.lastSeen == now) continue;
            float d = Math.abs(s.x - x);
            if (d < bestD && d < SLOT_MATCH_X) { bestD = d; best = s; }
        }
        if (best == null) {
            // Eviction drops the smallest lastSeen, keeping the earliest in list order on a tie,
            // even if that slot is still fresh.
            if (slots.size() >= 5) {
                Slot oldest = slots.get(0);
                for (Slot s : slots) if (s.lastSeen < oldest.lastSeen) oldest = s;
                slots.remove(oldest);
            }
            // Ids cycle through 1 to 5, skipping those that slots in the list still hold.
            best = new Slot();
            // After eviction at most four slots remain, so one of the five ids is free and this
            // loop ends.
            do {
                if (nextId > 5) nextId = 1;
                best.id = nextId++;
            } while (idTaken(best.id));
            best.inited = false;
            slots.add(best);
        }
        best.x = x;
        best.y = y;
        best.lastSeen = now;
        return best;
    }

    private boolean idTaken(int id) {
        for (Slot s : slots) if (s.id == id) return true;
        return false;
    }

    private void expire(long now) {
        // Walks backwards so that remove(i) does not shift entries that are still to be checked.
        for (int i = slots.size() - 1; i >= 0; i--) {
            if (now - slots.get(i).lastSeen > SLOT_TTL_MS) slots.remove(i);
        }
    }

    /** 清掉所有槽位，槽位 id 从 1 开始重新编号。 */
    public synchronized void reset() {
        // Clears every baseline, join flag and cooldown with the slots, so a person seen after
        // this starts as new.
        slots.clear();
        nextId = 1;
    }

    /**
     * Includes stale slots that expire has not removed yet.
     */
    public synchronized int trackedCount() { return slots.size(); }
    public synchronized int joinedCount() {
        int n = 0; for (Slot s : slots) if (s.joined) n++; return n;
    }
}
