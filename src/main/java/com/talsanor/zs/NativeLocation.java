/*
 * Bridges location requests from the WebView page to Android's LocationManager and sends each
 * result back by running script in the WebView. getLocation moves work to the main thread. Without
 * permission it queues the request id and shows the system dialog once. The activity must pass the
 * dialog result to onRequestPermissionsResult, or queued ids never get an answer. startLocate
 * listens to every enabled GPS and network provider at once. The listeners and a timeout share
 * state so that each request reports exactly once, and all listeners are removed at that point.
 */
package com.talsanor.zs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 系统原生定位（GPS / 网络定位 → Android 系统服务 LocationManager）。
 *
 * GPS 与网络定位并行监听，精度足够或来自 GPS 的定位立即返回；
 * 超时后返回暂存的粗定位或最近的离线定位。
 *
 * 流程：H5 调用 getLocation(reqId) →（需要时先弹系统授权）
 *       → 并行监听 gps+network → 回调 window.__zsNativeLoc(reqId, ok, json) 打回 WebView。
 */
public class NativeLocation {

    /**
     * Both permissions are requested together, and either one granted is enough, so a coarse-only
     * grant still locates.
     */
    private static final String[] PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * The activity must forward results with this code, since other codes are ignored.
     */
    private static final int REQ_CODE = 8201;
    // 超时前未得到足够精确的定位时，返回暂存的粗定位或最近的离线定位。
    private static final long TIMEOUT_MS = 15000;
    // Cached (last-known) fixes older than this are not used.
    private static final long LAST_KNOWN_MAX_AGE_MS = 5 * 60 * 1000;

    private final BridgeActivity activity;
    /**
     * Listener callbacks, the timeout and script evaluation all run on this main-looper handler,
     * so the per-request state in startLocate is touched by one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ids waiting for a permission answer, guarded by locking on the list itself; a repeated id is
     * stored once.
     */
    private final List<String> pendingIds = new ArrayList<>();
    /**
     * Keeps a single system dialog open at a time; later ids just join the queue. Only a
     * permission result resets it.
     */
    private boolean requestingPermission = false;

    public NativeLocation(BridgeActivity activity) {
        this.activity = activity;
    }

    /** 授权结果回调：拿到授权结果后补发定位。 */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQ_CODE) return;
        requestingPermission = false;
        // Index 0 is fine and index 1 coarse, matching PERMS order; a null or empty array, as from
        // a dismissed dialog, counts as denied.
        boolean granted = grantResults != null
                && grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED);
        List<String> ids;
        // Copy and clear under the lock so ids added while looping wait for the next answer.
        synchronized (pendingIds) {
            ids = new ArrayList<>(pendingIds);
            pendingIds.clear();
        }
        for (String id : ids) {
            if (granted) startLocate(id);
            else fail(id, "定位权限被拒绝");
        }
    }

    /** H5 调用入口。requestId 用于回调匹配，结果经 window.__zsNativeLoc 打回。 */
    @JavascriptInterface
    public void getLocation(String requestId) {
        // A null id is dropped with no callback at all.
        if (requestId == null) return;
        // JavascriptInterface calls arrive off the main thread; posting keeps the permission flag
        // and dialog on the main thread.
        main.post(() -> {
            if (hasPermission()) {
                startLocate(requestId);
            } else {
                synchronized (pendingIds) {
                    if (!pendingIds.contains(requestId)) pendingIds.add(requestId);
                }
                if (!requestingPermission) {
                    requestingPermission = true;
                    ActivityCompat.requestPermissions(activity, PERMS, REQ_CODE);
                }
            }
        });
    }

    @JavascriptInterface
    public boolean hasLocationPermission() {
        // Only checks; it never prompts.
        return hasPermission();
    }

    private boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocate(String id) {
        // Permission may have been revoked between queueing and starting.
        if (!hasPermission()) { fail(id, "定位权限被拒绝"); return; }
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { fail(id, "系统定位服务不可用"); return; }

        // 并行监听 GPS + 网络定位：哪个先出点用哪个。GPS 未开启时也照常监听网络（不抛错）。
        List<String> providers = new ArrayList<>();
        // GPS is added first, so a fresh cached GPS fix can finish the request before the network
        // listener is ever registered.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
        // With both providers off, the request fails at once instead of waiting for the timeout.
        if (providers.isEmpty()) { fail(id, "请先打开系统定位开关（GPS/网络定位）"); return; }

        // One-element arrays let the listeners and the timeout lambda share mutable state; done
        // guarantees one ok or fail per request.
        final boolean[] done = {false};
        final Location[] best = {null};
        // Slots stay null when the loop breaks early; cleanup skips them.
        final LocationListener[] holders = new LocationListener[providers.size()];

        // Example: network fixes of 120 m then 80 m, no GPS fix within 15 s → best holds the 80 m
        // fix and it is returned.
        final Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            cleanup(lm, holders);
            if (best[0] != null) {
                ok(id, best[0]);
            } else {
                // 兜底：取各 provider 里的离线定位
                Location last = bestLastKnown(lm);
                if (last != null) ok(id, last);
                else fail(id, "GPS 定位超时，请到开阔处重试，或用手动选址");
            }
        };
        // Posted before any listener registers, so a cached fix delivered synchronously below can
        // still cancel it.
        main.postDelayed(timeout, TIMEOUT_MS);

        for (int i = 0; i < providers.size(); i++) {
            // 已有结果（监听已清理）时不再注册新的监听
            if (done[0]) break;
            final String provider = providers.get(i);
            LocationListener ll = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    if (done[0] || loc == null) return;
                    // A fix without accuracy counts as worst and never passes the 50 m test,
                    // though a GPS fix still ends the request.
                    float acc = loc.hasAccuracy() ? loc.getAccuracy() : Float.MAX_VALUE;
                    // 精度已很好（≤50m），或来自 GPS → 立即定论，不等网络定位
                    if (acc <= 50f || LocationManager.GPS_PROVIDER.equals(provider)) {
                        done[0] = true;
                        main.removeCallbacks(timeout);
                        cleanup(lm, holders);
                        ok(id, loc);
                    } else {
                        // 暂存更好的粗定位，等 GPS 接着刷新
                        if (best[0] == null || !best[0].hasAccuracy() || acc < best[0].getAccuracy()) {
                            best[0] = loc;
                        }
                    }
                }
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
                @Override public void onStatusChanged(String p, int s, Bundle e) {}
            };
            // Stored before registering so that if the cached fix below ends the request, cleanup
            // also removes this listener.
            holders[i] = ll;
            // If every registration throws, the timeout still reports a cached fix or a failure.
            try {
                // minTime=1000ms，minDistance=0 → 任意微动都出点，尽快命中
                lm.requestLocationUpdates(provider, 1000L, 0f, ll, Looper.getMainLooper());
                // 同时先吐一次「上次离线定位」，让冷启动前就有兜底坐标
                Location last = lm.getLastKnownLocation(provider);
                // A cached fix older than 5 minutes is skipped, as in bestLastKnown. A fresh cached
                // GPS fix passes through the same check and ends the request at once. The break
                // above then skips the remaining providers.
                if (last != null && System.currentTimeMillis() - last.getTime() <= LAST_KNOWN_MAX_AGE_MS) {
                    ll.onLocationChanged(last);
                }
            } catch (Exception e) {
                // 单个 provider 监听失败不影响另一个
            }
        }
    }

    /**
     * Each removal is wrapped on its own so one failure doesn't leave the other listeners
     * registered.
     */
    private void cleanup(LocationManager lm, LocationListener[] holders) {
        for (LocationListener ll : holders) {
            if (ll != null) {
                try { lm.removeUpdates(ll); } catch (Exception ignored) {}
            }
        }
    }

    /** 各 provider（含 passive）5 分钟内的离线最后定位里，取精度最好的兜底。 */
    private Location bestLastKnown(LocationManager lm) {
        Location best = null;
        // The passive provider is consulted here only; it is never listened to live.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l == null) continue;
                // 太旧的不采用（> 5 分钟）
                if (System.currentTimeMillis() - l.getTime() > LAST_KNOWN_MAX_AGE_MS) continue;
                // A fix with accuracy beats one without; a fix lacking accuracy is taken only when
                // nothing is chosen yet. Example: GPS without accuracy, then network at 30 m →
                // network wins.
                if (best == null || (l.hasAccuracy()
                        && (!best.hasAccuracy() || l.getAccuracy() < best.getAccuracy()))) {
                    best = l;
                }
            } catch (Exception ignored) {}
        }
        // Null when every provider had no fix, a stale one, or threw.
        return best;
    }

    private void ok(String id, Location loc) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("lng", loc.getLongitude());
            obj.put("lat", loc.getLatitude());
            // The accuracy key is omitted entirely when the fix has none.
            if (loc.hasAccuracy()) obj.put("accuracy", loc.getAccuracy());
            dispatch(id, true, obj.toString());
        } catch (Exception e) {
            // A JSON error still gives the id a failure callback rather than silence.
            fail(id, "定位数据异常");
        }
    }

    private void fail(String id, String reason) {
        // The reason becomes a JSON string literal, so both outcomes carry valid JSON text.
        dispatch(id, false, JSONObject.quote(reason == null ? "定位失败" : reason));
    }

    private void dispatch(String id, boolean ok, String jsonPayload) {
        main.post(() -> {
            try {
                // The payload is quoted a second time, so the page receives a string it must
                // parse. The guard skips the call without error when the page hasn't defined the
                // function.
                String js = "window.__zsNativeLoc&&window.__zsNativeLoc("
                        + JSONObject.quote(id) + "," + (ok ? "true" : "false") + ","
                        + JSONObject.quote(jsonPayload) + ");";
                // Any exception here is swallowed, and that result is lost.
                activity.getBridge().getWebView().evaluateJavascript(js, null);
            } catch (Exception ignored) {}
        });
    }
}
