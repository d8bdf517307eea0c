package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void pauseFrames() {
        // The fireworks loop posts a frame after every frame: frames run only as a test moves the clock.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void launchShowsMenu() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(100));
        Button start = a.findViewById(R.id.btn_start);
        assertEquals("开始体验", start.getText().toString());
        assertTrue(start.isFocused());
        assertEquals(View.GONE, a.findViewById(R.id.top_bar).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.menu_title)).getText().length() > 0);
    }
}
