/*
 * Checks a remote JSON manifest for a newer build at startup, and if the user accepts, downloads
 * the package and opens the system installer. Work flows from onCreate to checkUpdate on a
 * background thread, then to promptUpdate on the UI thread, to startDownload, and finally to the
 * completion receiver, downloadSucceeded and installPendingApk. The fields enqueueId,
 * pendingApkName and downloadDoneReceiver carry state from startDownload to those later callbacks.
 * A declined version code is kept in SharedPreferences so that version is not offered again.
 */
package com.talsanor.zs;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Relative "url" values from the manifest are resolved against this same host in checkUpdate.
     */
    private static final String MANIFEST_URL = "https://www.update-host.example/downloads/zhangshang-app.json";
    private static final String PREFS = "zs_update";
    private static final String KEY_DISMISSED = "dismissed_version_code";

    /**
     * Stays -1 until a download is enqueued; the receiver compares each broadcast's id against it.
     */
    private long enqueueId = -1L;
    /**
     * Set in startDownload and read again in installPendingApk, so both look up the same file name
     * in the app's external files directory.
     */
    private String pendingApkName = null;
    /**
     * Registered in startDownload and unregistered in onDestroy.
     */
    private BroadcastReceiver downloadDoneReceiver;
    private NativeLocation nativeLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册原生定位桥（window.ZsNative），供 WebView 调用
        nativeLocation = new NativeLocation(this);
        bridge.getWebView().addJavascriptInterface(nativeLocation, "ZsNative");
        // Returns at once because the network work runs on its own thread, so startup does not
        // wait for it.
        checkUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (nativeLocation != null) {
            // Passes every request code through unfiltered, so NativeLocation must pick out its
            // own requests.
            nativeLocation.onRequestPermissionsResult(requestCode, grantResults);
        }
    }

    private int currentVersionCode() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // On API 28 and above the long version code is cast to int, which keeps its low 32
            // bits; older releases read the int field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception ignore) {
            // A result of 0 makes any positive remote versionCode count as newer.
            return 0;
        }
    }

    @Override
    public void onDestroy() {
        if (downloadDoneReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // swallowed so teardown still reaches super.onDestroy.
            try { unregisterReceiver(downloadDoneReceiver); } catch (Exception ignore) {}
            downloadDoneReceiver = null;
        }
        super.onDestroy();
    }

    /** 后台检查更新清单；不阻塞启动。任何失败均静默忽略，绝不影响主功能。 */
    private void checkUpdate() {
        Thread t = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setInstanceFollowRedirects(true);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                String body;
                try (InputStream is = conn.getInputStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // Reads in 8 KB chunks until read returns -1, then decodes the whole body as
                    // UTF-8.
                    byte[] chunk = new byte[8192]; int n;
                    while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
                    body = buf.toString("UTF-8");
                }
                // The manifest needs a top-level "android" object with versionCode, versionName,
                // notes and url.
                JSONObject android = new JSONObject(body).optJSONObject("android");
                if (android == null) return;
                final int currentCode = currentVersionCode();
                final int remoteCode = android.optInt("versionCode", 0);
                final String remoteName = android.optString("versionName", "");
                final String notes = android.optString("notes", "");
                String rel = android.optString("url", "");
                // For example, remote 12 against installed 12 stops here. A missing versionCode
                // defaults to 0, so it never counts as newer.
                if (remoteCode <= currentCode || rel.isEmpty()) return;

                SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                // 用户点过“以后再说”的版本不再提示
                if (sp.getInt(KEY_DISMISSED, -1) == remoteCode) return;

                // Examples: "dl/a.apk" and "/dl/a.apk" both become the host plus "/dl/a.apk";
                // absolute http or https URLs pass through unchanged.
                final String apkUrl = (rel.startsWith("http://") || rel.startsWith("https://"))
                        ? rel : "https://www.update-host.example" + (rel.startsWith("/") ? rel : "/" + rel);
                // Dialogs must be built on the UI thread. The preferences are passed along so the
                // negative button can record the dismissal.
                runOnUiThread(() -> promptUpdate(remoteCode, remoteName, notes, apkUrl, sp));
            } catch (Exception ignore) {
                // 网络异常 / 清单尚未部署：静默忽略
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "zs-update-check");
        t.start();
    }

    private void promptUpdate(final int remoteCode, final String remoteName, final String notes,
                              final String apkUrl, final SharedPreferences sp) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle("发现新版本 v" + remoteName)
                    .setMessage(notes == null || notes.isEmpty() ? "建议立即更新以获得最新功能与修复。" : notes)
                    .setPositiveButton("立即更新", (d, w) -> startDownload(apkUrl, remoteName))
                    .setNegativeButton("以后再说", (d, w) ->
                            sp.edit().putInt(KEY_DISMISSED, remoteCode).apply());
            // Back or an outside tap cannot close it, so the user must pick one of the two
            // buttons.
            b.setCancelable(false);
            b.show();
        } catch (Exception ignore) {}
    }

    private void startDownload(String apkUrl, String versionName) {
        try {
            pendingApkName = "zhangshang-" + versionName + ".apk";
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl));
            req.setTitle("氢缘・赚多多 v" + versionName);
            req.setDescription("正在下载更新…");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedOverMetered(true);
            // 写入应用专属外部目录
            req.setDestinationInExternalFilesDir(this, null, pendingApkName);
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            enqueueId = dm.enqueue(req);
            Toast.makeText(this, "开始下载更新，完成后将提示安装", Toast.LENGTH_SHORT).show();

            downloadDoneReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    // DownloadManager broadcasts completion for any download, so other ids are
                    // ignored.
                    if (id != enqueueId) return;
                    if (downloadSucceeded(id)) installPendingApk();
                }
            };
            IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // API 33 and above take an explicit not-exported flag; older versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(downloadDoneReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(downloadDoneReceiver, f);
            }
        } catch (Exception e) {
            Toast.makeText(this, "下载失败，请稍后重试或前往官网下载", Toast.LENGTH_LONG).show();
        }
    }

    private boolean downloadSucceeded(long id) {
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Try-with-resources closes the cursor; a null cursor or no matching row falls through to
        // false.
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // getColumnIndex returns -1 for a missing column, which is treated as failure.
                return col >= 0 && c.getInt(col) == DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception ignore) {}
        return false;
    }

    private void installPendingApk() {
        try {
            File apk = new File(getExternalFilesDir(null), pendingApkName);
            // A missing or zero-length file means the download never produced a usable package.
            if (!apk.exists() || apk.length() == 0) {
                Toast.makeText(this, "安装包下载不完整", Toast.LENGTH_SHORT).show();
                return;
            }
            // The authority must match a FileProvider configured for this package; otherwise
            // getUriForFile throws and the catch shows the toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read-grant flag lets the installer open the content URI, which it cannot access
            // otherwise.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法唤起安装器，请在系统设置允许安装未知应用", Toast.LENGTH_LONG).show();
        }
    }
}
