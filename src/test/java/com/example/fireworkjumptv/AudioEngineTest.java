/*
 * A Robolectric test that drives MainActivity through its lifecycle. It checks that the background
 * music starts with the game, loops, stops when the activity pauses and restarts on resume, stops
 * on the pause button, and ends in the END state after destroy. It also checks that pausing clears
 * the camera engine's thread and resuming recreates it. Private fields are read through
 * Stage.field.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    @Test
    public void musicLoopsWhilePlayingStopsInTheBackgroundPausesOnPauseAndIsFreedOnExit() {
        // Gives the shadow player media info for the bgm resource URI: 2000 ms long, with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://com.example.fireworkjumptv/" + R.raw.bgm),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps each created shadow, because after destroy AudioEngine.release nulls its music
        // field, and this list is the only handle left for checking END.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<MainActivity> c = Stage.start(false, true);
        MainActivity a = c.get();
        assertNotNull(Stage.field(Stage.field(a, "audio"), "music"));
        MediaPlayer music = Stage.field(Stage.field(a, "audio"), "music");
        assertFalse(music.isPlaying());

        a.findViewById(R.id.btn_start).performClick();
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        c.pause();   // home: the app goes to the background
        assertFalse(music.isPlaying());
        assertNull(Stage.field(Stage.field(a, "camera"), "thread"));
        c.resume();
        assertTrue(music.isPlaying());
        assertNotNull(Stage.field(Stage.field(a, "camera"), "thread"));
        a.findViewById(R.id.btn_pause).performClick();
        assertFalse(music.isPlaying());

        c.pause().stop().destroy();
        assertTrue(players.get(0).getState() == ShadowMediaPlayer.State.END);
    }
}
