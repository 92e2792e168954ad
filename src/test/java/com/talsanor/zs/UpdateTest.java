package com.talsanor.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The update job. The update host can't be had here: a server on this machine answers with each
 * test's manifest, and the JVM sends https requests for www.update-host.example to it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The host the https handler accepts, and the system property that carries the current test's
     * server port.
     */
    private static final String HOST = "www.update-host.example";
    private static final String PORT = "zs.updateHost.port";

    static {
        try {
            // Only https is rerouted; returning null for other protocols leaves the JVM's own
            // handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Any other https host fails with an IOException, so no request leaves the
                    // machine.
                    if (!HOST.equals(u.getHost())) throw new IOException("no network here: " + u);
                    // The port is read when each connection opens, so a handler set in an earlier
                    // class load still reaches this test's server; getFile keeps the path and
                    // query.
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySetByAnEarlierSandbox) {
            // it reads the port from the system property, so it serves this one as well
        }
    }

    private HttpServer server;
    /**
     * Defaults to 200 for each test; a test sets it to, for example, 500 to check that a failing
     * response offers nothing.
     */
    private int status = 200;
    /**
     * Must be set by offer or directly before start(), since the handler writes it as the response
     * body.
     */
    private String manifest;

    @Before
    public void startHost() throws IOException {
        // Port 0 takes any free port, which is published below once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the manifest path is served; the server answers every other path with 404.
        server.createContext("/downloads/zhangshang-app.json", exchange -> {
            byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopHost() {
        server.stop(0);
    }

    private void offer(int versionCode, String notes, String url) {
        // Values are joined in unescaped, so notes and url must not contain quotes or backslashes;
        // offer(2, "", "x") gives
        // {"android":{"versionCode":2,"versionName":"2.0","notes":"","url":"x"}}.
        manifest = "{\"android\":{\"versionCode\":" + versionCode + ",\"versionName\":\"2.0\",\"notes\":\""
                + notes + "\",\"url\":\"" + url + "\"}}";
    }

    /** Launches the app and waits for its update check to end. */
    private ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = StartTest.launch();
        // A check thread that has already ended is no longer listed and is skipped; a running one
        // is joined for up to 10 seconds.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("zs-update-check")) t.join(10_000);
        }
        // The check's result is posted to the main looper, so idling it is what shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void click(int button) {
        // Clicks on the most recently shown dialog, then idles so the work the click posts has run
        // before the test checks it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts with version 2 offered at url and taps "立即更新". */
    private ActivityController<MainActivity> download(String url) throws InterruptedException {
        offer(2, "", url);
        ActivityController<MainActivity> controller = start();
        click(DialogInterface.BUTTON_POSITIVE);
        return controller;
    }

    private static long enqueued(MainActivity activity) {
        // The id MainActivity stored when it enqueued the download.
        return ReflectionHelpers.getField(activity, "enqueueId");
    }

    private static ShadowDownloadManager.ShadowRequest request(Context context, long id) {
        // The outer shadow is the DownloadManager's; the inner one exposes the request's uri,
        // destination and settable status.
        return shadowOf(shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
    }

    private static void downloadComplete(MainActivity activity, long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the broadcast to the activity's receiver before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsOfferedAtStart() throws Exception {
        offer(2, "修复定位", "https://www.update-host.example/zs-2.0.apk");
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is built from versionName and the message is the manifest's notes.
        assertEquals("发现新版本 v2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复定位", shadowOf(dialog).getMessage().toString());

        offer(2, "", "https://www.update-host.example/zs-2.0.apk");
        start();
        // Empty notes fall back to the default message.
        assertEquals("建议立即更新以获得最新功能与修复。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void nothingIsOfferedWithoutANewerUsableVersion() throws Exception {
        // Four starts that must offer nothing: version code 1, an empty url, a 500 status and a
        // body that is not JSON.
        offer(1, "", "https://www.update-host.example/zs-1.0.apk");
        start();
        offer(2, "", "");
        start();
        status = 500;
        offer(2, "", "https://www.update-host.example/zs-2.0.apk");
        start();
        status = 200;
        manifest = "<html>";
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void laterRemembersTheDismissedVersion() throws Exception {
        offer(2, "", "https://www.update-host.example/zs-2.0.apk");
        MainActivity activity = start().get();
        click(DialogInterface.BUTTON_NEGATIVE);
        // "Later" stores the offered code, 2, under dismissed_version_code in the zs_update prefs.
        assertEquals(2, activity.getSharedPreferences("zs_update", Context.MODE_PRIVATE)
                .getInt("dismissed_version_code", -1));

        start();
        // The relaunch offers the same code, 2, and shows no second dialog, so only the first one
        // is counted.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updateDownloadsIntoTheAppsExternalFiles() throws Exception {
        // An absolute url is kept as given, and the file goes to the app's external files dir as
        // zhangshang-<versionName>.apk.
        MainActivity activity = download("https://downloads.update-host.example/zs-2.0.apk").get();
        ShadowDownloadManager.ShadowRequest request = request(activity, enqueued(activity));
        assertEquals(Uri.parse("https://downloads.update-host.example/zs-2.0.apk"), request.getUri());
        assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(null), "zhangshang-2.0.apk")),
                request.getDestination());
        assertEquals("开始下载更新，完成后将提示安装", ShadowToast.getTextOfLatestToast());

        activity = download("files/zs-2.0.apk").get();
        assertEquals(Uri.parse("https://www.update-host.example/files/zs-2.0.apk"),
                request(activity, enqueued(activity)).getUri());
    }

    @Test
    public void onlyAWholeSuccessfulDownloadOpensTheInstaller() throws Exception {
        // A url with a leading slash resolves against the same host root.
        MainActivity activity = download("/files/zs-2.0.apk").get();
        long id = enqueued(activity);
        ShadowDownloadManager.ShadowRequest request = request(activity, id);
        File apk = new File(activity.getExternalFilesDir(null), "zhangshang-2.0.apk");
        // The bytes begin with the ZIP local-header signature that APK files carry.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});

        long other = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse("https://www.update-host.example/other.apk")));
        request(activity, other).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful completion for another download's id is ignored.
        downloadComplete(activity, other);
        request.setStatus(DownloadManager.STATUS_FAILED);
        // The app's own id with a failed status opens nothing either.
        downloadComplete(activity, id);
        assertNull(shadowOf(activity).getNextStartedActivity());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Files.write(apk.toPath(), new byte[0]);
        downloadComplete(activity, id);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A successful status with an empty file gives the incomplete-package toast and no
        // installer.
        assertEquals("安装包下载不完整", ShadowToast.getTextOfLatestToast());

        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        downloadComplete(activity, id);
        // Only a successful status and a non-empty file open the installer: a content URI from the
        // app's FileProvider, typed as an APK and with read permission granted.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.talsanor.zs.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void destroyUnregistersTheDownloadReceiver() throws Exception {
        ActivityController<MainActivity> controller = download("https://www.update-host.example/zs-2.0.apk");
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The completion receiver is registered on the application once the download starts, and
        // destroy must remove it.
        assertTrue(shadowOf(controller.get().getApplication()).hasReceiverForIntent(done));
        controller.destroy();
        assertFalse(shadowOf(controller.get().getApplication()).hasReceiverForIntent(done));
    }
}
