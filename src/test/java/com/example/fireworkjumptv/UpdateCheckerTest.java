/*
 * Robolectric tests of the update check that runs when MainActivity launches. A separate Java
 * process, started from stubs/update-server/UpdateServer.java, serves update.json and a package of
 * zero bytes on port 8765, sleeping a set number of milliseconds per 16 KB. The tests collect each
 * status line the UI shows and wait for the update dialog to open and close. One checks that a
 * newer version downloads with progress and is handed to the package installer. One checks that no
 * server, or a version that is not newer, shows nothing. One checks that cancelling leaves neither
 * a file nor an installer session.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * The server process for this test; it is stopped after each test.
     */
    private Process server;

    @After
    public void stopServer() throws InterruptedException {
        if (server != null) server.destroy();
        // Waits for the process to end, so the port is free before the next test starts another
        // server.
        if (server != null) server.waitFor();
    }

    @Test
    public void aNewerVersionIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        // 300 KB at 80 ms per 16 KB is about 19 chunks, or roughly 1.5 s of download.
        serve(2, 300 * 1024, 80);
        MainActivity a = Stage.launch(false, false);
        Set<String> statuses = new LinkedHashSet<>();
        // The set keeps the order of first appearance, so the message is readable if a check
        // fails.
        Dialog dialog = awaitDialogClosed(a, statuses, false);

        assertEquals("发现新版本 2.0", text(dialog, R.id.upd_title));
        assertEquals("更大的烟花", text(dialog, R.id.upd_sub));
        assertEquals("100%", text(dialog, R.id.upd_percent));
        // 300 × 1024 bytes shows as 300.0 KB, so a KB here is 1024 bytes.
        assertEquals("300.0 KB / 300.0 KB", text(dialog, R.id.upd_detail));
        assertEquals(300 * 1024, new File(a.getCacheDir(), "update.apk").length());
        // Exactly one installer session was opened for the downloaded package.
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertTrue(statuses.toString(), statuses.contains("发现新版本 2.0，正在下载…"));
        assertTrue(statuses.toString(), statuses.contains("新版本下载完成，正在安装…"));
    }

    @Test
    public void upToDateOrNoServerShowsNothing() throws Exception {
        MainActivity a = Stage.launch(false, false);
        // With no server yet, the check must fail quietly: no dialog opens.
        Thread.sleep(500);
        Stage.idle();
        assertNull(ShadowDialog.getLatestDialog());

        // versionCode 1 is not taken as newer, and neither a dialog nor a centre status appears.
        serve(1, 1024, 0);
        a = Stage.launch(false, false);
        Thread.sleep(1000);
        Stage.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", Stage.text(a, R.id.center_status));
    }

    @Test
    public void cancelMidwayStopsTheDownloadAndLeavesNoFile() throws Exception {
        // 600 KB at 40 ms per 16 KB is about 1.5 s, which is long enough to cancel partway
        // through.
        serve(2, 600 * 1024, 40);
        MainActivity a = Stage.launch(false, false);
        Set<String> statuses = new LinkedHashSet<>();
        awaitDialogClosed(a, statuses, true);
        assertFalse(new File(a.getCacheDir(), "update.apk").exists());
        assertTrue(statuses.toString(), statuses.contains("已取消更新"));
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    /** Runs the UI until the update dialog has opened and closed; cancels once progress shows. */
    private static Dialog awaitDialogClosed(MainActivity a, Set<String> statuses, boolean cancel)
            throws InterruptedException {
        Dialog dialog = null;
        // Up to 1000 rounds of 10 ms plus a UI frame; the loop stops once a dialog has been seen
        // and is no longer showing.
        for (int i = 0; i < 1000 && (dialog == null || dialog.isShowing()); i++) {
            Thread.sleep(10);
            Stage.idle();
            statuses.add(Stage.text(a, R.id.status));
            dialog = ShadowDialog.getLatestDialog();
            // Cancel is pressed as soon as a percentage appears, and again on each later round
            // while the dialog is still showing.
            if (cancel && dialog != null && !text(dialog, R.id.upd_percent).isEmpty()) {
                dialog.findViewById(R.id.upd_cancel).performClick();
            }
        }
        // Gives the download thread time to finish and post its last status.
        Thread.sleep(200);
        Stage.idle();
        statuses.add(Stage.text(a, R.id.status));
        // If no dialog ever appeared, dialog is null here and the test fails with an exception.
        assertFalse(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Starts the update-server stand-in on the port the manifest names, serving versionCode and a package. */
    private void serve(int versionCode, int packageBytes, int msPer16k) throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        // The manifest names version name "<code>.0", a relative package url and the notes text
        // that the dialog shows as its subtitle.
        Files.write(new File(dir, "update.json").toPath(), ("{\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionCode + ".0\",\"url\":\"app.apk\",\"notes\":\"更大的烟花\"}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.apk").toPath(), new byte[packageBytes]);
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the server as a single-file source program with the running JVM's java, from a path
        // relative to the working directory; its output is discarded.
        server = new ProcessBuilder(java, "stubs/update-server/UpdateServer.java", dir.getPath(), "8765",
                String.valueOf(msPer16k)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times, 100 ms apart (about 10 s), until the port accepts a connection.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("update server did not start");
    }
}
