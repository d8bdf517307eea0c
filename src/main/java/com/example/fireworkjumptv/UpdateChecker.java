/*
 * Checks for updates on a background thread: it reads a manifest URL from the application's
 * meta-data, fetches and parses the JSON manifest, and compares its versionCode with the installed
 * one. When the manifest version is newer, it posts a progress dialog to the UI thread and
 * downloads the file named by the manifest's url, resolved against the manifest URL, into the
 * cache directory. It then streams that file into a PackageInstaller session, whose result comes
 * back as a broadcast that can open the system confirmation screen. The cancel button sets the
 * cancelled flag, which the copy loop reads, and every dialog or status change is posted to the
 * main looper. Any failure before the version comparison is only logged.
 */
package com.example.fireworkjumptv;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 静默检查更新：从清单 meta-data "update_url" 指向的地址取更新清单
 * （versionCode / versionName / url / notes），有新版本时弹窗下载到缓存目录，
 * 下载完成交给系统安装器。最新、连不上或清单读不了时什么都不显示。
 */
public class UpdateChecker {
    public interface StatusSink {
        void onStatus(String s);
    }

    private static final String TAG = "JumpPose";
    /**
     * The install-result broadcast uses this action; the PendingIntent is limited to this package.
     */
    private static final String ACTION_INSTALL = "com.example.fireworkjumptv.INSTALL_STATUS";

    private final Activity activity;
    /**
     * check and copy run on the background thread, so every UI change is posted through this
     * handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private StatusSink sink;
    /**
     * Set by the cancel button on the UI thread and read by the download thread, hence volatile.
     */
    private volatile boolean cancelled;
    private Dialog dialog;
    private ProgressBar bar;
    private TextView percent, detail;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void setStatusSink(StatusSink sink) {
        this.sink = sink;
    }

    public void checkSilently() {
        // Each call starts a fresh thread.
        new Thread(this::check, "update-check").start();
    }

    private void check() {
        JSONObject m;
        URL manifestUrl;
        long installed;
        try {
            PackageManager pm = activity.getPackageManager();
            String pkg = activity.getPackageName();
            // A missing meta-data bundle, a missing key or a malformed URL throws into the catch
            // below, so the check ends silently.
            manifestUrl = new URL(pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA)
                    .metaData.getString("update_url"));
            installed = pm.getPackageInfo(pkg, 0).versionCode;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            HttpURLConnection c = (HttpURLConnection) manifestUrl.openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                // A total of −1 turns off progress reporting while the manifest is read.
                copy(in, body, -1, null);
            }
            m = new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            Log.i(TAG, "update check skipped: " + e);
            return;
        }
        // optInt yields 0 when versionCode is missing or not a number, so such a manifest is never
        // newer than a positive installed code.
        int code = m.optInt("versionCode");
        if (code <= installed) {
            Log.i(TAG, "up to date (" + installed + ")");
            return;
        }
        String name = m.optString("versionName");
        String notes = m.optString("notes");
        // Showing the dialog is only posted; the download starts at once, without waiting for it.
        ui.post(() -> showDialog(name, notes));
        status("发现新版本 " + name + "，正在下载…");
        // The file name is fixed, so each download overwrites the previous one.
        File file = new File(activity.getCacheDir(), "update.apk");
        try {
            // The url is resolved against the manifest URL, so a relative path such as "app.apk"
            // works and an absolute URL is used as given; a missing url throws JSONException and
            // counts as a failed download.
            HttpURLConnection c = (HttpURLConnection) new URL(manifestUrl, m.getString("url"))
                    .openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            // The length is −1 when the server sends none; copy then reports no progress.
            long total = c.getContentLengthLong();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out, total, this::progress);
            }
            // copy returns early on cancel and leaves a partial file, which is deleted here.
            if (cancelled) {
                file.delete();
                status("已取消更新");
                return;
            }
            install(file);
            // The installer only reports its outcome later through the broadcast, so this message
            // is sent right after the commit.
            status("新版本下载完成，正在安装…");
        } catch (Exception e) {
            Log.w(TAG, "update download failed", e);
            file.delete();
            status("更新下载失败：" + e.getClass().getSimpleName());
        } finally {
            // Runs on every path after the version comparison, whether success, cancel or failure,
            // so the dialog never stays open.
            ui.post(this::closeDialog);
        }
    }

    private void showDialog(String name, String notes) {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_update);
        // The dialog ignores back and outside taps, so cancel is the only way out during a
        // download.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.upd_title)).setText("发现新版本 " + name);
        ((TextView) dialog.findViewById(R.id.upd_sub)).setText(notes);
        bar = dialog.findViewById(R.id.upd_bar);
        percent = dialog.findViewById(R.id.upd_percent);
        detail = dialog.findViewById(R.id.upd_detail);
        // The button only sets the flag; the download thread notices it before its next read, and
        // the finally block closes the dialog.
        dialog.findViewById(R.id.upd_cancel).setOnClickListener(v -> cancelled = true);
        dialog.show();
    }

    private void closeDialog() {
        if (dialog != null) dialog.dismiss();
    }

    private interface Progress {
        void on(long done, long total);
    }

    /** 复制流；取消时提前结束。进度按百分比变化才抛到 UI 线程。 */
    private void copy(InputStream in, OutputStream out, long total, Progress progress)
            throws java.io.IOException {
        byte[] buf = new byte[16 * 1024];
        long done = 0;
        int lastPct = -1;
        // cancelled is checked before every read, and a read of 0 or −1 ends the loop.
        for (int n; !cancelled && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            done += n;
            // Progress is posted only when the whole percentage changes: a 10 MB download takes
            // 640 reads of 16 KB but about 100 posts.
            int pct = total > 0 ? (int) (done * 100 / total) : 0;
            if (progress != null && total > 0 && pct != lastPct) {
                lastPct = pct;
                progress.on(done, total);
            }
        }
    }

    private void progress(long done, long total) {
        ui.post(() -> {
            // Skipped while no dialog exists.
            if (dialog == null) return;
            int pct = (int) (done * 100 / total);
            bar.setProgress(pct);
            percent.setText(pct + "%");
            // For example, 512000 of 1024000 bytes shows "500.0 KB / 1000.0 KB".
            detail.setText(String.format("%.1f KB / %.1f KB", done / 1024f, total / 1024f));
        });
    }

    /** 通过 PackageInstaller 会话交给系统安装器；需要用户确认时打开系统确认界面。 */
    private void install(File file) throws java.io.IOException {
        PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(file.length());
        int id = pi.createSession(params);
        try (PackageInstaller.Session session = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("update.apk", 0, file.length())) {
                copy(in, out, -1, null);
                // fsync flushes the written bytes to the session before the stream closes and
                // commit runs.
                session.fsync(out);
            }
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // When the user must confirm, the installer's result broadcast carries the
                    // confirmation screen as EXTRA_INTENT.
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null && intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0)
                            == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_INSTALL);
            // RECEIVER_NOT_EXPORTED exists from Android 13 on; older releases use the two-argument
            // call.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.getApplicationContext().registerReceiver(receiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.getApplicationContext().registerReceiver(receiver, filter);
            }
            Intent status = new Intent(ACTION_INSTALL).setPackage(activity.getPackageName());
            // The session id serves as the request code, so each session gets its own
            // PendingIntent; it is mutable so the installer can add its status extras.
            session.commit(PendingIntent.getBroadcast(activity, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                    .getIntentSender());
        }
    }

    private void status(String s) {
        ui.post(() -> {
            // The sink is read on the UI thread; while it is null, the message is dropped.
            if (sink != null) sink.onStatus(s);
        });
    }
}
