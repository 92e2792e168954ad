package com.talsanor.zs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The start job; {@link #launch()} is how the other tests start the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Installs a WebView on Robolectric's device, which Capacitor's bridge asks for, then launches MainActivity. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startRegistersNativeLocationOnTheBridgeWebView() {
        MainActivity activity = launch().get();
        Object zsNative = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("ZsNative");
        assertNotNull(zsNative);
        assertSame(ReflectionHelpers.getField(activity, "nativeLocation"), zsNative);
    }
}
