package com.elriria.trial.identityseventhday;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Launches MainActivity as a device would and drives its bridges as the page does: fetch the
 * object registered on the WebView, call its public methods, let the main looper run, and read the
 * replies the bridge evaluated. The SDK stand-ins keep their state for the whole run, as an SDK
 * does for a process, so tests compare before and after rather than assume a fresh state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void clearRecords() {
        RecordingWebView.scripts.clear();
        RecordingWebView.bridgeNames.clear();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected MainActivity launchAgreed() {
        launch();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected WebView webView() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected Object bridge(String name) {
        return shadowOf(webView()).getJavascriptInterface(name);
    }

    /** Calls a public bridge method as the page would. */
    protected static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected static JSONObject json(Object text) throws Exception {
        return new JSONObject((String) text);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Payloads the page's resolver received for requestId, in order. */
    protected static List<JSONObject> replies(String resolver, String requestId) throws Exception {
        String prefix = "window." + resolver + "&&window." + resolver + "(";
        List<JSONObject> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            if (!script.startsWith(prefix)) {
                continue;
            }
            JSONArray args = new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]");
            if (args.getString(0).equals(requestId)) {
                found.add(new JSONObject(args.getString(1)));
            }
        }
        return found;
    }

    /** The last reply for requestId, waiting for work the bridge runs on its own thread. */
    protected static JSONObject awaitReply(String resolver, String requestId) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            List<JSONObject> found = replies(resolver, requestId);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + requestId);
    }

    /** Stands in for the TapTap client on the device: an app answering the SDK's action. */
    protected void installTapTapClient() {
        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new ActivityInfo();
        client.activityInfo.packageName = "com.taptap";
        client.activityInfo.name = "com.taptap.SdkActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.taptap.sdk.action"), client);
    }
}
