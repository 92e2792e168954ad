/*
 * Tests drive NativeLocation, the object MainActivity registers as ZsNative on the bridge WebView,
 * by calling getLocation with ids, then feeding fixes, clock steps and permission results through
 * Robolectric shadows. Answers are read back from the JavaScript the WebView evaluated: answers()
 * advances the clock, runs due main-looper tasks and parses each __zsNativeLoc call into [id, ok,
 * payload], which assertFix and assertFailure then check. setUp leaves GPS and network providers
 * on and the looper drained, so each test starts with no queued work. The timing tests expect an
 * answer 15 seconds after the request when no fix ends it sooner.
 */
package com.talsanor.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** The location job: window.ZsNative as the page calls it, answered through window.__zsNativeLoc. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Reasons the page is expected to get when both permissions are denied and when no usable fix
     * arrives before the timeout.
     */
    private static final String DENIED = "定位权限被拒绝";
    private static final String TIMEOUT = "GPS 定位超时，请到开阔处重试，或用手动选址";

    /**
     * All four fields are rebuilt by setUp for every test, so no request, grant or fix carries
     * over between tests.
     */
    private MainActivity activity;
    private NativeLocation zsNative;
    private ShadowWebView web;
    private ShadowLocationManager lm;

    @Before
    public void setUp() {
        activity = StartTest.launch().get();
        web = shadowOf(activity.getBridge().getWebView());
        zsNative = (NativeLocation) web.getJavascriptInterface("ZsNative");
        lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Runs the tasks queued during launch, so a test's first answers() call only sees work
        // caused by its own requests.
        answers(Duration.ZERO);
    }

    /**
     * Grants go to the application shadow, which is what hasLocationPermission is shown to follow
     * in the last test.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Only the wall-clock time carries the age: ageMs of 4 minutes sets getTime to now minus
     * 240000 ms, while elapsed realtime is always now.
     */
    private static Location fix(String provider, double lng, double lat, float accuracy, long ageMs) {
        Location l = new Location(provider);
        l.setLongitude(lng);
        l.setLatitude(lat);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() - ageMs);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Moves the clock on, runs the main looper's due tasks one at a time and returns each answer
     * that the page got, as [id, ok, payload].
     */
    private List<JSONArray> answers(Duration later) {
        // Advancing first makes delayed tasks such as the timeout due, so the loop below runs them
        // instead of stopping at idle.
        ShadowSystemClock.advanceBy(later);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<JSONArray> out = new ArrayList<>();
        // Compared by reference: a task that evaluates nothing leaves the very same String, so it
        // is not parsed twice, and only strings holding a __zsNativeLoc( call count as answers.
        String seen = web.getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js != seen && js.contains("__zsNativeLoc(")) {
                try {
                    // Skips the 14 characters of __zsNativeLoc( and cuts the last two characters
                    // of the script, leaving the argument list; wrapped in brackets it parses as a
                    // three-element JSON array of id, ok flag and payload string.
                    out.add(new JSONArray("[" + js.substring(js.lastIndexOf("__zsNativeLoc(") + 14, js.length() - 2) + "]"));
                } catch (Exception e) {
                    // Any script that does not parse fails the test with the raw script as the
                    // message.
                    throw new AssertionError(js, e);
                }
            }
            seen = js;
        }
        return out;
    }

    /**
     * The payload at index 2 is itself JSON text holding lng, lat and accuracy; degrees are
     * checked to 1e-9 and metres to 1e-6.
     */
    private static void assertFix(JSONArray answer, String id, double lng, double lat, double accuracy) throws Exception {
        assertEquals(id, answer.getString(0));
        assertTrue(answer.getBoolean(1));
        JSONObject payload = new JSONObject(answer.getString(2));
        assertEquals(lng, payload.getDouble("lng"), 1e-9);
        assertEquals(lat, payload.getDouble("lat"), 1e-9);
        assertEquals(accuracy, payload.getDouble("accuracy"), 1e-6);
    }

    private static void assertFailure(JSONArray answer, String id, String reason) throws Exception {
        assertEquals(id, answer.getString(0));
        assertFalse(answer.getBoolean(1));
        // A failure payload is a JSON string literal, quotes included, so wrapping it in brackets
        // and reading element 0 unquotes the reason.
        assertEquals(reason, new JSONArray("[" + answer.getString(2) + "]").getString(0));
    }

    @Test
    public void gpsFixAnswersEachWaitingIdAtOnce() throws Exception {
        grant(FINE);
        zsNative.getLocation("a");
        zsNative.getLocation("b");
        // Nothing is answered while both ids wait for a fix.
        assertEquals(0, answers(Duration.ZERO).size());

        // One GPS fix at 120 m answers both ids at once, in request order, and the update
        // listeners are removed afterwards.
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 116.397, 39.909, 120f, 0));
        List<JSONArray> got = answers(Duration.ZERO);
        assertEquals(2, got.size());
        assertFix(got.get(0), "a", 116.397, 39.909, 120);
        assertFix(got.get(1), "b", 116.397, 39.909, 120);
        assertEquals(0, lm.getLocationUpdateListeners().size());
    }

    @Test
    public void bestCoarseNetworkFixIsHeldUntilTheTimeout() throws Exception {
        grant(FINE);
        zsNative.getLocation("a");
        answers(Duration.ZERO);
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 121.47, 31.23, 300f, 0));
        // A 300 m network fix does not end the request: nothing is answered after 2 seconds.
        assertEquals(0, answers(Duration.ofSeconds(2)).size());
        // a coarser fix comes later and is the last known one, but the better one is kept
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 121.48, 31.24, 800f, 0));
        // After 2 + 12 = 14 seconds there is still no answer, and the later 800 m fix has not
        // replaced the 300 m one.
        assertEquals(0, answers(Duration.ofSeconds(12)).size());

        // One more second reaches 15 seconds, and the held 300 m fix is answered, not the later,
        // coarser one.
        List<JSONArray> got = answers(Duration.ofSeconds(1));
        assertEquals(1, got.size());
        assertFix(got.get(0), "a", 121.47, 31.23, 300);
    }

    @Test
    public void timeoutFallsBackToAFreshLastKnownFix() throws Exception {
        grant(FINE);
        lm.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER,
                fix(LocationManager.PASSIVE_PROVIDER, 113.26, 23.13, 30f, Duration.ofMinutes(4).toMillis()));
        zsNative.getLocation("fresh");
        answers(Duration.ZERO);
        // With no live fix, the timeout answers with the passive last-known fix, which is 4
        // minutes old.
        List<JSONArray> got = answers(Duration.ofSeconds(15));
        assertEquals(1, got.size());
        assertFix(got.get(0), "fresh", 113.26, 23.13, 30);

        lm.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER,
                fix(LocationManager.PASSIVE_PROVIDER, 113.26, 23.13, 30f, Duration.ofMinutes(6).toMillis()));
        // an hours-old cached gps fix neither ends the request nor serves as the fallback
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 113.26, 23.13, 30f, Duration.ofHours(3).toMillis()));
        zsNative.getLocation("stale");
        // The 3-hour-old cached GPS fix does not answer at once.
        assertEquals(0, answers(Duration.ZERO).size());
        // At the timeout the 6-minute-old passive fix is not used either, so the page gets the
        // timeout reason; the tests thus put the freshness limit between 4 and 6 minutes.
        got = answers(Duration.ofSeconds(15));
        assertEquals(1, got.size());
        assertFailure(got.get(0), "stale", TIMEOUT);
    }

    @Test
    public void failuresAnswerTheReason() throws Exception {
        grant(FINE);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        zsNative.getLocation("off");
        // With both providers off the failure comes at once, with no wait for the timeout.
        List<JSONArray> got = answers(Duration.ZERO);
        assertEquals(1, got.size());
        assertFailure(got.get(0), "off", "请先打开系统定位开关（GPS/网络定位）");

        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        zsNative.getLocation("nan");
        answers(Duration.ZERO);
        // A fix whose longitude is NaN is answered as invalid data, not passed on as coordinates.
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, Double.NaN, 39.9, 5f, 0));
        got = answers(Duration.ZERO);
        assertEquals(1, got.size());
        assertFailure(got.get(0), "nan", "定位数据异常");
    }

    /** Answers the system's permission dialog, whose result reaches MainActivity.onRequestPermissionsResult. */
    private void answerPermissionDialog(ShadowActivity.IntentForResult dialog, int... results) {
        // Names and results are parallel arrays in the order FINE, COARSE, so results (denied,
        // granted) mean only approximate location was allowed.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{FINE, COARSE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void missingPermissionAsksOnceAndServesEachWaitingId() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        zsNative.getLocation("a");
        zsNative.getLocation("b");
        // The duplicate id "a" must neither open a second dialog nor get a second answer.
        zsNative.getLocation("a");
        answers(Duration.ZERO);
        ShadowActivity.IntentForResult dialog = shadow.getNextStartedActivityForResult();
        assertNotNull(dialog);
        // Only one permission dialog is started for the three requests.
        assertNull(shadow.getNextStartedActivityForResult());

        int d = PackageManager.PERMISSION_DENIED;
        answerPermissionDialog(dialog, d, d);
        List<JSONArray> got = answers(Duration.ZERO);
        // After the denial each distinct id gets exactly one failure, in first-request order.
        assertEquals(2, got.size());
        assertFailure(got.get(0), "a", DENIED);
        assertFailure(got.get(1), "b", DENIED);

        // approximate location only
        zsNative.getLocation("c");
        answers(Duration.ZERO);
        // The grant is set on the shadow before the dialog result is delivered, so a permission
        // check made when the result arrives finds COARSE granted.
        grant(COARSE);
        answerPermissionDialog(shadow.getNextStartedActivityForResult(), d, PackageManager.PERMISSION_GRANTED);
        // A 40 m network fix answers at once under coarse permission, unlike the 300 m fix held in
        // the timeout test.
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 104.06, 30.67, 40f, 0));
        got = answers(Duration.ZERO);
        assertEquals(1, got.size());
        assertFix(got.get(0), "c", 104.06, 30.67, 40);
    }

    @Test
    public void hasLocationPermissionFollowsTheGrants() {
        assertFalse(zsNative.hasLocationPermission());
        grant(COARSE);
        assertTrue(zsNative.hasLocationPermission());
        // Either permission is enough: with COARSE revoked, FINE alone still reports true.
        shadowOf(activity.getApplication()).denyPermissions(COARSE);
        grant(FINE);
        assertTrue(zsNative.hasLocationPermission());
    }
}
