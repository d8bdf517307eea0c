/*
 * Plain JUnit tests of JumpDetector on synthetic 160×90 frames, each a dark background with 8×30
 * bright blocks standing in for people, fed 33 ms apart. One test checks that a small lift is not
 * counted while a larger one is counted, with enough strength and a confirmed player. The other
 * checks that only five of six tracked people can be confirmed.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JumpDetectorTest {
    /**
     * Jumps are recorded and stats ignored.
     */
    private final List<JumpDetector.JumpEvent> jumps = new ArrayList<>();
    private final JumpDetector detector = new JumpDetector(new JumpDetector.Listener() {
        @Override public void onJump(JumpDetector.JumpEvent e, JumpDetector.Stats s) { jumps.add(e); }
        @Override public void onStats(JumpDetector.Stats s) {}
    });
    /**
     * The clock starts here and each frame adds 33 ms, about 30 fps.
     */
    private long now = 10_000;

    /** One 160×90 frame with an 8×30 person whose left edge is at each column, lifted by {@code lift}. */
    private void frame(int lift, int... columns) {
        byte[] g = new byte[160 * 90];
        java.util.Arrays.fill(g, (byte) 16);
        for (int left : columns) {
            // The block covers rows 50–79 shifted up by lift, so lift 8 covers rows 42–71.
            for (int y = 50 - lift; y < 80 - lift; y++) {
                for (int x = left; x < left + 8; x++) g[y * 160 + x] = (byte) 220;
            }
        }
        detector.process(g, now += 33);
    }

    @Test
    public void aHopUnderTheLiftThresholdIsNotAJumpButAFullOneIs() {
        frame(0);
        for (int i = 0; i < 8; i++) frame(0, 70);
        // This hop peaks at 2 rows, about 7% of the 30-row body.
        for (int lift : new int[] {1, 2, 2, 2, 2, 1, 0, 0, 0, 0, 0, 0}) frame(lift, 70);
        assertTrue(jumps.isEmpty());
        for (int lift : new int[] {3, 6, 8, 8, 8, 8, 4, 0}) frame(lift, 70);
        assertEquals(1, jumps.size());
        assertTrue(jumps.get(0).strength >= 3.6f);   // 12% of the 30-row body
        assertTrue(detector.isConfirmed(jumps.get(0).playerId));
    }

    @Test
    public void atMostFivePlayersAreConfirmed() {
        // The six blocks are 26 columns apart, which leaves 18 dark columns between neighbours.
        int[] columns = {5, 31, 57, 83, 109, 135};
        frame(0);
        for (int i = 0; i < 4; i++) frame(0, columns);
        assertEquals(6, detector.trackCount());
        // Asks to confirm ids 1 through 6; only five may succeed, and id 6 must be the one left
        // out.
        for (int id = 1; id <= 6; id++) detector.confirmPlayer(id);
        int confirmed = 0;
        for (int id = 1; id <= 6; id++) if (detector.isConfirmed(id)) confirmed++;
        assertEquals(5, confirmed);
        assertFalse(detector.isConfirmed(6));
    }
}
