/*
 * Unit tests of PoseJumpJudge.update on flat arrays. A person is 33 landmarks of four floats each:
 * x, y, z left at 0, and visibility, so 132 floats per person. The clock is simulated and moves 50
 * ms per frame. The tests cover ring progress and the face window, the cooldown after a broken
 * ring, keeping people in separate slots and reusing a freed id, and the minimum rise a jump
 * needs.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoseJumpJudgeTest {
    private final PoseJumpJudge judge = new PoseJumpJudge();
    /**
     * Starts at 10 s and is raised by 50 before each update.
     */
    private long now = 10_000;

    /** One person at {@code nx}: nose 0.30, shoulders 0.40, hips 0.60 (torso 0.2), ankles 0.88. */
    private PoseJumpJudge.Result frame(float nx, float rise, boolean ring) {
        return judge.update(person(nx, rise, ring), 1, now += 50);
    }

    /** Standing people at each of {@code nxs}, in that order. */
    private PoseJumpJudge.Result frame(boolean ring, float... nxs) {
        float[] f = new float[132 * nxs.length];
        // People are placed one after another, each in its own 132-float block.
        for (int p = 0; p < nxs.length; p++) System.arraycopy(person(nxs[p], 0f, ring), 0, f, p * 132, 132);
        return judge.update(f, nxs.length, now += 50);
    }

    private static float[] person(float nx, float rise, boolean ring) {
        float[] f = new float[132];
        for (int i = 0; i < 33; i++) set(f, i, nx, 0.5f);
        set(f, PoseJumpJudge.NOSE, nx, 0.30f);
        set(f, PoseJumpJudge.L_SHOULDER, nx - 0.05f, 0.40f);
        set(f, PoseJumpJudge.R_SHOULDER, nx + 0.05f, 0.40f);
        set(f, PoseJumpJudge.L_ELBOW, nx - 0.08f, ring ? 0.22f : 0.50f);
        set(f, PoseJumpJudge.R_ELBOW, nx + 0.08f, ring ? 0.22f : 0.50f);
        set(f, PoseJumpJudge.L_WRIST, nx - (ring ? 0.01f : 0.08f), ring ? 0.18f : 0.58f);
        set(f, PoseJumpJudge.R_WRIST, nx + (ring ? 0.01f : 0.08f), ring ? 0.18f : 0.58f);
        set(f, PoseJumpJudge.L_HIP, nx - 0.04f, 0.60f);
        set(f, PoseJumpJudge.R_HIP, nx + 0.04f, 0.60f);
        set(f, PoseJumpJudge.L_ANKLE, nx - 0.03f, 0.88f);
        set(f, PoseJumpJudge.R_ANKLE, nx + 0.03f, 0.88f);
        // Rise is taken off every y; with the torso at 0.2 (shoulders 0.40, hips 0.60), a rise of
        // 0.035 is 0.175 torso.
        for (int i = 0; i < 33; i++) f[i * 4 + 1] -= rise;
        return f;
    }

    private static void set(float[] f, int i, float x, float y) {
        f[i * 4] = x;
        f[i * 4 + 1] = y;
        // Index 3 holds the visibility; z at index 2 stays 0.
        f[i * 4 + 3] = 0.9f;
    }

    @Test
    public void theRingCountsOnlyWithTheFaceInTheWindowAndABreakStartsACooldown() {
        // At x 0.1 the face lies outside the window, so one second of the ring never starts
        // progress.
        for (int i = 0; i < 20; i++) assertEquals(0f, frame(0.1f, 0f, true).ringProgress, 0f);

        PoseJumpJudge.Result r = null;
        for (int i = 0; i < 8; i++) r = frame(0.5f, 0f, true);
        // Eight frames on the 50 ms clock give half progress.
        assertEquals(0.5f, r.ringProgress, 0.01f);
        // A single frame with the arms down breaks the ring; the next second of the ring shows no
        // progress, which is the cooldown.
        frame(0.5f, 0f, false);
        for (int i = 0; i < 20; i++) assertEquals(0f, frame(0.5f, 0f, true).ringProgress, 0f);
        int joins = 0;
        // Once the cooldown is over, exactly one join comes within the next twenty frames.
        for (int i = 0; i < 20; i++) joins += frame(0.5f, 0f, true).joins.size();
        assertEquals(1, joins);
        assertEquals(1, judge.joinedCount());
    }

    @Test
    public void peopleCloseTogetherKeepTheirOwnSlotsAndANewSlotTakesAFreeId() {
        // Five people 0.13 apart must each keep a separate track.
        for (int i = 0; i < 3; i++) frame(false, 0.25f, 0.38f, 0.51f, 0.64f, 0.77f);
        assertEquals(5, judge.trackedCount());
        // Without 0.51 for 80 frames (4 s), its track expires.
        for (int i = 0; i < 80; i++) frame(false, 0.25f, 0.38f, 0.64f, 0.77f);   // 0.51 expires
        assertEquals(4, judge.trackedCount());

        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (int i = 0; i < 20; i++) {
            // Person 0.51 comes back last in the list; five distinct slot ids over twenty ring
            // frames show that everyone joined and that the new track took the freed id.
            for (PoseJumpJudge.Join j : frame(true, 0.25f, 0.38f, 0.64f, 0.77f, 0.51f).joins) ids.add(j.slot);
        }
        assertEquals(5, ids.size());
        assertEquals(5, judge.joinedCount());
    }

    @Test
    public void aRiseUnderTheMinimumIsNoJump() {
        int jumps = 0;
        for (int i = 0; i < 5; i++) jumps += frame(0.5f, 0f, false).jumps.size();
        // 0.175 torso is below the minimum, so no jump is counted.
        for (int i = 0; i < 5; i++) jumps += frame(0.5f, 0.035f, false).jumps.size();   // 0.175 torso
        for (int i = 0; i < 10; i++) jumps += frame(0.5f, 0f, false).jumps.size();
        assertEquals(0, jumps);
        // 0.3 torso is above it.
        for (int i = 0; i < 5; i++) jumps += frame(0.5f, 0.06f, false).jumps.size();    // 0.3 torso
        PoseJumpJudge.Result r = frame(0.5f, 0f, false);
        // The jump is reported on the landing frame, r, and it is the only one.
        assertEquals(1, jumps + r.jumps.size());
        // The strength of a valid jump lies above 1 and at most 3.
        assertTrue(r.jumps.get(0).strength > 1f && r.jumps.get(0).strength <= 3f);
    }
}
