/*
 * Robolectric tests that drive MainActivity the way a TV remote does, then check which views are
 * visible, which one has focus and what the labels say. Each test gets its activity from
 * Stage.launch, with or without a front camera and with or without camera permission. It then
 * clicks a button or sends key events. The covered paths are the first menu, starting, pausing and
 * resuming a game, asking for camera permission, calibrating during play and exiting.
 * assertPlaying holds the view state that every started game must reach.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsTheMenuWithStartFocused() {
        // No camera and no permission: the menu alone must still come up with the start button
        // focused.
        MainActivity a = Stage.launch(false, false);
        Button start = a.findViewById(R.id.btn_start);
        assertEquals("开始体验", start.getText().toString());
        assertTrue(start.isFocused());
        assertTrue(Stage.text(a, R.id.menu_title).length() > 0);
        assertTrue(Stage.text(a, R.id.menu_hint).length() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        // The in-game bars and the capture guide stay hidden until a game starts.
        for (int id : new int[] {R.id.top_bar, R.id.bottom_bar, R.id.capture_guide}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        // Prints the menu texts so they can be read in the test output.
        System.out.println("Menu: " + Stage.text(a, R.id.menu_title) + " | " + Stage.text(a, R.id.menu_hint)
                + " | [" + start.getText() + "] [" + Stage.text(a, R.id.btn_exit) + "]");
    }

    @Test
    public void startPauseAndContinueWithButtonDpadCentreAndEnter() throws InterruptedException {
        // Both a front camera and permission are needed so that startGame finds an opened camera.
        MainActivity a = Stage.launch(true, true);
        Stage.startGame(a);   // the start button
        assertPlaying(a);
        // Focus moves to pause on start, so the next centre press pauses the game.
        assertTrue(a.findViewById(R.id.btn_pause).isFocused());

        KeyEvent centre = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        a.dispatchKeyEvent(centre);
        // A repeat copy 500 ms later with repeat count 1 stands for a held key; the state checked
        // next is paused, so the held press must not toggle the game back to playing.
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(centre, centre.getEventTime() + 500, 1));   // held
        Stage.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.top_bar).getVisibility());
        assertEquals("继续", Stage.text(a, R.id.btn_start));
        assertEquals("已暂停", Stage.text(a, R.id.center_status));
        assertTrue(a.findViewById(R.id.btn_start).isFocused());

        // Enter on the focused start button resumes the game, just as the centre key does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Stage.idle();
        assertPlaying(a);
    }

    @Test
    public void startWithoutCameraPermissionAsksAndARefusalNamesTheSetting() {
        // Without the permission, a click on start only requests CAMERA and the menu stays up.
        MainActivity a = Stage.launch(false, false);
        a.findViewById(R.id.btn_start).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.CAMERA, req.requestedPermissions[0]);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());

        // The refusal is delivered straight through the result callback; the status must then name
        // the TV's app-permission settings path.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(Stage.text(a, R.id.center_status).contains("设置 > 高级设置 > 应用 > 应用权限"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
    }

    @Test
    public void calibrateByRemoteWhilePlayingResetsAndSaysSo() {
        // Permission is granted but no camera info is added, and the game must still reach play
        // with the top bar shown.
        MainActivity a = Stage.launch(false, true);
        a.findViewById(R.id.btn_start).performClick();
        Stage.idle();
        confirmOn(a, R.id.btn_calibrate);
        assertTrue(Stage.text(a, R.id.status).startsWith("已校准"));
        // Reads the private detector field by reflection; calibration must leave jump counting on.
        assertTrue(((JumpDetector) Stage.field(a, "detector")).isJumpEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_bar).getVisibility());
    }

    @Test
    public void exitByRemoteFinishes() {
        MainActivity a = Stage.launch(false, false);
        confirmOn(a, R.id.btn_exit);
        assertTrue(a.isFinishing());
    }

    /** Moves the focus to the button, as the remote's arrows do, and presses the confirm key. */
    private static void confirmOn(MainActivity a, int id) {
        View button = a.findViewById(id);
        // Fails here if the button cannot take focus, since the confirm key acts on the focused
        // view.
        assertTrue(button.requestFocus());
        shadowOf(a).setCurrentFocus(button);   // the host's getCurrentFocus() answers only this
        // Both down and up are sent, so the button gets a complete press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Stage.idle();
    }

    private static void assertPlaying(MainActivity a) {
        assertEquals(View.GONE, a.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.capture_guide).getVisibility());
        // "0/5" means that no player has joined out of five places.
        assertTrue(Stage.text(a, R.id.stats).startsWith("人数 0/5"));
    }
}
