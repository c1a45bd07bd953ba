/*
 * Runs a game page from the app's bundled assets in a full-screen WebView and gives its JavaScript
 * access to native services through bridge objects registered as window globals. On first launch a
 * consent dialog must be accepted; the answer is kept in SharedPreferences, and setupGameWebView
 * registers the bridges and loads the page only after consent. Each SDK bridge reads its settings
 * from manifest meta-data and loads its SDK through reflection on first use, and only while
 * consent is stored. Asynchronous results go back to the page by evaluating a window-level resolve
 * function with the caller's request id and a JSON string. The activity lifecycle callbacks
 * forward pause and resume to the page, stop the motion sensor and release ad resources.
 */
package com.elriria.trial.identityseventhday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the single game WebView and every bridge. The bridges are inner classes so they can read
 * webView and call hasPrivacyConsent, privacyConsentRequiredMessage and createTapTapSdkOptions
 * directly, and after onDestroy they find webView null and stop sending results.
 */
public class MainActivity extends Activity {
    /**
     * SharedPreferences file that holds the consent flag. It is read through hasPrivacyConsent by
     * the activity and by every SDK bridge's initializer.
     */
    private static final String PRIVACY_PREFS = "identity_seventh_day_privacy";
    /**
     * Boolean key inside PRIVACY_PREFS. A missing key reads as false, so declining and never
     * answering both bring the dialog back on the next launch.
     */
    private static final String PRIVACY_CONSENT_KEY = "privacy_policy_agreed_v1";
    /**
     * Remote policy page loaded first in the policy viewer; when the main frame fails to load, the
     * viewer's client switches to LOCAL_PRIVACY_POLICY_URL instead.
     */
    private static final String PRIVACY_POLICY_URL = "http://privacy.example/privacy/identity-seventh-day.html";
    /**
     * Bundled copy of the policy under the app's assets, loaded at most once per viewer as the
     * fallback.
     */
    private static final String LOCAL_PRIVACY_POLICY_URL = "file:///android_asset/www/privacy-policy.html";

    /**
     * Created in onCreate and set to null in onDestroy; every bridge checks it for null before
     * posting or evaluating script, so late SDK callbacks after destruction do nothing.
     */
    private WebView webView;
    /**
     * The bridge fields stay null until setupGameWebView runs, which happens only after consent,
     * so the lifecycle methods test for null before using them.
     */
    private PanoramaSensorBridge panoramaSensorBridge;
    private RewardedAdBridge rewardedAdBridge;
    private TapTapLoginBridge tapTapLoginBridge;
    private TapTapCloudSaveBridge tapTapCloudSaveBridge;
    private TapTapAchievementBridge tapTapAchievementBridge;
    private TapTapSocialBridge tapTapSocialBridge;
    private TapTapComplianceBridge tapTapComplianceBridge;
    private TapTapUpdateBridge tapTapUpdateBridge;
    /**
     * Makes setupGameWebView run once even if both the onCreate path and the consent button reach
     * it; adding the interfaces and loading the page twice would reset the page.
     */
    private boolean gameWebViewLoaded = false;

    /**
     * Hides the status and navigation bars and lets the layout extend under them; the sticky flag
     * makes bars that the user swipes in hide again on their own. onWindowFocusChanged calls this
     * again whenever the window regains focus.
     */
    private void enterImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; the window's features are fixed once content is set, and
        // Android throws if a feature is requested later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The display cutout mode only exists from Android 9, so older devices keep the plain
        // fullscreen flag set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Short-edges mode lets the page draw into the cutout area along the short edges of
            // the screen instead of being letterboxed below it.
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }
        enterImmersiveMode();

        // The WebView is built in code and becomes the whole content view. A black background
        // means any area the page has not painted yet shows black rather than the default white.
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Allows the page to start audio or video without a tap first.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // With overview mode and the wide viewport off, the page is laid out at the device width
        // as written, not zoomed out to fit a desktop-width layout.
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        // Fixing text zoom at 100 keeps the system font-size setting from resizing text inside the
        // game layout.
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to an external browser; the plain WebChromeClient supplies default JavaScript dialog
        // and progress handling.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // Without stored consent no bridge is registered and no SDK code runs; the dialog decides
        // whether setupGameWebView is called or the activity finishes.
        if (hasPrivacyConsent()) {
            setupGameWebView();
        } else {
            showPrivacyConsentDialog();
        }
    }

    /**
     * Registers every bridge and then loads the page. Interfaces added with addJavascriptInterface
     * become visible to the page on its next load, so all of them are added before loadUrl. The
     * guard makes repeat calls, and calls after onDestroy, do nothing.
     */
    private void setupGameWebView() {
        if (gameWebViewLoaded || webView == null) {
            return;
        }
        gameWebViewLoaded = true;
        // Each second argument is the global name the page uses to reach the object; the rewarded
        // ad bridge is exposed under a name that differs from its class name.
        webView.addJavascriptInterface(new DeviceFeedbackBridge(), "DeviceFeedbackBridge");
        panoramaSensorBridge = new PanoramaSensorBridge();
        webView.addJavascriptInterface(panoramaSensorBridge, "PanoramaSensorBridge");
        rewardedAdBridge = new RewardedAdBridge();
        webView.addJavascriptInterface(rewardedAdBridge, "TapTapRewardedAdBridge");
        tapTapComplianceBridge = new TapTapComplianceBridge();
        webView.addJavascriptInterface(tapTapComplianceBridge, "TapTapComplianceBridge");
        tapTapCloudSaveBridge = new TapTapCloudSaveBridge();
        webView.addJavascriptInterface(tapTapCloudSaveBridge, "TapTapCloudSaveBridge");
        tapTapSocialBridge = new TapTapSocialBridge();
        webView.addJavascriptInterface(tapTapSocialBridge, "TapTapSocialBridge");
        tapTapAchievementBridge = new TapTapAchievementBridge();
        webView.addJavascriptInterface(tapTapAchievementBridge, "TapTapAchievementBridge");
        tapTapLoginBridge = new TapTapLoginBridge();
        webView.addJavascriptInterface(tapTapLoginBridge, "TapTapLoginBridge");
        tapTapUpdateBridge = new TapTapUpdateBridge();
        webView.addJavascriptInterface(tapTapUpdateBridge, "TapTapUpdateBridge");
        // Schedules the launch update check 500 ms later on the main thread, before the page
        // starts loading; the check initializes the SDK, which relies on the consent that was just
        // stored.
        tapTapUpdateBridge.checkForceUpdateOnLaunch();
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * Returns false when the key or the whole preferences file is missing.
     */
    private boolean hasPrivacyConsent() {
        return getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
                .getBoolean(PRIVACY_CONSENT_KEY, false);
    }

    /**
     * apply writes to disk in the background but updates the in-memory value at once, so the
     * hasPrivacyConsent calls that setupGameWebView triggers right after already see true.
     */
    private void setPrivacyConsent(boolean agreed) {
        getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(PRIVACY_CONSENT_KEY, agreed)
                .apply();
    }

    /**
     * Shared error text that every SDK bridge stores in lastError when consent is missing, so the
     * page gets the same explanation from each service.
     */
    private String privacyConsentRequiredMessage() {
        return "请先阅读并同意《隐私政策》和《第三方 SDK 情况说明》";
    }

    /**
     * Builds a dialog that cannot be cancelled and shows the consent text with three buttons.
     * Agreeing stores consent and loads the game, declining stores false and finishes the
     * activity, and the neutral button opens the policy viewer while this dialog stays up.
     */
    private void showPrivacyConsentDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("隐私政策提示")
                .setMessage("欢迎使用《她替我活到第七天》。在您同意前，本游戏不会初始化 TapSDK、TapADN/Dirichlet Ad SDK，也不会通过这些 SDK 读取 AndroidID、OAID、网络状态或 TapTap 账号信息。\n\n同意后，我们会为 TapTap 登录、实名认证与防沉迷、云存档、更新唤起、成就、分享评价、激励广告、本地存档、动态背景和震动反馈处理必要信息。请先阅读《隐私政策》和其中的《第三方 SDK 情况说明》。")
                .setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Consent is saved before setupGameWebView because the update check
                        // started there initializes the SDK, and every initializer returns false
                        // while consent is not stored.
                        setPrivacyConsent(true);
                        setupGameWebView();
                    }
                })
                .setNegativeButton("不同意并退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores an explicit false before finishing; the next launch still shows
                        // the dialog because false matches the default.
                        setPrivacyConsent(false);
                        finish();
                    }
                })
                .setNeutralButton("查看隐私政策", null)
                .setCancelable(false)
                .create();

        // setCancelable(false) already blocks the back key; this also stops a touch outside the
        // dialog from closing it, so the user must pick a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns a button only after the dialog is shown, so the listener is
                // replaced in onShow. Replacing the button's own OnClickListener skips the
                // dialog's automatic dismiss, so the consent dialog stays open under the policy
                // viewer.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPrivacyPolicyDialog();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Opens the policy in a fresh WebView inside a dialog, with JavaScript and DOM storage off. It
     * tries the remote page and falls back to the bundled copy once if the main frame fails. The
     * WebView is destroyed when the dialog closes, so every open builds a new one.
     */
    private void showPrivacyPolicyDialog() {
        final WebView policyWebView = new WebView(this);
        policyWebView.setBackgroundColor(Color.WHITE);
        WebSettings settings = policyWebView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setTextZoom(100);
        policyWebView.setWebViewClient(new WebViewClient() {
            // Kept per viewer client; without it an error while loading the bundled page would
            // call loadLocalFallback again and reload it endlessly.
            private boolean fallbackLoaded = false;

            // Loads the bundled page only on the first failure; later errors, including one from
            // the bundled page itself, leave the view as it is.
            private void loadLocalFallback(WebView view) {
                if (fallbackLoaded) {
                    return;
                }
                fallbackLoaded = true;
                view.loadUrl(LOCAL_PRIVACY_POLICY_URL);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself triggers the fallback; a failed image or
                // stylesheet inside a page that did load is ignored.
                if (request != null && request.isForMainFrame()) {
                    loadLocalFallback(view);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadLocalFallback(view);
            }
        });
        // The remote page is tried first; if it fails, the client above swaps in the bundled copy.
        policyWebView.loadUrl(PRIVACY_POLICY_URL);

        new AlertDialog.Builder(this)
                .setTitle("《她替我活到第七天》隐私政策")
                .setView(policyWebView)
                .setPositiveButton("关闭", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Frees the policy WebView's native resources once the dialog goes away;
                        // the view is not reused.
                        policyWebView.destroy();
                    }
                })
                .show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enterImmersiveMode();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            dispatchWebAudioLifecycle(true);
        }
    }

    @Override
    protected void onPause() {
        if (panoramaSensorBridge != null) {
            // stop posts its work to the main handler, so the sensor is unregistered on the next
            // pass of the main loop, shortly after this callback returns.
            panoramaSensorBridge.stop();
        }
        if (webView != null) {
            dispatchWebAudioLifecycle(false);
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        dispatchWebAudioLifecycle(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (rewardedAdBridge != null) {
            rewardedAdBridge.dispose();
            rewardedAdBridge = null;
        }
        if (panoramaSensorBridge != null) {
            panoramaSensorBridge.stop();
            panoramaSensorBridge = null;
        }
        tapTapLoginBridge = null;
        tapTapComplianceBridge = null;
        tapTapCloudSaveBridge = null;
        tapTapSocialBridge = null;
        tapTapAchievementBridge = null;
        tapTapUpdateBridge = null;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Calls window.__identitySeventhDayLifecycle.resume or .pause inside the page if that object
     * exists and the member is a function. The try/catch inside the script swallows errors from
     * the page's hook, and the null callback discards the script result.
     */
    private void dispatchWebAudioLifecycle(boolean resume) {
        if (webView == null) {
            return;
        }
        // action is only ever one of two literals, so it is spliced into the script without
        // escaping.
        String action = resume ? "resume" : "pause";
        String script = "(function(){try{var hook=window.__identitySeventhDayLifecycle;"
                + "if(hook&&typeof hook." + action + "==='function')hook." + action + "();"
                + "}catch(e){}})();";
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Builds the SDK options object shared by every SDK bridge, entirely through reflection so the
     * app still runs when those classes are absent. A ClassNotFoundException here reaches the
     * calling bridge, which reports the classes as missing. Logging and portrait orientation use
     * optional setters that are skipped silently if the options class lacks them.
     */
    private Object createTapTapSdkOptions(String clientId, String clientToken, String region, boolean debug) throws Exception {
        Class<?> optionsClass = Class.forName("com.taptap.sdk.core.TapTapSdkOptions");
        Class<?> regionClass = Class.forName("com.taptap.sdk.core.TapTapRegion");
        Object options = instantiateTapTapSdkOptions(
                optionsClass,
                regionClass,
                clientId,
                clientToken,
                resolveTapTapRegion(regionClass, region)
        );
        invokeOptionalSetter(options, "setEnableLog", boolean.class, debug);
        invokeOptionalSetter(options, "setScreenOrientation", int.class, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return options;
    }

    /**
     * Maps the configured region text to the SDK's region value: blank or null becomes "CN",
     * otherwise the name is trimmed and upper-cased, so " cn " becomes "CN". For an enum, an
     * unknown name makes Enum.valueOf throw, which fails initialization. For a plain class the
     * static field of that name is read, falling back to the CN field when missing. A numeric
     * constant comes back boxed, which instantiateTapTapSdkOptions handles.
     */
    private Object resolveTapTapRegion(Class<?> regionClass, String regionName) throws Exception {
        String name = regionName == null || regionName.trim().isEmpty()
                ? "CN"
                : regionName.trim().toUpperCase();
        // Enum.valueOf needs a raw Class cast because the region type is only known at run time.
        if (regionClass.isEnum()) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object value = Enum.valueOf((Class) regionClass, name);
            return value;
        }
        try {
            return regionClass.getField(name).get(null);
        } catch (NoSuchFieldException ignored) {
            return regionClass.getField("CN").get(null);
        }
    }

    /**
     * Tries three ways to create the options, in this order: a (String, String, int) constructor
     * when the region is a number, then a (String, String, region type) constructor, then the
     * nested Builder with clientId, clientToken and region setters and build. Exceptions from the
     * constructors themselves, and a missing Builder class, reach the caller.
     */
    private Object instantiateTapTapSdkOptions(Class<?> optionsClass, Class<?> regionClass, String clientId, String clientToken, Object region) throws Exception {
        // Only a numeric region can feed the int constructor; intValue unboxes it, for example an
        // Integer field holding 0 passes 0.
        if (region instanceof Number) {
            try {
                return optionsClass.getConstructor(String.class, String.class, int.class)
                        .newInstance(clientId, clientToken, ((Number) region).intValue());
            } catch (NoSuchMethodException ignored) {
            }
        }
        try {
            return optionsClass.getConstructor(String.class, String.class, regionClass)
                    .newInstance(clientId, clientToken, region);
        } catch (NoSuchMethodException ignored) {
            Class<?> builderClass = Class.forName("com.taptap.sdk.core.TapTapSdkOptions$Builder");
            // getDeclaredConstructor also finds a non-public no-argument constructor, but
            // newInstance still needs it to be accessible.
            Constructor<?> builderConstructor = builderClass.getDeclaredConstructor();
            Object builder = builderConstructor.newInstance();
            invokeBuilderSetter(builder, "clientId", clientId);
            invokeBuilderSetter(builder, "clientToken", clientToken);
            invokeBuilderSetter(builder, "region", region);
            return builderClass.getMethod("build").invoke(builder);
        }
    }

    /**
     * Calls a one-argument setter if the target has exactly that public signature. Every failure,
     * including a missing method or an exception thrown inside the setter, is ignored, so these
     * settings are best-effort.
     */
    private void invokeOptionalSetter(Object target, String methodName, Class<?> parameterType, Object value) {
        try {
            target.getClass().getMethod(methodName, parameterType).invoke(target, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Scans the builder's public methods for one named name with one parameter and calls the first
     * that fits: a Number goes to an int or Integer parameter, a non-null value to a reference
     * parameter of a compatible type, and null to any reference parameter. If nothing fits it
     * throws NoSuchMethodException, which fails options creation.
     */
    private void invokeBuilderSetter(Object builder, String name, Object value) throws Exception {
        for (Method method : builder.getClass().getMethods()) {
            if (!name.equals(method.getName()) || method.getParameterTypes().length != 1) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            // Numbers are narrowed to int with intValue, for example a Long region value of 1
            // becomes the int 1.
            if (value instanceof Number && (type == int.class || type == Integer.class)) {
                method.invoke(builder, ((Number) value).intValue());
                return;
            }
            if (!type.isPrimitive() && value != null && type.isAssignableFrom(value.getClass())) {
                method.invoke(builder, value);
                return;
            }
            if (value == null && !type.isPrimitive()) {
                // The null is wrapped in an array so reflection passes one null argument instead
                // of treating null as a missing argument array.
                method.invoke(builder, new Object[]{null});
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Turns device motion into NativePanoramaSensor events for the page. start and stop arrive on
     * the WebView's bridge thread, so registration happens on the main thread. Events come from
     * the first sensor found in the order rotation vector, game rotation vector, accelerometer,
     * are throttled, and are dispatched as angles in degrees or raw acceleration.
     */
    private class PanoramaSensorBridge implements SensorEventListener {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private SensorManager sensorManager;
        private Sensor activeSensor;
        /**
         * True only while a listener is registered; onSensorChanged drops events queued after
         * stopOnMain cleared it.
         */
        private boolean running = false;
        /**
         * Time of the last dispatched event in milliseconds; startOnMain resets it to 0 so the
         * first event after a start is never throttled.
         */
        private long lastDispatchAt = 0L;
        /**
         * Reused buffers for the rotation math; sensor events registered without a handler are
         * delivered on the main thread, so only one thread writes them.
         */
        private final float[] rotationMatrix = new float[9];
        private final float[] orientation = new float[3];

        @JavascriptInterface
        public boolean isAvailable() {
            SensorManager manager = getSensorManager();
            if (manager == null) {
                return false;
            }
            return manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                    || manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null
                    || manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        }

        @JavascriptInterface
        public boolean start() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return startOnMain();
            }
            // A one-element array lets the posted Runnable hand its result back, since captured
            // locals must be effectively final.
            final boolean[] result = new boolean[]{false};
            final Object lock = new Object();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    result[0] = startOnMain();
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            });
            // If the posted task finishes before this thread reaches wait, the notify is missed
            // and the full 500 ms pass, but result[0] was already set, so the correct value is
            // still returned.
            synchronized (lock) {
                try {
                    lock.wait(500);
                } catch (InterruptedException ignored) {
                }
            }
            return result[0];
        }

        @JavascriptInterface
        public void stop() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopOnMain();
                }
            });
        }

        /**
         * The sensor service is looked up on first use and cached; getSystemService can return
         * null, and every caller checks for that.
         */
        private SensorManager getSensorManager() {
            if (sensorManager == null) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            }
            return sensorManager;
        }

        /**
         * Stops any earlier registration first so calling start twice never registers the listener
         * twice. It then picks the first available sensor in the same order as isAvailable;
         * running holds what registerListener returned, so a refused registration reports false.
         */
        private boolean startOnMain() {
            stopOnMain();
            SensorManager manager = getSensorManager();
            if (manager == null) {
                return false;
            }
            activeSensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (activeSensor == null) {
                activeSensor = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            }
            if (activeSensor == null) {
                activeSensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (activeSensor == null) {
                return false;
            }
            running = manager.registerListener(this, activeSensor, SensorManager.SENSOR_DELAY_GAME);
            lastDispatchAt = 0L;
            return running;
        }

        /**
         * unregisterListener is called only while running; the fields are cleared every time, so
         * calling this repeatedly is harmless.
         */
        private void stopOnMain() {
            SensorManager manager = getSensorManager();
            if (manager != null && running) {
                manager.unregisterListener(this);
            }
            running = false;
            activeSensor = null;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Stale or empty events are ignored, including ones delivered after stopOnMain cleared
            // activeSensor.
            if (!running || event == null || activeSensor == null) {
                return;
            }
            // Throttle dispatches to roughly 30 per second.
            long now = System.currentTimeMillis();
            // With events at 0, 20 and 40 ms after a dispatch, the one at 20 is dropped and the
            // one at 40 passes because 40 is at least 33.
            if (now - lastDispatchAt < 33) {
                return;
            }
            lastDispatchAt = now;

            // The branch follows the sensor that produced this event, so the rotation math never
            // runs on accelerometer values.
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_GAME_ROTATION_VECTOR || type == Sensor.TYPE_ROTATION_VECTOR) {
                // Rotation-vector values become a rotation matrix and then azimuth, pitch and roll
                // in radians; azimuth and roll lie in −π to π and pitch in −π/2 to π/2, and
                // toDegrees turns π/2 into 90.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.getOrientation(rotationMatrix, orientation);
                double azimuth = Math.toDegrees(orientation[0]);
                double pitch = Math.toDegrees(orientation[1]);
                double roll = Math.toDegrees(orientation[2]);
                // The orientation is sent as alpha, beta and gamma; the zeros fill the x, y and z
                // slots, which dispatchSensorEvent leaves out of the rotation detail.
                dispatchSensorEvent(azimuth, pitch, roll, 0, 0, 0, "rotation");
                return;
            }

            // Accelerometer values are passed through unchanged in the sensor's units; an event
            // with fewer than three values sends zeros.
            double x = 0.0;
            double y = 0.0;
            double z = 0.0;
            if (event.values != null && event.values.length >= 3) {
                x = event.values[0];
                y = event.values[1];
                z = event.values[2];
            }
            // NaN for alpha marks this as an acceleration event, which dispatchSensorEvent uses to
            // choose the x, y, z detail form.
            dispatchSensorEvent(Double.NaN, Double.NaN, Double.NaN, x, y, z, "accelerometer");
        }

        /**
         * Builds a JavaScript object literal and posts a window CustomEvent named
         * NativePanoramaSensor carrying it. Numbers are written with Java's double formatting, for
         * example 12.5 becomes 12.5, and source is always one of two literals, so it is quoted
         * without escaping. The script runs from the main handler, and only if the WebView still
         * exists.
         */
        private void dispatchSensorEvent(
                final double alpha,
                final double beta,
                final double gamma,
                final double x,
                final double y,
                final double z,
                final String source
        ) {
            if (webView == null) {
                return;
            }
            final String detail = Double.isNaN(alpha)
                    ? "{x:" + x + ",y:" + y + ",z:" + z + ",source:'" + source + "'}"
                    : "{alpha:" + alpha + ",beta:" + beta + ",gamma:" + gamma + ",source:'" + source + "'}";
            final String script = "window.dispatchEvent(new CustomEvent('NativePanoramaSensor',{detail:" + detail + "}));";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
            });
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Shows rewarded video ads for the page, one at a time. The ad SDK is found and driven through
     * reflection and configured from manifest meta-data. Each showRewardedAd call gets a
     * RewardRequest that collects listener events and is resolved exactly once through
     * window.__rewardedAdResolve, whether rewarded, failed, timed out or not watched through.
     */
    private class RewardedAdBridge {
        /**
         * Meta-data keys read from the application's manifest; media id, name and key are required
         * for initialization, the rest only supply defaults.
         */
        private static final String META_MEDIA_ID = "com.elriria.dirichlet.MEDIA_ID";
        private static final String META_MEDIA_NAME = "com.elriria.dirichlet.MEDIA_NAME";
        private static final String META_MEDIA_KEY = "com.elriria.dirichlet.MEDIA_KEY";
        private static final String META_DEBUG = "com.elriria.dirichlet.DEBUG";
        private static final String META_REWARD_SPACE_ID = "com.elriria.dirichlet.REWARD_SPACE_ID";
        private static final String META_REWARD_NAME = "com.elriria.dirichlet.REWARD_NAME";
        private static final String META_REWARD_AMOUNT = "com.elriria.dirichlet.REWARD_AMOUNT";
        private static final String META_REWARD_EXTRA = "com.elriria.dirichlet.REWARD_EXTRA";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean initialized = false;
        /**
         * True from the start of a load until resolveReward or dispose; while set, new requests
         * are refused immediately.
         */
        private boolean adBusy = false;
        /**
         * Object returned by the SDK's createAdNative; null until initialization succeeds and
         * again after dispose.
         */
        private Object tapAdNative = null;
        /**
         * Default ad space id from meta-data; it is filled during every initialization attempt,
         * even one that then fails on missing media settings.
         */
        private String rewardSpaceId = "";
        /**
         * Last failure message, reported by getStatus and sent as the error of requests that could
         * not start.
         */
        private String lastError = "";

        @JavascriptInterface
        public boolean isAvailable() {
            return ensureInitialized() && rewardSpaceId.length() > 0;
        }

        @JavascriptInterface
        public String getStatus() {
            JSONObject result = new JSONObject();
            try {
                result.put("available", isAvailable());
                result.put("initialized", initialized);
                result.put("rewardSpaceIdConfigured", rewardSpaceId.length() > 0);
                result.put("error", lastError);
            } catch (Exception ignored) {
            }
            return result.toString();
        }

        @JavascriptInterface
        public void showRewardedAd(final String requestId, final String optionsJson) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showRewardedAdOnMain(requestId, optionsJson);
                }
            });
        }

        /**
         * A failure is not remembered, so every call retries initialization until one succeeds;
         * after that the result is cached until dispose.
         */
        private boolean ensureInitialized() {
            if (initialized) {
                return true;
            }
            return initializeIfPossible();
        }

        /**
         * Checks consent, reads and checks the media settings, builds the SDK config, initializes
         * the SDK with the application context and creates the ad object for this activity.
         * Success only counts when createAdNative returns a non-null object. A missing SDK class
         * yields a missing-classes message, and any other exception yields its message, or its
         * toString when the message is null.
         */
        private boolean initializeIfPossible() {
            try {
                if (!hasPrivacyConsent()) {
                    lastError = privacyConsentRequiredMessage();
                    return false;
                }

                String mediaId = getMetaString(META_MEDIA_ID);
                String mediaName = getMetaString(META_MEDIA_NAME);
                String mediaKey = getMetaString(META_MEDIA_KEY);
                rewardSpaceId = getMetaString(META_REWARD_SPACE_ID);
                if (mediaId.length() == 0 || mediaName.length() == 0 || mediaKey.length() == 0) {
                    lastError = "Dirichlet media id/name/key is not configured.";
                    return false;
                }

                Class<?> configBuilderClass = Class.forName("com.tapsdk.tapad.TapAdConfig$Builder");
                Object configBuilder = configBuilderClass.getDeclaredConstructor().newInstance();
                invoke(configBuilder, "withMediaId", mediaId);
                invoke(configBuilder, "withMediaName", mediaName);
                invoke(configBuilder, "withMediaKey", mediaKey);
                // tryInvoke is used for debug and shake because those builder methods may not
                // exist; a missing one is skipped instead of failing the whole setup.
                tryInvoke(configBuilder, "enableDebug", getMetaBoolean(META_DEBUG, false));
                tryInvoke(configBuilder, "shakeEnabled", true);
                Object tapAdConfig = invoke(configBuilder, "build");

                Class<?> tapAdSdkClass = Class.forName("com.tapsdk.tapad.TapAdSdk");
                // Passing the Class as target makes invoke call the static init method.
                invoke(tapAdSdkClass, "init", getApplication(), tapAdConfig);

                Class<?> tapAdManagerClass = Class.forName("com.tapsdk.tapad.TapAdManager");
                Object manager = invoke(tapAdManagerClass, "get");
                tapAdNative = invoke(manager, "createAdNative", MainActivity.this);
                initialized = tapAdNative != null;
                lastError = initialized ? "" : "TapAdNative creation failed.";
                return initialized;
            } catch (ClassNotFoundException e) {
                lastError = "Dirichlet SDK classes are missing. Add dirichlet_ad_4.2.4.8.aar before building the release APK.";
                initialized = false;
                return false;
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                initialized = false;
                return false;
            }
        }

        /**
         * Runs one ad request on the main thread. A blank request id is dropped, since there is
         * nobody to answer. A busy bridge, a failed initialization or a missing space id are each
         * answered with a failure payload right away. Otherwise the ad is loaded with a listener
         * proxy and a 30 second timeout is scheduled.
         */
        private void showRewardedAdOnMain(final String requestId, String optionsJson) {
            if (requestId == null || requestId.trim().length() == 0) {
                return;
            }
            if (adBusy) {
                // The running request keeps its state; only this new caller gets the busy failure.
                sendRewardCallback(requestId, rewardPayload(false, "android-native", "激励广告正在处理中"));
                return;
            }
            if (!ensureInitialized()) {
                sendRewardCallback(requestId, rewardPayload(false, "android-native", lastError));
                return;
            }

            final RewardRequest request = new RewardRequest(requestId);
            JSONObject options = parseOptions(optionsJson);
            // Space id priority is adUnitId, then spaceId from the options, then the meta-data
            // default, each trimmed; options {"spaceId":" 123 "} with default "456" give "123".
            final String spaceId = firstNonEmpty(
                    options.optString("adUnitId", ""),
                    options.optString("spaceId", ""),
                    rewardSpaceId
            );
            if (spaceId.length() == 0) {
                sendRewardCallback(requestId, rewardPayload(false, "android-native", "缺少激励广告位 ID"));
                return;
            }

            try {
                // Set before the request is built, so a failure in building it still goes through
                // resolveReward, which clears the flag again.
                adBusy = true;
                Object adRequest = buildRewardAdRequest(options, spaceId);
                Class<?> listenerClass = Class.forName("com.tapsdk.tapad.TapAdNative$RewardVideoAdListener");
                // A dynamic proxy implements the SDK's load listener interface without compiling
                // against it; calls to Object methods are answered locally and every other call
                // goes to handleRewardLoadEvent.
                Object listener = Proxy.newProxyInstance(
                        getClassLoader(),
                        new Class<?>[]{listenerClass},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                if (method.getDeclaringClass() == Object.class) {
                                    return handleProxyObjectMethod(proxy, method, args);
                                }
                                handleRewardLoadEvent(request, method.getName(), args);
                                return null;
                            }
                        }
                );
                invoke(tapAdNative, "loadRewardVideoAd", adRequest, listener);
                // Fires 30 seconds after the load starts, but only resolves if nothing resolved
                // the request and no ad began showing; once an ad is on screen only its close
                // event ends the request.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!request.resolved && !request.adStarted) {
                            resolveReward(request, false, "激励广告加载超时");
                        }
                    }
                }, 30000L);
            } catch (Exception e) {
                resolveReward(request, false, e.getMessage() == null ? String.valueOf(e) : e.getMessage());
            }
        }

        /**
         * Builds the SDK ad request for the chosen space. The reward name, amount and extra come
         * from the options, then meta-data, then a built-in default, and the user id from the
         * options or "guest". The amount is text, but invoke converts it when the builder method
         * takes an int, so "1" passes as 1 and a non-number passes 0.
         */
        private Object buildRewardAdRequest(JSONObject options, String spaceId) throws Exception {
            Class<?> builderClass = Class.forName("com.tapsdk.tapad.AdRequest$Builder");
            Object builder = builderClass.getDeclaredConstructor().newInstance();
            invoke(builder, "withSpaceId", spaceId);
            invoke(builder, "withRewardName", firstNonEmpty(
                    options.optString("rewardName", ""),
                    getMetaString(META_REWARD_NAME),
                    "剧情线索"
            ));
            invoke(builder, "withRewardAmount", firstNonEmpty(
                    options.optString("rewardAmount", ""),
                    getMetaString(META_REWARD_AMOUNT),
                    "1"
            ));
            // Extra and user id use tryInvoke, so a builder without those methods still builds.
            tryInvoke(builder, "withExtra1", firstNonEmpty(
                    options.optString("extra1", ""),
                    getMetaString(META_REWARD_EXTRA),
                    "identity_seventh_day_trial"
            ));
            tryInvoke(builder, "withUserId", firstNonEmpty(
                    options.optString("userId", ""),
                    "guest"
            ));
            return invoke(builder, "build");
        }

        /**
         * Handles load listener calls by name. onError fails the request with the second argument
         * as its message. Either load-complete callback shows the ad object passed as the first
         * argument. Other names and calls without an ad object are ignored. The work is posted to
         * the main thread, since the SDK may call from another thread.
         */
        private void handleRewardLoadEvent(final RewardRequest request, String methodName, Object[] args) {
            if ("onError".equals(methodName)) {
                final String message = args != null && args.length > 1
                        ? String.valueOf(args[1])
                        : "激励广告加载失败";
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resolveReward(request, false, message);
                    }
                });
                return;
            }
            // Both the load and the cached callback may arrive for one ad; the adStarted check in
            // showLoadedRewardAd turns the second into a no-op.
            if (!"onRewardVideoAdLoad".equals(methodName) && !"onRewardVideoCached".equals(methodName)) {
                return;
            }
            if (args == null || args.length == 0 || args[0] == null) {
                return;
            }
            final Object rewardAd = args[0];
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showLoadedRewardAd(request, rewardAd);
                }
            });
        }

        /**
         * Shows a loaded ad once per request. adStarted is set before showing, which also disables
         * the load timeout, and a second interaction proxy routes its events to
         * handleRewardInteractionEvent. A reflection failure resolves the request as failed.
         */
        private void showLoadedRewardAd(final RewardRequest request, Object rewardAd) {
            if (request.resolved || request.adStarted) {
                return;
            }
            request.adStarted = true;
            try {
                Class<?> listenerClass = Class.forName("com.tapsdk.tapad.TapRewardVideoAd$RewardAdInteractionListener");
                Object listener = Proxy.newProxyInstance(
                        getClassLoader(),
                        new Class<?>[]{listenerClass},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                if (method.getDeclaringClass() == Object.class) {
                                    return handleProxyObjectMethod(proxy, method, args);
                                }
                                handleRewardInteractionEvent(request, method.getName(), args);
                                return null;
                            }
                        }
                );
                invoke(rewardAd, "setRewardAdInteractionListener", listener);
                invoke(rewardAd, "showRewardVideoAd", MainActivity.this);
            } catch (Exception e) {
                resolveReward(request, false, e.getMessage() == null ? String.valueOf(e) : e.getMessage());
            }
        }

        /**
         * Records playback events on the request as flags. Nothing is resolved until onAdClose,
         * which is posted to the main thread and decides the reward from everything recorded so
         * far.
         */
        private void handleRewardInteractionEvent(final RewardRequest request, String methodName, Object[] args) {
            if ("onVideoComplete".equals(methodName)) {
                request.videoComplete = true;
                return;
            }
            if ("onVideoError".equals(methodName)) {
                request.videoError = true;
                return;
            }
            if ("onSkippedVideo".equals(methodName)) {
                request.skipped = true;
                return;
            }
            if ("onRewardVerify".equals(methodName)) {
                request.rewardCallbackSeen = true;
                // Only a real Boolean.TRUE as the first argument counts as verified; a missing
                // argument or any other value counts as not verified.
                request.rewardVerified = args != null
                        && args.length > 0
                        && Boolean.TRUE.equals(args[0]);
                return;
            }
            if ("onAdClose".equals(methodName)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the SDK sent onRewardVerify, its answer alone decides. Otherwise the
                        // video must have completed without an error or skip. Complete with no
                        // verify gives a reward, and verify(false) gives none even when complete
                        // is set.
                        boolean rewarded = request.rewardCallbackSeen
                                ? request.rewardVerified
                                : request.videoComplete && !request.videoError && !request.skipped;
                        resolveReward(
                                request,
                                rewarded,
                                rewarded ? "" : "激励视频未完整观看"
                        );
                    }
                });
            }
        }

        /**
         * Idempotent, so the timeout, an error and the close event can all call it while only the
         * first sends a result. It also frees the bridge for the next ad.
         */
        private void resolveReward(RewardRequest request, boolean rewarded, String error) {
            if (request.resolved) {
                return;
            }
            request.resolved = true;
            adBusy = false;
            JSONObject payload = rewardPayload(rewarded, "android-native", error);
            sendRewardCallback(request.requestId, payload);
        }

        /**
         * ok and rewarded always carry the same value; the error key is left out when the text is
         * null or empty.
         */
        private JSONObject rewardPayload(boolean rewarded, String source, String error) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("ok", rewarded);
                payload.put("rewarded", rewarded);
                payload.put("source", source);
                if (error != null && error.length() > 0) {
                    payload.put("error", error);
                }
            } catch (Exception ignored) {
            }
            return payload;
        }

        /**
         * Null, blank or invalid JSON gives an empty object, so every option falls back to its
         * default.
         */
        private JSONObject parseOptions(String optionsJson) {
            try {
                if (optionsJson == null || optionsJson.trim().length() == 0) {
                    return new JSONObject();
                }
                return new JSONObject(optionsJson);
            } catch (Exception ignored) {
                return new JSONObject();
            }
        }

        /**
         * Both the request id and the whole payload are quoted as JavaScript string literals, so
         * the page receives the payload as a JSON string to parse. The && guard makes the call a
         * no-op if the page never defined the resolver. The script is posted to the WebView's
         * thread and skipped if the view is gone by then.
         */
        private void sendRewardCallback(String requestId, JSONObject payload) {
            if (webView == null) {
                return;
            }
            final String script = "window.__rewardedAdResolve&&window.__rewardedAdResolve("
                    + JSONObject.quote(requestId)
                    + ","
                    + JSONObject.quote(payload.toString())
                    + ")";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
            });
        }

        /**
         * Reads one manifest meta-data value as trimmed text; a number stored there, such as 123,
         * comes back as "123", and a missing key or any lookup failure gives "".
         */
        private String getMetaString(String key) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return "";
                }
                Object value = info.metaData.get(key);
                return value == null ? "" : String.valueOf(value).trim();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Bundle.getBoolean returns the fallback when the key exists but holds another type, so
         * only a real boolean value changes the result.
         */
        private boolean getMetaBoolean(String key, boolean fallback) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return fallback;
                }
                return info.metaData.getBoolean(key, fallback);
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * Returns the first argument that is non-empty after trimming, already trimmed; null
         * arguments are skipped and all-empty input gives "".
         */
        private String firstNonEmpty(String... values) {
            for (String value : values) {
                String text = value == null ? "" : value.trim();
                if (text.length() > 0) {
                    return text;
                }
            }
            return "";
        }

        /**
         * Wraps invoke for optional SDK calls; a missing method, a null target or an exception
         * inside the call all give null.
         */
        private Object tryInvoke(Object target, String methodName, Object... args) {
            try {
                return invoke(target, methodName, args);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Answers the Object methods that reach a proxy's handler. toString gives a fixed label,
         * hashCode the identity hash and equals compares references. A null from the handler would
         * throw when the proxy unboxes a primitive result such as hashCode, so these get real
         * values.
         */
        private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("toString".equals(name)) {
                return "DirichletRewardedAdListener";
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(name)) {
                return proxy == (args == null || args.length == 0 ? null : args[0]);
            }
            return null;
        }

        /**
         * Calls a method by name through reflection. A Class target means a static call with no
         * instance. The first public method with a matching name, argument count and compatible
         * types is used, and the arguments are converted to its parameter types first. Exceptions
         * thrown inside the called method arrive wrapped in InvocationTargetException.
         */
        private Object invoke(Object target, String methodName, Object... args) throws Exception {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Object instance = target instanceof Class ? null : target;
            Method method = findMethod(type, methodName, args);
            if (method == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            method.setAccessible(true);
            return method.invoke(instance, convertArgs(method.getParameterTypes(), args));
        }

        /**
         * Returns the first match in getMethods order, which the platform does not fix, so
         * overloads that accept the same arguments may resolve to either one. A null argument
         * array counts as zero arguments.
         */
        private Method findMethod(Class<?> type, String methodName, Object[] args) {
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != (args == null ? 0 : args.length)) {
                    continue;
                }
                if (argsCompatible(parameterTypes, args)) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Decides whether each argument can be passed. null only fits reference parameters.
         * boolean accepts a Boolean or a String, while int, long, float and double accept any
         * Number or String. A String parameter accepts anything, since convertArgs stringifies it,
         * and other types need an assignable value. Other primitive parameter types never match.
         */
        private boolean argsCompatible(Class<?>[] parameterTypes, Object[] args) {
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (value == null) {
                    if (type.isPrimitive()) {
                        return false;
                    }
                    continue;
                }
                if (type.isPrimitive()) {
                    if (type == boolean.class && (value instanceof Boolean || value instanceof String)) {
                        continue;
                    }
                    if ((type == int.class || type == long.class || type == float.class || type == double.class)
                            && (value instanceof Number || value instanceof String)) {
                        continue;
                    }
                    return false;
                }
                if (type == String.class || type.isAssignableFrom(value.getClass())) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * Converts each argument to what its parameter needs: text for String, parsed numbers for
         * the numeric types, parsed booleans for boolean, and anything else unchanged. A String
         * "30" for an int parameter becomes 30, "abc" becomes 0, and "1" for a boolean becomes
         * true.
         */
        private Object[] convertArgs(Class<?>[] parameterTypes, Object[] args) {
            Object[] converted = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (type == String.class && value != null) {
                    converted[i] = String.valueOf(value);
                } else if (type == int.class || type == Integer.class) {
                    converted[i] = toInt(value);
                } else if (type == long.class || type == Long.class) {
                    converted[i] = toLong(value);
                } else if (type == float.class || type == Float.class) {
                    converted[i] = (float) toDouble(value);
                } else if (type == double.class || type == Double.class) {
                    converted[i] = toDouble(value);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted[i] = toBoolean(value);
                } else {
                    converted[i] = value;
                }
            }
            return converted;
        }

        /**
         * A Number is truncated with intValue, so 2.9 gives 2; other values are parsed from their
         * trimmed text, and anything unparsable, null included, gives 0.
         */
        private int toInt(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Same rules as toInt for long parameters; a null or unparsable value gives 0.
         */
        private long toLong(Object value) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0L;
            }
        }

        /**
         * Used for both float and double parameters; unparsable text gives 0.
         */
        private double toDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0D;
            }
        }

        /**
         * Only a Boolean, the text "true" in any case, or the text "1" give true; null gives
         * false.
         */
        private boolean toBoolean(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
        }

        /**
         * Releases the ad object and returns the bridge to its uninitialized state. When there is
         * no ad object, tryInvoke swallows the exception from calling on null.
         */
        private void dispose() {
            tryInvoke(tapAdNative, "dispose");
            tapAdNative = null;
            initialized = false;
            adBusy = false;
        }

        /**
         * State of one showRewardedAd call, filled by the listener proxies and read on the main
         * thread; resolved makes sure only one result reaches the page.
         */
        private class RewardRequest {
            final String requestId;
            boolean resolved = false;
            boolean adStarted = false;
            boolean videoComplete = false;
            boolean videoError = false;
            boolean skipped = false;
            boolean rewardCallbackSeen = false;
            boolean rewardVerified = false;

            RewardRequest(String requestId) {
                this.requestId = requestId;
            }
        }
    }

    /**
     * Signs the player in with the store's account SDK and reports the account to the page. login
     * needs an installed client that handles the SDK login action, and its result comes back
     * asynchronously through window.__tapTapLoginResolve. getCurrentAccount and logout work
     * synchronously on the bridge thread. logout also ends the age-check session and the cloud
     * save registration, so they are set up again after the next sign-in.
     */
    private class TapTapLoginBridge {
        private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
        private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
        private static final String META_REGION = "com.elriria.taptap.REGION";
        private static final String META_DEBUG = "com.elriria.taptap.DEBUG";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean initialized = false;
        /**
         * Set while a login is in flight and cleared by the callback's success, cancel or fail
         * events, or by a failure to start; a second login meanwhile is refused.
         */
        private boolean loginBusy = false;
        private String lastError = "";

        @JavascriptInterface
        public boolean isAvailable() {
            return ensureInitialized();
        }

        @JavascriptInterface
        public String getCurrentAccount() {
            JSONObject result = new JSONObject();
            try {
                if (!ensureInitialized()) {
                    result.put("available", false);
                    result.put("loggedIn", false);
                    result.put("error", lastError);
                    return result.toString();
                }
                Class<?> loginClass = Class.forName("com.taptap.sdk.login.TapTapLogin");
                Object account = invoke(loginClass, "getCurrentTapAccount");
                return accountPayload(true, account, "").toString();
            } catch (Exception e) {
                return accountPayload(false, null, e.getMessage() == null ? String.valueOf(e) : e.getMessage()).toString();
            }
        }

        @JavascriptInterface
        public void login(final String requestId, final String scopesJson) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loginOnMain(requestId, scopesJson);
                }
            });
        }

        @JavascriptInterface
        public void logout() {
            try {
                Class<?> loginClass = Class.forName("com.taptap.sdk.login.TapTapLogin");
                invoke(loginClass, "logout");
                if (tapTapComplianceBridge != null) {
                    tapTapComplianceBridge.exitCompliance();
                }
                if (tapTapCloudSaveBridge != null) {
                    tapTapCloudSaveBridge.resetCloudCallback();
                }
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
            }
        }

        private boolean ensureInitialized() {
            if (initialized) {
                return true;
            }
            return initializeIfPossible();
        }

        /**
         * Checks consent and the client id and token, builds the shared options and calls the
         * SDK's static init with the application. Each SDK bridge performs this init on its own,
         * so init can be called more than once per launch. The error text on failure follows the
         * same pattern as the ad bridge.
         */
        private boolean initializeIfPossible() {
            try {
                if (!hasPrivacyConsent()) {
                    lastError = privacyConsentRequiredMessage();
                    return false;
                }
                String clientId = getMetaString(META_CLIENT_ID);
                String clientToken = getMetaString(META_CLIENT_TOKEN);
                if (clientId.length() == 0 || clientToken.length() == 0) {
                    lastError = "TapTap Client ID/Token is not configured.";
                    return false;
                }

                Object options = buildTapTapSdkOptions(clientId, clientToken);
                Class<?> sdkClass = Class.forName("com.taptap.sdk.core.TapTapSdk");
                invoke(sdkClass, "init", getApplication(), options);
                initialized = true;
                lastError = "";
                return true;
            } catch (ClassNotFoundException e) {
                lastError = "TapTap Login SDK classes are missing. Add tap-core and tap-login 4.10.2 before building the release APK.";
                initialized = false;
                return false;
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                initialized = false;
                return false;
            }
        }

        private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
            String region = getMetaString(META_REGION);
            boolean debug = getMetaBoolean(META_DEBUG, false);
            return createTapTapSdkOptions(clientId, clientToken, region, debug);
        }

        /**
         * Starts a login for one request. A blank id is dropped. A busy bridge, a failed
         * initialization or no installed client each give an immediate error payload. Otherwise a
         * callback proxy is built and loginWithScopes is called with this activity, the parsed
         * scopes and the proxy.
         */
        private void loginOnMain(final String requestId, String scopesJson) {
            if (requestId == null || requestId.trim().length() == 0) {
                return;
            }
            if (loginBusy) {
                sendLoginCallback(requestId, errorPayload("TapTap 登录正在处理中", true));
                return;
            }
            if (!ensureInitialized()) {
                sendLoginCallback(requestId, errorPayload(lastError, false));
                return;
            }
            // Checked before starting, so the page gets a clear message instead of an SDK failure
            // when no client can handle the login.
            if (!hasTapTapLoginClient()) {
                sendLoginCallback(requestId, errorPayload("未检测到支持 SDK 登录的 TapTap 客户端，请先安装或升级 TapTap 后再登录。", true));
                return;
            }

            loginBusy = true;
            try {
                Class<?> callbackClass = Class.forName("com.taptap.sdk.kit.internal.callback.TapTapCallback");
                Object callback = Proxy.newProxyInstance(
                        getClassLoader(),
                        new Class<?>[]{callbackClass},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                if (method.getDeclaringClass() == Object.class) {
                                    return handleProxyObjectMethod(proxy, method, args);
                                }
                                handleLoginEvent(requestId, method.getName(), args);
                                return null;
                            }
                        }
                );
                String[] scopes = parseScopes(scopesJson);
                Class<?> loginClass = Class.forName("com.taptap.sdk.login.TapTapLogin");
                // The scope array travels as one argument; argsCompatible accepts it because a
                // String[] parameter is assignable from the array's class.
                invoke(loginClass, "loginWithScopes", MainActivity.this, scopes, callback);
            } catch (Exception e) {
                loginBusy = false;
                sendLoginCallback(requestId, errorPayload(e.getMessage() == null ? String.valueOf(e) : e.getMessage(), true));
            }
        }

        /**
         * Parses a JSON array of scope names. '["a","b"]' gives both names, and '[]' gives one
         * element holding the public profile scope because the size is at least 1 and optString
         * returns the fallback for an index past the end. Null or invalid text also gives just
         * that scope.
         */
        private String[] parseScopes(String scopesJson) {
            try {
                JSONArray array = new JSONArray(scopesJson);
                String[] scopes = new String[Math.max(1, array.length())];
                for (int i = 0; i < scopes.length; i++) {
                    scopes[i] = array.optString(i, publicProfileScope());
                }
                return scopes;
            } catch (Exception ignored) {
                return new String[]{publicProfileScope()};
            }
        }

        /**
         * Reads the scope name from the SDK's constant, falling back to the literal when the class
         * or field cannot be read.
         */
        private String publicProfileScope() {
            try {
                Class<?> scopesClass = Class.forName("com.taptap.sdk.login.Scopes");
                return String.valueOf(scopesClass.getField("SCOPE_PUBLIC_PROFILE").get(null));
            } catch (Exception ignored) {
                return "public_profile";
            }
        }

        /**
         * Either the domestic or the global client action counts as an installed client.
         */
        private boolean hasTapTapLoginClient() {
            return canResolveTapTapLoginAction("com.taptap.sdk.action")
                    || canResolveTapTapLoginAction("com.taptap.global.sdk.action");
        }

        /**
         * An action with no activity to handle it resolves to null and gives false; any exception
         * also gives false.
         */
        private boolean canResolveTapTapLoginAction(String action) {
            try {
                Intent intent = new Intent(action);
                return intent.resolveActivity(getPackageManager()) != null;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Maps the login callback by name: onSuccess sends the account from the first argument,
         * onCancel a cancelled payload, and onFail the message read from the error object. Each of
         * the three frees the bridge for another login. Other callback names are ignored and leave
         * loginBusy set.
         */
        private void handleLoginEvent(String requestId, String methodName, Object[] args) {
            if ("onSuccess".equals(methodName)) {
                loginBusy = false;
                sendLoginCallback(requestId, accountPayload(true, args != null && args.length > 0 ? args[0] : null, ""));
            } else if ("onCancel".equals(methodName)) {
                loginBusy = false;
                JSONObject payload = new JSONObject();
                try {
                    payload.put("available", true);
                    payload.put("loggedIn", false);
                    payload.put("cancelled", true);
                    payload.put("error", "用户取消 TapTap 登录");
                } catch (Exception ignored) {
                }
                sendLoginCallback(requestId, payload);
            } else if ("onFail".equals(methodName)) {
                loginBusy = false;
                String error = "TapTap 登录失败";
                if (args != null && args.length > 0 && args[0] != null) {
                    Object message = tryInvoke(args[0], "getMessage");
                    error = String.valueOf(message);
                }
                sendLoginCallback(requestId, errorPayload(error, true));
            }
        }

        /**
         * Builds the account payload; loggedIn and ok both follow whether an account object
         * exists. Profile fields are read with safeInvokeString, so a missing getter gives "".
         * Only whether an access token exists is reported; the token itself is not put in the
         * payload.
         */
        private JSONObject accountPayload(boolean available, Object account, String error) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("available", available);
                payload.put("loggedIn", account != null);
                payload.put("ok", account != null);
                if (account != null) {
                    payload.put("openId", safeInvokeString(account, "getOpenId"));
                    payload.put("unionId", safeInvokeString(account, "getUnionId"));
                    payload.put("name", safeInvokeString(account, "getName"));
                    payload.put("avatar", safeInvokeString(account, "getAvatar"));
                    payload.put("hasAccessToken", tryInvoke(account, "getAccessToken") != null);
                }
                if (error != null && error.length() > 0) {
                    payload.put("error", error);
                }
            } catch (Exception ignored) {
            }
            return payload;
        }

        /**
         * An empty or null error is replaced by a fixed login-failed text, so the page always gets
         * some message.
         */
        private JSONObject errorPayload(String error, boolean available) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("available", available);
                payload.put("loggedIn", false);
                payload.put("ok", false);
                payload.put("error", error == null || error.length() == 0 ? "TapTap 登录失败" : error);
            } catch (Exception ignored) {
            }
            return payload;
        }

        /**
         * Same string-quoted resolve pattern as the ad bridge, aimed at
         * window.__tapTapLoginResolve; blank ids were already filtered in loginOnMain.
         */
        private void sendLoginCallback(final String requestId, JSONObject payload) {
            if (webView == null) {
                return;
            }
            final String script = "window.__tapTapLoginResolve&&window.__tapTapLoginResolve("
                    + JSONObject.quote(requestId)
                    + ","
                    + JSONObject.quote(payload.toString())
                    + ")";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
            });
        }

        /**
         * Null results and reflection failures both turn into "", so payload fields are always
         * strings.
         */
        private String safeInvokeString(Object target, String methodName) {
            Object value = tryInvoke(target, methodName);
            return value == null ? "" : String.valueOf(value);
        }

        /**
         * Same meta-data rules as the ad bridge: trimmed text, and "" when missing or unreadable.
         */
        private String getMetaString(String key) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return "";
                }
                Object value = info.metaData.get(key);
                return value == null ? "" : String.valueOf(value).trim();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Returns the fallback unless the key holds a real boolean.
         */
        private boolean getMetaBoolean(String key, boolean fallback) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return fallback;
                }
                return info.metaData.getBoolean(key, fallback);
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * Keeps the login proxy's Object methods working; the label only shows up in toString
         * output.
         */
        private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("toString".equals(name)) {
                return "TapTapLoginCallback";
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(name)) {
                return proxy == (args == null || args.length == 0 ? null : args[0]);
            }
            return null;
        }

        /**
         * Optional reflective call used for account getters and the error message; any failure
         * gives null.
         */
        private Object tryInvoke(Object target, String methodName, Object... args) {
            try {
                return invoke(target, methodName, args);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Static call when the target is a Class, such as the login class, otherwise an instance
         * call on the SDK object; failures reach the caller.
         */
        private Object invoke(Object target, String methodName, Object... args) throws Exception {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Object instance = target instanceof Class ? null : target;
            Method method = findMethod(type, methodName, args);
            if (method == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            method.setAccessible(true);
            return method.invoke(instance, convertArgs(method.getParameterTypes(), args));
        }

        /**
         * Name, argument count and compatibility must all fit; the first fitting public method
         * wins.
         */
        private Method findMethod(Class<?> type, String methodName, Object[] args) {
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != (args == null ? 0 : args.length)) {
                    continue;
                }
                if (argsCompatible(parameterTypes, args)) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Matching rules as in the ad bridge: null only for references, text or numbers for
         * numeric primitives, anything for String.
         */
        private boolean argsCompatible(Class<?>[] parameterTypes, Object[] args) {
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (value == null) {
                    if (type.isPrimitive()) {
                        return false;
                    }
                    continue;
                }
                if (type.isPrimitive()) {
                    if (type == boolean.class && (value instanceof Boolean || value instanceof String)) {
                        continue;
                    }
                    if ((type == int.class || type == long.class || type == float.class || type == double.class)
                            && (value instanceof Number || value instanceof String)) {
                        continue;
                    }
                    return false;
                }
                if (type == String.class || type.isAssignableFrom(value.getClass())) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * Brings arguments to the chosen method's parameter types before the call; non-scalar
         * values such as the activity or the scope array pass through unchanged.
         */
        private Object[] convertArgs(Class<?>[] parameterTypes, Object[] args) {
            Object[] converted = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (type == String.class && value != null) {
                    converted[i] = String.valueOf(value);
                } else if (type == int.class || type == Integer.class) {
                    converted[i] = toInt(value);
                } else if (type == long.class || type == Long.class) {
                    converted[i] = toLong(value);
                } else if (type == float.class || type == Float.class) {
                    converted[i] = (float) toDouble(value);
                } else if (type == double.class || type == Double.class) {
                    converted[i] = toDouble(value);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted[i] = toBoolean(value);
                } else {
                    converted[i] = value;
                }
            }
            return converted;
        }

        /**
         * Numbers are truncated; unparsable text gives 0.
         */
        private int toInt(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Long counterpart of toInt with the same 0 fallback.
         */
        private long toLong(Object value) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0L;
            }
        }

        /**
         * Shared by float and double parameters; 0 on bad input.
         */
        private double toDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0D;
            }
        }

        /**
         * True only for a Boolean true, "true" in any case, or "1".
         */
        private boolean toBoolean(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
        }
    }

    /**
     * Saves, loads and clears one cloud archive through the cloud save SDK. Every operation first
     * lists the archives and picks one with findTrialArchive, then creates, updates, downloads or
     * deletes it. Uploads write the payload to a private file on a background thread, and the SDK
     * calls run on the main thread. Results reach the page through
     * window.__tapTapCloudSaveResolve, and ensureInitialized, uploads and resetCloudCallback share
     * this bridge's lock.
     */
    private class TapTapCloudSaveBridge {
        private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
        private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
        private static final String META_REGION = "com.elriria.taptap.REGION";
        private static final String META_DEBUG = "com.elriria.taptap.DEBUG";
        /**
         * Name written into every uploaded archive and looked for when choosing which archive to
         * use.
         */
        private static final String ARCHIVE_NAME = "identity_seventh_day_trial";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean initialized = false;
        /**
         * Proxy registered with the SDK as its general cloud save callback; kept so it can be
         * unregistered, and null whenever the bridge is reset.
         */
        private Object cloudCallback = null;
        private String lastError = "";

        @JavascriptInterface
        public boolean isAvailable() {
            // Tries initialization if needed and reports whether it succeeded.
            return ensureInitialized();
        }

        @JavascriptInterface
        public String getStatus() {
            JSONObject result = new JSONObject();
            try {
                result.put("available", isAvailable());
                result.put("initialized", initialized);
                result.put("error", lastError);
            } catch (Exception ignored) {
            }
            return result.toString();
        }

        @JavascriptInterface
        public void uploadSave(final String requestId, final String payload, final String summary, final String extra) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadSaveInBackground(requestId, payload, summary, extra);
                }
            }).start();
        }

        @JavascriptInterface
        public void downloadLatest(final String requestId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fetchArchiveList(requestId);
                }
            });
        }

        @JavascriptInterface
        public void clearCloudSave(final String requestId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deleteFirstArchive(requestId);
                }
            });
        }

        /**
         * Synchronized because the upload thread and the main thread can both start
         * initialization, and it must not run twice at once.
         */
        private synchronized boolean ensureInitialized() {
            if (initialized) {
                return true;
            }
            return initializeIfPossible();
        }

        /**
         * Checks consent and the client id and token, initializes the SDK, checks that the cloud
         * save class exists and registers the general callback. Failures use the same error-text
         * rules as the other bridges.
         */
        private boolean initializeIfPossible() {
            try {
                if (!hasPrivacyConsent()) {
                    lastError = privacyConsentRequiredMessage();
                    return false;
                }
                String clientId = getMetaString(META_CLIENT_ID);
                String clientToken = getMetaString(META_CLIENT_TOKEN);
                if (clientId.length() == 0 || clientToken.length() == 0) {
                    lastError = "TapTap Client ID/Token is not configured.";
                    return false;
                }

                Object options = buildTapTapSdkOptions(clientId, clientToken);
                Class<?> sdkClass = Class.forName("com.taptap.sdk.core.TapTapSdk");
                invoke(sdkClass, "init", getApplication(), options);

                // Loading the class here turns a missing cloud save module into the
                // missing-classes message before any call is tried.
                Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
                registerCloudCallback();
                initialized = true;
                lastError = "";
                return true;
            } catch (ClassNotFoundException e) {
                lastError = "TapTap CloudSave SDK classes are missing. Add tap-core, tap-login and tap-cloudsave 4.10.2 before building the release APK.";
                initialized = false;
                return false;
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                initialized = false;
                return false;
            }
        }

        private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
            String region = getMetaString(META_REGION);
            boolean debug = getMetaBoolean(META_DEBUG, false);
            return createTapTapSdkOptions(clientId, clientToken, region, debug);
        }

        /**
         * Registers only once per initialized session. The handler answers just the Object
         * methods; every other call returns null and is ignored, because results come through the
         * per-request callbacks.
         */
        private void registerCloudCallback() throws Exception {
            if (cloudCallback != null) {
                return;
            }
            Class<?> callbackClass = Class.forName("com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback");
            cloudCallback = Proxy.newProxyInstance(
                    getClassLoader(),
                    new Class<?>[]{callbackClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                return handleProxyObjectMethod(proxy, method, args);
                            }
                            return null;
                        }
                    }
            );
            Class<?> cloudSaveClass = Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
            invoke(cloudSaveClass, "registerCloudSaveCallback", cloudCallback);
        }

        /**
         * Unregisters the callback if one exists and marks the bridge uninitialized, so the next
         * operation runs SDK init and registration again. Unregister failures are ignored.
         */
        private synchronized void resetCloudCallback() {
            try {
                if (cloudCallback != null) {
                    Class<?> cloudSaveClass = Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
                    invoke(cloudSaveClass, "unregisterCloudSaveCallback", cloudCallback);
                }
            } catch (Exception ignored) {
            }
            cloudCallback = null;
            initialized = false;
        }

        /**
         * Writes the payload as UTF-8 to a private file, builds the archive metadata and posts the
         * list-then-upload step to the main thread. It holds the bridge's lock for the whole
         * write, so a main-thread ensureInitialized call waits until it finishes. A null payload
         * is stored as empty, and write or metadata failures are reported as cloud_write_failed.
         */
        private synchronized void uploadSaveInBackground(final String requestId, String payload, String summary, String extra) {
            if (!ensureInitialized()) {
                sendCloudCallback(requestId, cloudPayload(false, "cloud_unavailable", lastError, null));
                return;
            }
            try {
                String safePayload = payload == null ? "" : payload;
                File cachedFile = new File(getCacheDir(), "identity_seventh_day_cloudsave.json");
                // openFileOutput always writes inside the app's files directory and only takes the
                // name from cachedFile, truncating any earlier copy, so the path handed on below
                // is built from getFilesDir.
                OutputStream output = openFileOutput(cachedFile.getName(), Context.MODE_PRIVATE);
                try {
                    output.write(safePayload.getBytes(StandardCharsets.UTF_8));
                } finally {
                    output.close();
                }
                File filesFile = new File(getFilesDir(), cachedFile.getName());
                final Object metadata = buildArchiveMetadata(summary, extra, safePayload);
                final String filePath = filesFile.getAbsolutePath();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchArchiveListThenUpload(requestId, metadata, filePath);
                    }
                });
            } catch (Exception e) {
                sendCloudCallback(requestId, cloudPayload(
                        false,
                        "cloud_write_failed",
                        e.getMessage() == null ? String.valueOf(e) : e.getMessage(),
                        null
                ));
            }
        }

        /**
         * Builds the archive metadata with the fixed archive name, the trimmed summary or a
         * default, and the extra text. The playtime is derived from the payload length by integer
         * division by 64, so 6400 characters give 100 and 63 give 0.
         */
        private Object buildArchiveMetadata(String summary, String extra, String payload) throws Exception {
            Class<?> builderClass = Class.forName("com.taptap.sdk.cloudsave.ArchiveMetadata$Builder");
            Object builder = builderClass.getDeclaredConstructor().newInstance();
            invoke(builder, "setName", ARCHIVE_NAME);
            invoke(builder, "setSummary", summary == null || summary.trim().length() == 0 ? "第七天试玩存档" : summary.trim());
            invoke(builder, "setExtra", extra == null ? "" : extra);
            invoke(builder, "setPlaytime", Math.max(0, payload.length() / 64));
            return invoke(builder, "build");
        }

        /**
         * Lists the archives and then updates the chosen one or creates a new one when none is
         * found. A list error also leads to a create, so an upload goes ahead even when the list
         * cannot be read.
         */
        private void fetchArchiveListThenUpload(final String requestId, final Object metadata, final String filePath) {
            try {
                Class<?> cloudSaveClass = Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
                Object callback = newCloudRequestCallback(requestId, new CloudRequestHandler() {
                    @Override
                    public void onArchiveList(List<?> archives) {
                        Object archive = findTrialArchive(archives);
                        if (archive == null) {
                            createArchive(requestId, metadata, filePath);
                        } else {
                            updateArchive(requestId, archive, metadata, filePath);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        createArchive(requestId, metadata, filePath);
                    }
                });
                invoke(cloudSaveClass, "getArchiveList", callback);
            } catch (Exception e) {
                sendCloudCallback(requestId, cloudPayload(
                        false,
                        "cloud_list_failed",
                        e.getMessage() == null ? String.valueOf(e) : e.getMessage(),
                        null
                ));
            }
        }

        /**
         * Lists the archives and downloads the chosen one. An empty list is answered as
         * cloud_empty with ok false, and failures to start the list call as cloud_list_failed.
         */
        private void fetchArchiveList(final String requestId) {
            if (!ensureInitialized()) {
                sendCloudCallback(requestId, cloudPayload(false, "cloud_unavailable", lastError, null));
                return;
            }
            try {
                Class<?> cloudSaveClass = Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
                Object callback = newCloudRequestCallback(requestId, new CloudRequestHandler() {
                    @Override
                    public void onArchiveList(List<?> archives) {
                        Object archive = findTrialArchive(archives);
                        if (archive == null) {
                            sendCloudCallback(requestId, cloudPayload(false, "cloud_empty", "没有云存档", null));
                        } else {
                            downloadArchive(requestId, archive);
                        }
                    }
                });
                invoke(cloudSaveClass, "getArchiveList", callback);
            } catch (Exception e) {
                sendCloudCallback(requestId, cloudPayload(
                        false,
                        "cloud_list_failed",
                        e.getMessage() == null ? String.valueOf(e) : e.getMessage(),
                        null
                ));
            }
        }

        /**
         * Lists the archives and deletes the chosen one by its uuid. The delete's own callback has
         * no handler, so its success or error goes straight to the page.
         */
        private void deleteFirstArchive(final String requestId) {
            if (!ensureInitialized()) {
                sendCloudCallback(requestId, cloudPayload(false, "cloud_unavailable", lastError, null));
                return;
            }
            try {
                Class<?> cloudSaveClass = Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
                Object callback = newCloudRequestCallback(requestId, new CloudRequestHandler() {
                    @Override
                    public void onArchiveList(List<?> archives) {
                        Object archive = findTrialArchive(archives);
                        if (archive == null) {
                            sendCloudCallback(requestId, cloudPayload(true, "cloud_empty", "没有云存档", null));
                            return;
                        }
                        try {
                            // cloudSaveClass is captured from the enclosing method, which Java
                            // allows because it is effectively final.
                            invoke(cloudSaveClass, "deleteArchive", safeInvokeString(archive, "getUuid"), newCloudRequestCallback(requestId, null));
                        } catch (Exception e) {
                            sendCloudCallback(requestId, cloudPayload(
                                    false,
                                    "cloud_delete_failed",
                                    e.getMessage() == null ? String.valueOf(e) : e.getMessage(),
                                    null
                            ));
                        }
                    }
                });
                invoke(cloudSaveClass, "getArchiveList", callback);
            } catch (Exception e) {
                sendCloudCallback(requestId, cloudPayload(
                        false,
                        "cloud_list_failed",
                        e.getMessage() == null ? String.valueOf(e) : e.getMessage(),
                        null
                ));
            }
        }

        /**
         * Creates a new archive from the metadata and the written file path; the third argument is
         * passed as null. Results and errors go straight to the page through a callback without a
         * handler.
         */
        private void createArchive(String requestId, Object metadata, String filePath) {
            try {
                Class<?> cloudSaveClass = Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
                Object callback = newCloudRequestCallback(requestId, null);
                invoke(cloudSaveClass, "createArchive", metadata, filePath, null, callback);
            } catch (Exception e) {
                sendCloudCallback(requestId, cloudPayload(
                        false,
                        "cloud_create_failed",
                        e.getMessage() == null ? String.valueOf(e) : e.getMessage(),
                        null
                ));
            }
        }

        /**
         * Replaces the chosen archive, found by its uuid, with the new metadata and file; the call
         * mirrors createArchive apart from the uuid.
         */
        private void updateArchive(String requestId, Object archive, Object metadata, String filePath) {
            try {
                Class<?> cloudSaveClass = Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
                Object callback = newCloudRequestCallback(requestId, null);
                invoke(cloudSaveClass, "updateArchive", safeInvokeString(archive, "getUuid"), metadata, filePath, null, callback);
            } catch (Exception e) {
                sendCloudCallback(requestId, cloudPayload(
                        false,
                        "cloud_update_failed",
                        e.getMessage() == null ? String.valueOf(e) : e.getMessage(),
                        null
                ));
            }
        }

        /**
         * Asks for the chosen archive's data by its uuid and file id and sends the bytes back
         * decoded as UTF-8 text under data.payload; null bytes give an empty payload.
         */
        private void downloadArchive(final String requestId, Object archive) {
            try {
                Class<?> cloudSaveClass = Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
                Object callback = newCloudRequestCallback(requestId, new CloudRequestHandler() {
                    @Override
                    public void onArchiveData(byte[] data) {
                        JSONObject extra = new JSONObject();
                        try {
                            extra.put("payload", new String(data == null ? new byte[0] : data, StandardCharsets.UTF_8));
                        } catch (Exception ignored) {
                        }
                        sendCloudCallback(requestId, cloudPayload(true, "cloud_downloaded", "云存档已下载", extra));
                    }
                });
                invoke(
                        cloudSaveClass,
                        "getArchiveData",
                        safeInvokeString(archive, "getUuid"),
                        safeInvokeString(archive, "getFileId"),
                        callback
                );
            } catch (Exception e) {
                sendCloudCallback(requestId, cloudPayload(
                        false,
                        "cloud_download_failed",
                        e.getMessage() == null ? String.valueOf(e) : e.getMessage(),
                        null
                ));
            }
        }

        // Prefers the archive named ARCHIVE_NAME, otherwise the first non-null archive.
        private Object findTrialArchive(List<?> archives) {
            if (archives == null) {
                return null;
            }
            Object fallback = null;
            for (Object archive : archives) {
                if (archive == null) {
                    continue;
                }
                if (fallback == null) {
                    fallback = archive;
                }
                String name = safeInvokeString(archive, "getName");
                if (ARCHIVE_NAME.equals(name)) {
                    return archive;
                }
            }
            return fallback;
        }

        /**
         * Builds a per-request proxy for the SDK's request callback and routes its calls by name.
         * Errors go to the handler when there is one, otherwise straight to the page as
         * "cloud_error_" plus the code, so code 404 gives cloud_error_404. List and data results
         * are only used through a handler. Created, updated and deleted results are always sent to
         * the page with the archive's details.
         */
        private Object newCloudRequestCallback(final String requestId, final CloudRequestHandler handler) throws Exception {
            Class<?> callbackClass = Class.forName("com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback");
            return Proxy.newProxyInstance(
                    getClassLoader(),
                    new Class<?>[]{callbackClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                return handleProxyObjectMethod(proxy, method, args);
                            }
                            String methodName = method.getName();
                            if ("onRequestError".equals(methodName)) {
                                // toInt turns a missing or non-numeric code into 0.
                                int code = args != null && args.length > 0 ? toInt(args[0]) : 0;
                                String message = args != null && args.length > 1
                                        ? String.valueOf(args[1])
                                        : "云存档请求失败";
                                if (handler != null) {
                                    handler.onError(code, message);
                                } else {
                                    sendCloudCallback(requestId, cloudPayload(false, "cloud_error_" + code, message, null));
                                }
                                return null;
                            }
                            if ("onArchiveListResult".equals(methodName)) {
                                if (handler != null) {
                                    // Anything that is not a List arrives at the handler as null,
                                    // which findTrialArchive treats as no archives.
                                    List<?> archives = args != null && args.length > 0 && args[0] instanceof List
                                            ? (List<?>) args[0]
                                            : null;
                                    handler.onArchiveList(archives);
                                }
                                return null;
                            }
                            if ("onArchiveDataResult".equals(methodName)) {
                                if (handler != null) {
                                    byte[] data = args != null && args.length > 0 && args[0] instanceof byte[]
                                            ? (byte[]) args[0]
                                            : null;
                                    handler.onArchiveData(data);
                                }
                                return null;
                            }
                            if ("onArchiveCreated".equals(methodName)
                                    || "onArchiveUpdated".equals(methodName)
                                    || "onArchiveDeleted".equals(methodName)) {
                                JSONObject data = archivePayload(args != null && args.length > 0 ? args[0] : null);
                                sendCloudCallback(requestId, cloudPayload(true, methodName, "云存档已同步", data));
                            }
                            return null;
                        }
                    }
            );
        }

        /**
         * Copies the archive's identifying fields into JSON; a null archive gives an empty object,
         * and missing getters give empty strings.
         */
        private JSONObject archivePayload(Object archive) {
            JSONObject payload = new JSONObject();
            if (archive == null) {
                return payload;
            }
            try {
                payload.put("uuid", safeInvokeString(archive, "getUuid"));
                payload.put("fileId", safeInvokeString(archive, "getFileId"));
                payload.put("name", safeInvokeString(archive, "getName"));
                payload.put("summary", safeInvokeString(archive, "getSummary"));
            } catch (Exception ignored) {
            }
            return payload;
        }

        /**
         * available reflects initialized when the payload is built, so results after a reset
         * report false; null code and message become "".
         */
        private JSONObject cloudPayload(boolean ok, String code, String message, JSONObject data) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("ok", ok);
                payload.put("available", initialized);
                payload.put("code", code == null ? "" : code);
                payload.put("message", message == null ? "" : message);
                if (data != null) {
                    payload.put("data", data);
                }
            } catch (Exception ignored) {
            }
            return payload;
        }

        /**
         * Unlike the ad and login senders, the blank-id check lives here because several entry
         * points skip it. The script is built inside the posted task, after the WebView check.
         */
        private void sendCloudCallback(final String requestId, final JSONObject payload) {
            if (requestId == null || requestId.trim().length() == 0 || webView == null) {
                return;
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) {
                        return;
                    }
                    final String script = "window.__tapTapCloudSaveResolve&&window.__tapTapCloudSaveResolve("
                            + JSONObject.quote(requestId)
                            + ","
                            + JSONObject.quote(payload.toString())
                            + ")";
                    webView.evaluateJavascript(script, null);
                }
            });
        }

        private String safeInvokeString(Object target, String methodName) {
            Object value = tryInvoke(target, methodName);
            return value == null ? "" : String.valueOf(value);
        }

        /**
         * Base class with empty defaults, so each request overrides only the results it handles; a
         * call it does not override does nothing.
         */
        private abstract class CloudRequestHandler {
            void onArchiveList(List<?> archives) {
            }

            void onArchiveData(byte[] data) {
            }

            void onError(int code, String message) {
            }
        }

        /**
         * Same meta-data rules as the other bridges: trimmed text, "" when missing.
         */
        private String getMetaString(String key) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return "";
                }
                Object value = info.metaData.get(key);
                return value == null ? "" : String.valueOf(value).trim();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Fallback unless the key holds a real boolean.
         */
        private boolean getMetaBoolean(String key, boolean fallback) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return fallback;
                }
                return info.metaData.getBoolean(key, fallback);
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * Keeps both cloud save proxies' Object methods working with the identity-based answers
         * described for the ad bridge.
         */
        private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("toString".equals(name)) {
                return "TapTapCloudSaveCallback";
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(name)) {
                return proxy == (args == null || args.length == 0 ? null : args[0]);
            }
            return null;
        }

        /**
         * Optional call used for archive getters; failures give null.
         */
        private Object tryInvoke(Object target, String methodName, Object... args) {
            try {
                return invoke(target, methodName, args);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Static call on the cloud save class when given a Class, instance call otherwise.
         */
        private Object invoke(Object target, String methodName, Object... args) throws Exception {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Object instance = target instanceof Class ? null : target;
            Method method = findMethod(type, methodName, args);
            if (method == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            method.setAccessible(true);
            return method.invoke(instance, convertArgs(method.getParameterTypes(), args));
        }

        /**
         * The first public method whose name, arity and argument types fit is used.
         */
        private Method findMethod(Class<?> type, String methodName, Object[] args) {
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != (args == null ? 0 : args.length)) {
                    continue;
                }
                if (argsCompatible(parameterTypes, args)) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Null is allowed only for reference parameters, which lets createArchive and
         * updateArchive pass their null argument.
         */
        private boolean argsCompatible(Class<?>[] parameterTypes, Object[] args) {
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (value == null) {
                    if (type.isPrimitive()) {
                        return false;
                    }
                    continue;
                }
                if (type.isPrimitive()) {
                    if (type == boolean.class && (value instanceof Boolean || value instanceof String)) {
                        continue;
                    }
                    if ((type == int.class || type == long.class || type == float.class || type == double.class)
                            && (value instanceof Number || value instanceof String)) {
                        continue;
                    }
                    return false;
                }
                if (type == String.class || type.isAssignableFrom(value.getClass())) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * Converts arguments to the parameter types; the metadata object and callback proxy pass
         * through unchanged.
         */
        private Object[] convertArgs(Class<?>[] parameterTypes, Object[] args) {
            Object[] converted = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (type == String.class && value != null) {
                    converted[i] = String.valueOf(value);
                } else if (type == int.class || type == Integer.class) {
                    converted[i] = toInt(value);
                } else if (type == long.class || type == Long.class) {
                    converted[i] = toLong(value);
                } else if (type == float.class || type == Float.class) {
                    converted[i] = (float) toDouble(value);
                } else if (type == double.class || type == Double.class) {
                    converted[i] = toDouble(value);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted[i] = toBoolean(value);
                } else {
                    converted[i] = value;
                }
            }
            return converted;
        }

        /**
         * Used for request error codes, so a missing or non-numeric code becomes 0.
         */
        private int toInt(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Long parse with 0 fallback.
         */
        private long toLong(Object value) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0L;
            }
        }

        /**
         * Double parse with 0 fallback, also used for float parameters.
         */
        private double toDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0D;
            }
        }

        /**
         * True only for Boolean true, "true" in any case, or "1".
         */
        private boolean toBoolean(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
        }
    }

    /**
     * Unlocks and advances achievements and opens the achievement screen. The SDK reports results
     * through one registered callback, not per call, so the bridge keeps a single pending request,
     * and each result is sent to whichever request is pending then. A newer unlock or increment
     * replaces the pending request before the earlier one's result arrives.
     */
    private class TapTapAchievementBridge {
        private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
        private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
        private static final String META_REGION = "com.elriria.taptap.REGION";
        private static final String META_DEBUG = "com.elriria.taptap.DEBUG";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean initialized = false;
        /**
         * Id of the request waiting for the next callback result; empty means results are dropped.
         */
        private String pendingRequestId = "";
        /**
         * Achievement id sent with the pending request, echoed back in its result.
         */
        private String pendingAchievementId = "";
        private String lastError = "";

        @JavascriptInterface
        public boolean isAvailable() {
            // Tries initialization if needed and reports whether it succeeded.
            return ensureInitialized();
        }

        @JavascriptInterface
        public String getStatus() {
            JSONObject result = new JSONObject();
            try {
                result.put("available", isAvailable());
                result.put("initialized", initialized);
                result.put("error", lastError);
            } catch (Exception ignored) {
            }
            return result.toString();
        }

        @JavascriptInterface
        public void unlock(final String requestId, final String achievementId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateAchievementOnMain(requestId, achievementId, 0, true);
                }
            });
        }

        @JavascriptInterface
        public void increment(final String requestId, final String achievementId, final int steps) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateAchievementOnMain(requestId, achievementId, steps, false);
                }
            });
        }

        @JavascriptInterface
        public String showAchievements() {
            JSONObject result = new JSONObject();
            try {
                if (!ensureInitialized()) {
                    result.put("ok", false);
                    result.put("error", lastError);
                    return result.toString();
                }
                Class<?> achievementClass = Class.forName("com.taptap.sdk.achievement.TapTapAchievement");
                invoke(achievementClass, "showAchievements");
                result.put("ok", true);
            } catch (Exception e) {
                try {
                    result.put("ok", false);
                    result.put("error", e.getMessage() == null ? String.valueOf(e) : e.getMessage());
                } catch (Exception ignored) {
                }
            }
            return result.toString();
        }

        @JavascriptInterface
        public void setToastEnable(boolean enable) {
            try {
                if (!ensureInitialized()) {
                    return;
                }
                Class<?> achievementClass = Class.forName("com.taptap.sdk.achievement.TapTapAchievement");
                invoke(achievementClass, "setToastEnable", enable);
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
            }
        }

        /**
         * Validates the request, sets it as pending and calls unlock or increment. A blank request
         * id is dropped, a missing achievement id is answered with code 80020, a failed
         * initialization with 80000, and a reflection failure with 80100 after clearing the
         * pending request. Otherwise the answer waits for the registered callback.
         */
        private void updateAchievementOnMain(String requestId, String achievementId, int steps, boolean unlock) {
            String id = achievementId == null ? "" : achievementId.trim();
            if (requestId == null || requestId.trim().length() == 0) {
                return;
            }
            if (id.length() == 0) {
                sendAchievementCallback(requestId, achievementPayload(false, 80020, id, "缺少 TapTap 成就 ID", null));
                return;
            }
            if (!ensureInitialized()) {
                sendAchievementCallback(requestId, achievementPayload(false, 80000, id, lastError, null));
                return;
            }
            // Set before the SDK call so a result delivered during that call still finds the
            // request.
            pendingRequestId = requestId;
            pendingAchievementId = id;
            try {
                Class<?> achievementClass = Class.forName("com.taptap.sdk.achievement.TapTapAchievement");
                if (unlock) {
                    invoke(achievementClass, "unlock", id);
                } else {
                    // Steps are raised to at least 1, so 0 or −3 both advance by 1.
                    invoke(achievementClass, "increment", id, Math.max(1, steps));
                }
            } catch (Exception e) {
                pendingRequestId = "";
                pendingAchievementId = "";
                sendAchievementCallback(requestId, achievementPayload(
                        false,
                        80100,
                        id,
                        e.getMessage() == null ? String.valueOf(e) : e.getMessage(),
                        null
                ));
            }
        }

        private boolean ensureInitialized() {
            if (initialized) {
                return true;
            }
            return initializeIfPossible();
        }

        /**
         * Checks consent and the client id and token, then initializes the SDK with the
         * achievement options and registers the result callback before the final class check.
         * Failures use the same error-text rules as the other bridges.
         */
        private boolean initializeIfPossible() {
            try {
                if (!hasPrivacyConsent()) {
                    lastError = privacyConsentRequiredMessage();
                    return false;
                }
                String clientId = getMetaString(META_CLIENT_ID);
                String clientToken = getMetaString(META_CLIENT_TOKEN);
                if (clientId.length() == 0 || clientToken.length() == 0) {
                    lastError = "TapTap Client ID/Token is not configured.";
                    return false;
                }

                Object options = buildTapTapSdkOptions(clientId, clientToken);
                Object achievementOptions = buildAchievementOptions();
                initTapSdkWithAchievement(options, achievementOptions);
                registerAchievementCallback();
                Class.forName("com.taptap.sdk.achievement.TapTapAchievement");
                initialized = true;
                lastError = "";
                return true;
            } catch (ClassNotFoundException e) {
                lastError = "TapTap Achievement SDK classes are missing. Add tap-core, tap-login and tap-achievement 4.10.2 before building the release APK.";
                initialized = false;
                return false;
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                initialized = false;
                return false;
            }
        }

        private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
            String region = getMetaString(META_REGION);
            boolean debug = getMetaBoolean(META_DEBUG, false);
            return createTapTapSdkOptions(clientId, clientToken, region, debug);
        }

        /**
         * Uses a one-boolean constructor with true when there is one, otherwise the no-argument
         * constructor followed by an optional toast setter.
         */
        private Object buildAchievementOptions() throws Exception {
            Class<?> optionsClass = Class.forName("com.taptap.sdk.achievement.options.TapTapAchievementOptions");
            try {
                return optionsClass.getConstructor(boolean.class).newInstance(true);
            } catch (NoSuchMethodException ignored) {
                Object options = optionsClass.getDeclaredConstructor().newInstance();
                tryInvoke(options, "setEnableToast", true);
                return options;
            }
        }

        /**
         * Looks for a three-parameter init that takes extra feature options, either as an array or
         * as a single value, and passes the achievement options in it. An array parameter gets a
         * one-element array of its own component type, and Array.set throws if the options do not
         * fit that type. Without such an overload it falls back to the plain two-argument init.
         */
        private void initTapSdkWithAchievement(Object options, Object achievementOptions) throws Exception {
            Class<?> sdkClass = Class.forName("com.taptap.sdk.core.TapTapSdk");
            for (Method method : sdkClass.getMethods()) {
                if (!"init".equals(method.getName())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 3 && params[2].isArray()) {
                    Class<?> componentType = params[2].getComponentType();
                    Object features = Array.newInstance(componentType, 1);
                    Array.set(features, 0, achievementOptions);
                    method.invoke(null, getApplication(), options, features);
                    return;
                }
                if (params.length == 3 && params[2].isAssignableFrom(achievementOptions.getClass())) {
                    method.invoke(null, getApplication(), options, achievementOptions);
                    return;
                }
            }
            invoke(sdkClass, "init", getApplication(), options);
        }

        /**
         * Registers one proxy for all achievement results. Success arguments are read as a code
         * and a result object. Failure arguments are read as an achievement id, a code that
         * defaults to 80100, and a message. Both go to sendAchievementResult.
         */
        private void registerAchievementCallback() throws Exception {
            Class<?> callbackClass = Class.forName("com.taptap.sdk.achievement.TapAchievementCallback");
            Object callback = Proxy.newProxyInstance(
                    getClassLoader(),
                    new Class<?>[]{callbackClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                return handleProxyObjectMethod(proxy, method, args);
                            }
                            String name = method.getName();
                            if ("onAchievementSuccess".equals(name)) {
                                int code = args != null && args.length > 0 ? toInt(args[0]) : 0;
                                Object result = args != null && args.length > 1 ? args[1] : null;
                                sendAchievementResult(true, code, "", result);
                            } else if ("onAchievementFailure".equals(name)) {
                                String result = args != null && args.length > 0 ? String.valueOf(args[0]) : "";
                                int code = args != null && args.length > 1 ? toInt(args[1]) : 80100;
                                String message = args != null && args.length > 2
                                        ? String.valueOf(args[2])
                                        : "成就状态更新失败";
                                sendAchievementResult(false, code, message, result);
                            }
                            return null;
                        }
                    }
            );
            Class<?> achievementClass = Class.forName("com.taptap.sdk.achievement.TapTapAchievement");
            invoke(achievementClass, "registerCallback", callback);
        }

        /**
         * Hands a callback result to the pending request and clears it, so each request gets one
         * answer and results with nothing pending are dropped. A String result carries no details,
         * and then the result text is used as the achievement id only if the pending one is empty.
         * Other results are expanded by achievementResultPayload.
         */
        private void sendAchievementResult(boolean ok, int code, String message, Object result) {
            final String requestId = pendingRequestId;
            if (requestId == null || requestId.length() == 0) {
                return;
            }
            String achievementId = pendingAchievementId;
            pendingRequestId = "";
            pendingAchievementId = "";
            if (result instanceof String) {
                sendAchievementCallback(requestId, achievementPayload(
                        ok,
                        code,
                        achievementId.length() == 0 ? String.valueOf(result) : achievementId,
                        message,
                        null
                ));
                return;
            }
            sendAchievementCallback(requestId, achievementPayload(ok, code, achievementId, message, achievementResultPayload(result)));
        }

        /**
         * Copies the result object's id, name, type and current steps; a missing getter gives ""
         * or 0.
         */
        private JSONObject achievementResultPayload(Object result) {
            JSONObject extra = new JSONObject();
            if (result == null) {
                return extra;
            }
            try {
                extra.put("achievementId", safeInvokeString(result, "getAchievementId"));
                extra.put("achievementName", safeInvokeString(result, "getAchievementName"));
                extra.put("achievementType", safeInvokeString(result, "getAchievementType"));
                extra.put("currentSteps", safeInvokeInt(result, "getCurrentSteps"));
            } catch (Exception ignored) {
            }
            return extra;
        }

        /**
         * Builds the payload sent to window.__tapTapAchievementResolve; the message goes through
         * achievementMessage, so a code without explicit text still gets a readable one.
         */
        private JSONObject achievementPayload(boolean ok, int code, String achievementId, String message, JSONObject result) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("ok", ok);
                payload.put("available", initialized);
                payload.put("code", code);
                payload.put("achievementId", achievementId == null ? "" : achievementId);
                payload.put("message", achievementMessage(code, message));
                if (result != null) {
                    payload.put("result", result);
                }
            } catch (Exception ignored) {
            }
            return payload;
        }

        /**
         * An explicit message wins. Otherwise each code listed here has fixed text, and any other
         * code, such as 12345, gets a generic prefix followed by the number.
         */
        private String achievementMessage(int code, String message) {
            if (message != null && message.length() > 0) {
                return message;
            }
            if (code == 70001) {
                return "成就已解锁";
            }
            if (code == 70002) {
                return "成就进度已更新";
            }
            if (code == 80000) {
                return "成就 SDK 未初始化";
            }
            if (code == 80001) {
                return "当前区域不支持成就系统";
            }
            if (code == 80002) {
                return "请先登录 TapTap";
            }
            if (code == 80010) {
                return "TapTap 登录已失效，请重新登录";
            }
            if (code == 80020) {
                return "成就参数无效";
            }
            if (code == 80030) {
                return "网络异常，成就更新失败";
            }
            return "成就状态：" + code;
        }

        /**
         * Same quoted resolve pattern, aimed at window.__tapTapAchievementResolve; blank ids were
         * already filtered in updateAchievementOnMain.
         */
        private void sendAchievementCallback(final String requestId, JSONObject payload) {
            if (webView == null) {
                return;
            }
            final String script = "window.__tapTapAchievementResolve&&window.__tapTapAchievementResolve("
                    + JSONObject.quote(requestId)
                    + ","
                    + JSONObject.quote(payload.toString())
                    + ")";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
            });
        }

        /**
         * Same meta-data rules as the other bridges.
         */
        private String getMetaString(String key) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return "";
                }
                Object value = info.metaData.get(key);
                return value == null ? "" : String.valueOf(value).trim();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Fallback unless the key holds a real boolean.
         */
        private boolean getMetaBoolean(String key, boolean fallback) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return fallback;
                }
                return info.metaData.getBoolean(key, fallback);
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * Calls invoke directly and catches here, with the same result as the tryInvoke-based
         * versions elsewhere: "" on null or failure.
         */
        private String safeInvokeString(Object target, String methodName) {
            try {
                Object value = invoke(target, methodName);
                return value == null ? "" : String.valueOf(value);
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Reads a getter as an int; a failure gives 0, and so does a null result, through toInt.
         */
        private int safeInvokeInt(Object target, String methodName) {
            try {
                return toInt(invoke(target, methodName));
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Object methods for the achievement callback proxy.
         */
        private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("toString".equals(name)) {
                return "TapTapAchievementCallback";
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(name)) {
                return proxy == (args == null || args.length == 0 ? null : args[0]);
            }
            return null;
        }

        /**
         * Optional call used for the toast setter; failures give null.
         */
        private Object tryInvoke(Object target, String methodName, Object... args) {
            try {
                return invoke(target, methodName, args);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Static call on the achievement class when given a Class, instance call otherwise.
         */
        private Object invoke(Object target, String methodName, Object... args) throws Exception {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Object instance = target instanceof Class ? null : target;
            Method method = findMethod(type, methodName, args);
            if (method == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            method.setAccessible(true);
            return method.invoke(instance, convertArgs(method.getParameterTypes(), args));
        }

        /**
         * First fitting public method by name, arity and argument types.
         */
        private Method findMethod(Class<?> type, String methodName, Object[] args) {
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != (args == null ? 0 : args.length)) {
                    continue;
                }
                if (argsCompatible(parameterTypes, args)) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Same matching rules as the other bridges; the int steps argument is accepted as a
         * Number.
         */
        private boolean argsCompatible(Class<?>[] parameterTypes, Object[] args) {
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (value == null) {
                    if (type.isPrimitive()) {
                        return false;
                    }
                    continue;
                }
                if (type.isPrimitive()) {
                    if (type == boolean.class && (value instanceof Boolean || value instanceof String)) {
                        continue;
                    }
                    if ((type == int.class || type == long.class || type == float.class || type == double.class)
                            && (value instanceof Number || value instanceof String)) {
                        continue;
                    }
                    return false;
                }
                if (type == String.class || type.isAssignableFrom(value.getClass())) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * Converts arguments to the parameter types; the boxed steps value becomes an int.
         */
        private Object[] convertArgs(Class<?>[] parameterTypes, Object[] args) {
            Object[] converted = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (type == String.class && value != null) {
                    converted[i] = String.valueOf(value);
                } else if (type == int.class || type == Integer.class) {
                    converted[i] = toInt(value);
                } else if (type == long.class || type == Long.class) {
                    converted[i] = toLong(value);
                } else if (type == float.class || type == Float.class) {
                    converted[i] = (float) toDouble(value);
                } else if (type == double.class || type == Double.class) {
                    converted[i] = toDouble(value);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted[i] = toBoolean(value);
                } else {
                    converted[i] = value;
                }
            }
            return converted;
        }

        /**
         * Used for result codes and steps; null or unparsable values give 0.
         */
        private int toInt(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Long parse with 0 fallback.
         */
        private long toLong(Object value) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0L;
            }
        }

        /**
         * Double parse with 0 fallback.
         */
        private double toDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0D;
            }
        }

        /**
         * True only for Boolean true, "true" in any case, or "1".
         */
        private boolean toBoolean(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
        }
    }

    /**
     * Shares content to the store client and opens its review page. share runs on the main thread
     * and answers through window.__tapTapSocialResolve, while openReview answers synchronously
     * with a JSON string. Both share and review classes must exist for initialization to succeed.
     */
    private class TapTapSocialBridge {
        private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
        private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
        private static final String META_REGION = "com.elriria.taptap.REGION";
        private static final String META_DEBUG = "com.elriria.taptap.DEBUG";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean initialized = false;
        private String lastError = "";

        @JavascriptInterface
        public boolean isAvailable() {
            return ensureInitialized();
        }

        @JavascriptInterface
        public String getStatus() {
            JSONObject result = new JSONObject();
            try {
                result.put("available", isAvailable());
                result.put("initialized", initialized);
                result.put("error", lastError);
            } catch (Exception ignored) {
            }
            return result.toString();
        }

        @JavascriptInterface
        public void share(final String requestId, final String optionsJson) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    shareOnMain(requestId, optionsJson);
                }
            });
        }

        @JavascriptInterface
        public String openReview() {
            JSONObject result = new JSONObject();
            try {
                if (!ensureInitialized()) {
                    result.put("ok", false);
                    result.put("error", lastError);
                    return result.toString();
                }
                Class<?> reviewClass = Class.forName("com.taptap.sdk.review.TapTapReview");
                invoke(reviewClass, "openReview");
                result.put("ok", true);
            } catch (Exception e) {
                try {
                    result.put("ok", false);
                    result.put("error", e.getMessage() == null ? String.valueOf(e) : e.getMessage());
                } catch (Exception ignored) {
                }
            }
            return result.toString();
        }

        /**
         * Builds and sends a share from the options JSON. The title and text default to built-in
         * strings, while hashtags, group label, fail URL and images are added only when present.
         * Any failure, including invalid JSON, is reported with code −99, and a failed
         * initialization with −2. The share call's result is read as the result code.
         */
        private void shareOnMain(String requestId, String optionsJson) {
            if (!ensureInitialized()) {
                sendSocialCallback(requestId, socialPayload(false, -2, lastError));
                return;
            }
            try {
                JSONObject options = new JSONObject(optionsJson == null ? "{}" : optionsJson);
                Class<?> builderClass = Class.forName("com.taptap.sdk.share.TapTapShareBuilder");
                Object builder = builderClass.getDeclaredConstructor().newInstance();
                invoke(builder, "addTitle", options.optString("title", "她替我活到第七天"));
                invoke(builder, "addContents", options.optString("content", "我在第七天之前，推开了一场关于身份的雨。"));

                // hashtagIds is preferred, with hashtag as the fallback key; the same pattern
                // applies to groupLabelId and group.
                String hashtags = options.optString("hashtagIds", options.optString("hashtag", ""));
                if (hashtags.length() > 0) {
                    invoke(builder, "addHashtagIds", hashtags);
                }
                String groupLabelId = options.optString("groupLabelId", options.optString("group", ""));
                if (groupLabelId.length() > 0) {
                    invoke(builder, "addGroupLabelId", groupLabelId);
                }
                String failUrl = options.optString("failUrl", "");
                if (failUrl.length() > 0) {
                    invoke(builder, "addFailUrl", failUrl);
                }
                JSONArray imagePaths = options.optJSONArray("imagePaths");
                if (imagePaths != null && imagePaths.length() > 0) {
                    ArrayList<Uri> uris = imageUris(imagePaths);
                    // Passed as an ArrayList; argsCompatible only accepts it when the builder's
                    // parameter type is assignable from ArrayList.
                    invoke(builder, "addFooterImageUrls", uris);
                }

                Object shareBuilder = invoke(builder, "build");
                Object shareResult = invoke(shareBuilder, "share", MainActivity.this);
                // The share result is read as an int code; a non-numeric or null result reads as
                // 0.
                int code = toInt(shareResult);
                sendSocialCallback(requestId, socialPayload(code == 0, code, shareMessage(code)));
            } catch (Exception e) {
                sendSocialCallback(requestId, socialPayload(false, -99, e.getMessage() == null ? String.valueOf(e) : e.getMessage()));
            }
        }

        private ArrayList<Uri> imageUris(JSONArray imagePaths) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < imagePaths.length() && i < 9; i++) {
                String path = imagePaths.optString(i, "");
                if (path.length() == 0) {
                    continue;
                }
                if (path.startsWith("content://") || path.startsWith("file://")) {
                    uris.add(Uri.parse(path));
                } else {
                    uris.add(Uri.fromFile(new File(path)));
                }
            }
            return uris;
        }

        /**
         * Code 0 and −1 have their own texts; every other code shares one generic text.
         */
        private String shareMessage(int code) {
            if (code == 0) {
                return "分享成功";
            }
            if (code == -1) {
                return "未安装 TapTap 客户端";
            }
            return "TapTap 客户端暂不支持分享";
        }

        private boolean ensureInitialized() {
            if (initialized) {
                return true;
            }
            return initializeIfPossible();
        }

        /**
         * Checks consent and the client id and token, initializes the SDK, then loads the share
         * and review classes so a missing module fails here with the missing-classes message.
         */
        private boolean initializeIfPossible() {
            try {
                if (!hasPrivacyConsent()) {
                    lastError = privacyConsentRequiredMessage();
                    return false;
                }
                String clientId = getMetaString(META_CLIENT_ID);
                String clientToken = getMetaString(META_CLIENT_TOKEN);
                if (clientId.length() == 0 || clientToken.length() == 0) {
                    lastError = "TapTap Client ID/Token is not configured.";
                    return false;
                }

                Object options = buildTapTapSdkOptions(clientId, clientToken);
                Class<?> sdkClass = Class.forName("com.taptap.sdk.core.TapTapSdk");
                invoke(sdkClass, "init", getApplication(), options);
                Class.forName("com.taptap.sdk.share.TapTapShareBuilder");
                Class.forName("com.taptap.sdk.review.TapTapReview");
                initialized = true;
                lastError = "";
                return true;
            } catch (ClassNotFoundException e) {
                lastError = "TapTap Share/Review SDK classes are missing. Add tap-share and tap-review 4.10.2 before building the release APK.";
                initialized = false;
                return false;
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                initialized = false;
                return false;
            }
        }

        private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
            String region = getMetaString(META_REGION);
            boolean debug = getMetaBoolean(META_DEBUG, false);
            return createTapTapSdkOptions(clientId, clientToken, region, debug);
        }

        /**
         * resultCode carries the share code, or the bridge's own −2 and −99 codes for failures
         * before or during the share.
         */
        private JSONObject socialPayload(boolean ok, int code, String message) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("ok", ok);
                payload.put("available", initialized);
                payload.put("resultCode", code);
                payload.put("message", message == null ? "" : message);
            } catch (Exception ignored) {
            }
            return payload;
        }

        /**
         * Blank request ids are dropped here because shareOnMain does not check them.
         */
        private void sendSocialCallback(final String requestId, JSONObject payload) {
            if (requestId == null || requestId.trim().length() == 0 || webView == null) {
                return;
            }
            final String script = "window.__tapTapSocialResolve&&window.__tapTapSocialResolve("
                    + JSONObject.quote(requestId)
                    + ","
                    + JSONObject.quote(payload.toString())
                    + ")";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
            });
        }

        /**
         * Same meta-data rules as the other bridges.
         */
        private String getMetaString(String key) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return "";
                }
                Object value = info.metaData.get(key);
                return value == null ? "" : String.valueOf(value).trim();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Fallback unless the key holds a real boolean.
         */
        private boolean getMetaBoolean(String key, boolean fallback) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return fallback;
                }
                return info.metaData.getBoolean(key, fallback);
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * Optional call; failures give null.
         */
        private Object tryInvoke(Object target, String methodName, Object... args) {
            try {
                return invoke(target, methodName, args);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Static call when given a Class, such as the review class, instance call on the builder
         * otherwise.
         */
        private Object invoke(Object target, String methodName, Object... args) throws Exception {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Object instance = target instanceof Class ? null : target;
            Method method = findMethod(type, methodName, args);
            if (method == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            method.setAccessible(true);
            return method.invoke(instance, convertArgs(method.getParameterTypes(), args));
        }

        /**
         * First fitting public method by name, arity and argument types.
         */
        private Method findMethod(Class<?> type, String methodName, Object[] args) {
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != (args == null ? 0 : args.length)) {
                    continue;
                }
                if (argsCompatible(parameterTypes, args)) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Same matching rules as the other bridges.
         */
        private boolean argsCompatible(Class<?>[] parameterTypes, Object[] args) {
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (value == null) {
                    if (type.isPrimitive()) {
                        return false;
                    }
                    continue;
                }
                if (type.isPrimitive()) {
                    if (type == boolean.class && (value instanceof Boolean || value instanceof String)) {
                        continue;
                    }
                    if ((type == int.class || type == long.class || type == float.class || type == double.class)
                            && (value instanceof Number || value instanceof String)) {
                        continue;
                    }
                    return false;
                }
                if (type == String.class || type.isAssignableFrom(value.getClass())) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * Converts arguments to the parameter types; strings from the options pass as text.
         */
        private Object[] convertArgs(Class<?>[] parameterTypes, Object[] args) {
            Object[] converted = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (type == String.class && value != null) {
                    converted[i] = String.valueOf(value);
                } else if (type == int.class || type == Integer.class) {
                    converted[i] = toInt(value);
                } else if (type == long.class || type == Long.class) {
                    converted[i] = toLong(value);
                } else if (type == float.class || type == Float.class) {
                    converted[i] = (float) toDouble(value);
                } else if (type == double.class || type == Double.class) {
                    converted[i] = toDouble(value);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted[i] = toBoolean(value);
                } else {
                    converted[i] = value;
                }
            }
            return converted;
        }

        /**
         * Also reads the share result code, so null or unparsable input gives 0.
         */
        private int toInt(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Long parse with 0 fallback.
         */
        private long toLong(Object value) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0L;
            }
        }

        /**
         * Double parse with 0 fallback.
         */
        private double toDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0D;
            }
        }

        /**
         * True only for Boolean true, "true" in any case, or "1".
         */
        private boolean toBoolean(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
        }
    }

    /**
     * Runs the age-check startup for a player identifier. The SDK reports progress through one
     * registered callback, so the bridge keeps a single pending request id. Each result goes to
     * it, and it is cleared on the codes listed in sendComplianceResult. Every payload also
     * carries the SDK's current age range and remaining time, read when the payload is built.
     */
    private class TapTapComplianceBridge {
        private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
        private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
        private static final String META_REGION = "com.elriria.taptap.REGION";
        private static final String META_DEBUG = "com.elriria.taptap.DEBUG";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean initialized = false;
        /**
         * Request waiting for compliance results; empty means results are dropped.
         */
        private String pendingRequestId = "";
        private String lastError = "";

        @JavascriptInterface
        public boolean isAvailable() {
            return ensureInitialized();
        }

        @JavascriptInterface
        public String getStatus() {
            JSONObject result = new JSONObject();
            try {
                result.put("available", isAvailable());
                result.put("initialized", initialized);
                result.put("ageRange", getIntFromCompliance("getAgeRange", -1));
                result.put("remainingTime", getIntFromCompliance("getRemainingTime", -1));
                result.put("error", lastError);
            } catch (Exception ignored) {
            }
            return result.toString();
        }

        @JavascriptInterface
        public void startup(final String requestId, final String userIdentifier) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startupOnMain(requestId, userIdentifier);
                }
            });
        }

        @JavascriptInterface
        public void exit() {
            exitCompliance();
        }

        private boolean ensureInitialized() {
            // Retries initialization on each call until it succeeds.
            if (initialized) {
                return true;
            }
            return initializeIfPossible();
        }

        /**
         * Checks consent and the client id and token, initializes the SDK with the compliance
         * options, then registers the result callback. Failures use the same error-text rules as
         * the other bridges.
         */
        private boolean initializeIfPossible() {
            try {
                if (!hasPrivacyConsent()) {
                    lastError = privacyConsentRequiredMessage();
                    return false;
                }
                String clientId = getMetaString(META_CLIENT_ID);
                String clientToken = getMetaString(META_CLIENT_TOKEN);
                if (clientId.length() == 0 || clientToken.length() == 0) {
                    lastError = "TapTap Client ID/Token is not configured.";
                    return false;
                }

                Object options = buildTapTapSdkOptions(clientId, clientToken);
                Object complianceOptions = buildComplianceOptions();
                initTapSdkWithCompliance(options, complianceOptions);
                registerComplianceCallback();
                initialized = true;
                lastError = "";
                return true;
            } catch (ClassNotFoundException e) {
                lastError = "TapTap Compliance SDK classes are missing. Add tap-core, tap-login and tap-compliance 4.10.2 before building the release APK.";
                initialized = false;
                return false;
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                initialized = false;
                return false;
            }
        }

        private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
            String region = getMetaString(META_REGION);
            boolean debug = getMetaBoolean(META_DEBUG, false);
            return createTapTapSdkOptions(clientId, clientToken, region, debug);
        }

        /**
         * The two-boolean constructor is required here; without it the NoSuchMethodException fails
         * initialization.
         */
        private Object buildComplianceOptions() throws Exception {
            Class<?> optionsClass = Class.forName("com.taptap.sdk.compliance.option.TapTapComplianceOptions");
            return optionsClass.getConstructor(boolean.class, boolean.class).newInstance(true, true);
        }

        /**
         * Uses the same init lookup as the achievement bridge: a three-parameter init taking the
         * feature options as an array or a single value, otherwise the plain two-argument init.
         */
        private void initTapSdkWithCompliance(Object options, Object complianceOptions) throws Exception {
            Class<?> sdkClass = Class.forName("com.taptap.sdk.core.TapTapSdk");
            for (Method method : sdkClass.getMethods()) {
                if (!"init".equals(method.getName())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 3 && params[2].isArray()) {
                    Class<?> componentType = params[2].getComponentType();
                    Object features = Array.newInstance(componentType, 1);
                    Array.set(features, 0, complianceOptions);
                    method.invoke(null, getApplication(), options, features);
                    return;
                }
                if (params.length == 3 && params[2].isAssignableFrom(complianceOptions.getClass())) {
                    method.invoke(null, getApplication(), options, complianceOptions);
                    return;
                }
            }
            invoke(sdkClass, "init", getApplication(), options);
        }

        /**
         * Registers one proxy for all compliance results; onComplianceResult gives the code, or −1
         * when there is none, and an optional extra value, and any other callback name is ignored.
         */
        private void registerComplianceCallback() throws Exception {
            Class<?> callbackClass = Class.forName("com.taptap.sdk.compliance.TapTapComplianceCallback");
            Object callback = Proxy.newProxyInstance(
                    getClassLoader(),
                    new Class<?>[]{callbackClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                return handleProxyObjectMethod(proxy, method, args);
                            }
                            if ("onComplianceResult".equals(method.getName())) {
                                int code = args != null && args.length > 0 ? toInt(args[0]) : -1;
                                Object extra = args != null && args.length > 1 ? args[1] : null;
                                sendComplianceResult(code, complianceMessage(code), extra);
                            }
                            return null;
                        }
                    }
            );
            Class<?> complianceClass = Class.forName("com.taptap.sdk.compliance.TapTapCompliance");
            invoke(complianceClass, "registerComplianceCallback", callback);
        }

        /**
         * Starts the age check for the trimmed identifier. A blank request id is dropped, and a
         * blank identifier or a failed initialization is answered at once with code 0. The request
         * becomes pending before the SDK call, so results delivered during it still arrive, and a
         * reflection failure clears it and answers with the exception message.
         */
        private void startupOnMain(String requestId, String userIdentifier) {
            if (requestId == null || requestId.trim().length() == 0) {
                return;
            }
            String identifier = userIdentifier == null ? "" : userIdentifier.trim();
            if (identifier.length() == 0) {
                sendComplianceCallback(requestId, compliancePayload(false, 0, "缺少 TapTap 用户标识，无法开始防沉迷认证", null));
                return;
            }
            if (!ensureInitialized()) {
                sendComplianceCallback(requestId, compliancePayload(false, 0, lastError, null));
                return;
            }
            pendingRequestId = requestId;
            try {
                Class<?> complianceClass = Class.forName("com.taptap.sdk.compliance.TapTapCompliance");
                invoke(complianceClass, "startup", MainActivity.this, identifier);
            } catch (Exception e) {
                pendingRequestId = "";
                sendComplianceCallback(requestId, compliancePayload(false, 0, e.getMessage() == null ? String.valueOf(e) : e.getMessage(), null));
            }
        }

        /**
         * Ends the SDK session without initializing first; failures are kept only in lastError.
         */
        private void exitCompliance() {
            try {
                Class<?> complianceClass = Class.forName("com.taptap.sdk.compliance.TapTapCompliance");
                invoke(complianceClass, "exit");
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
            }
        }

        /**
         * Sends one result to the pending request. The codes listed here also clear it, so later
         * results are dropped. Any other code keeps it, so further results for the same startup
         * still arrive. Only code 500 counts as ok: 500 gives ok and clears, 1030 gives not ok and
         * clears, and 2000 gives not ok but keeps the request pending.
         */
        private void sendComplianceResult(int code, String message, Object extra) {
            final String requestId = pendingRequestId;
            if (requestId == null || requestId.length() == 0) {
                return;
            }
            if (code == 500 || code == 1000 || code == 1001 || code == 1030
                    || code == 1050 || code == 1100 || code == 1200 || code == 9002) {
                pendingRequestId = "";
            }
            sendComplianceCallback(requestId, compliancePayload(code == 500, code, message, extra));
        }

        /**
         * Builds the payload for window.__tapTapComplianceResolve; the extra value is sent as its
         * text form.
         */
        private JSONObject compliancePayload(boolean ok, int code, String message, Object extra) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("ok", ok);
                payload.put("available", initialized);
                payload.put("code", code);
                payload.put("message", message == null ? "" : message);
                payload.put("ageRange", getIntFromCompliance("getAgeRange", -1));
                payload.put("remainingTime", getIntFromCompliance("getRemainingTime", -1));
                if (extra != null) {
                    payload.put("extra", String.valueOf(extra));
                }
            } catch (Exception ignored) {
            }
            return payload;
        }

        /**
         * Each code listed here has fixed text; any other code gets a generic prefix followed by
         * the number.
         */
        private String complianceMessage(int code) {
            if (code == 500) {
                return "合规认证通过";
            }
            if (code == 1030) {
                return "当前时间段不可进入游戏";
            }
            if (code == 1050) {
                return "今日可玩时长已用完";
            }
            if (code == 1100) {
                return "当前用户未满足 12+ 适龄要求";
            }
            if (code == 1200) {
                return "应用信息或网络异常，防沉迷认证失败";
            }
            if (code == 9002) {
                return "实名窗口已关闭，请完成实名后继续";
            }
            if (code == 1000) {
                return "防沉迷认证已退出";
            }
            if (code == 1001) {
                return "用户切换 TapTap 账号";
            }
            return "防沉迷认证状态：" + code;
        }

        /**
         * Calls a no-argument static getter and reads it as an int. Only an exception returns the
         * fallback, while a null or non-numeric result reads as 0.
         */
        private int getIntFromCompliance(String methodName, int fallback) {
            try {
                Class<?> complianceClass = Class.forName("com.taptap.sdk.compliance.TapTapCompliance");
                Object value = invoke(complianceClass, methodName);
                return toInt(value);
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * Same quoted resolve pattern, aimed at window.__tapTapComplianceResolve; blank ids were
         * filtered in startupOnMain.
         */
        private void sendComplianceCallback(final String requestId, JSONObject payload) {
            if (webView == null) {
                return;
            }
            final String script = "window.__tapTapComplianceResolve&&window.__tapTapComplianceResolve("
                    + JSONObject.quote(requestId)
                    + ","
                    + JSONObject.quote(payload.toString())
                    + ")";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
            });
        }

        /**
         * Same meta-data rules as the other bridges.
         */
        private String getMetaString(String key) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return "";
                }
                Object value = info.metaData.get(key);
                return value == null ? "" : String.valueOf(value).trim();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Fallback unless the key holds a real boolean.
         */
        private boolean getMetaBoolean(String key, boolean fallback) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return fallback;
                }
                return info.metaData.getBoolean(key, fallback);
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * Object methods for the compliance callback proxy.
         */
        private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("toString".equals(name)) {
                return "TapTapComplianceCallback";
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(name)) {
                return proxy == (args == null || args.length == 0 ? null : args[0]);
            }
            return null;
        }

        /**
         * Optional reflective call; failures give null.
         */
        private Object tryInvoke(Object target, String methodName, Object... args) {
            try {
                return invoke(target, methodName, args);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Static call on the compliance class when given a Class, instance call otherwise.
         */
        private Object invoke(Object target, String methodName, Object... args) throws Exception {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Object instance = target instanceof Class ? null : target;
            Method method = findMethod(type, methodName, args);
            if (method == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            method.setAccessible(true);
            return method.invoke(instance, convertArgs(method.getParameterTypes(), args));
        }

        /**
         * First fitting public method by name, arity and argument types.
         */
        private Method findMethod(Class<?> type, String methodName, Object[] args) {
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != (args == null ? 0 : args.length)) {
                    continue;
                }
                if (argsCompatible(parameterTypes, args)) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Same matching rules as the other bridges; the activity and identifier fit by
         * assignability and String.
         */
        private boolean argsCompatible(Class<?>[] parameterTypes, Object[] args) {
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (value == null) {
                    if (type.isPrimitive()) {
                        return false;
                    }
                    continue;
                }
                if (type.isPrimitive()) {
                    if (type == boolean.class && (value instanceof Boolean || value instanceof String)) {
                        continue;
                    }
                    if ((type == int.class || type == long.class || type == float.class || type == double.class)
                            && (value instanceof Number || value instanceof String)) {
                        continue;
                    }
                    return false;
                }
                if (type == String.class || type.isAssignableFrom(value.getClass())) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * Converts arguments to the parameter types; non-scalar arguments pass through unchanged.
         */
        private Object[] convertArgs(Class<?>[] parameterTypes, Object[] args) {
            Object[] converted = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (type == String.class && value != null) {
                    converted[i] = String.valueOf(value);
                } else if (type == int.class || type == Integer.class) {
                    converted[i] = toInt(value);
                } else if (type == long.class || type == Long.class) {
                    converted[i] = toLong(value);
                } else if (type == float.class || type == Float.class) {
                    converted[i] = (float) toDouble(value);
                } else if (type == double.class || type == Double.class) {
                    converted[i] = toDouble(value);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted[i] = toBoolean(value);
                } else {
                    converted[i] = value;
                }
            }
            return converted;
        }

        /**
         * Reads codes and getter results; null or unparsable values give 0.
         */
        private int toInt(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Long parse with 0 fallback.
         */
        private long toLong(Object value) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0L;
            }
        }

        /**
         * Double parse with 0 fallback.
         */
        private double toDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0D;
            }
        }

        /**
         * True only for Boolean true, "true" in any case, or "1".
         */
        private boolean toBoolean(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
        }
    }

    /**
     * Starts the SDK's forced-update check once, shortly after launch, and on request from the
     * page, and opens the update flow for updateGame. The check only returns whether it could be
     * queued. updateGame answers through window.__tapTapUpdateResolve and can answer twice: once
     * when the flow starts and again if the user cancels.
     */
    private class TapTapUpdateBridge {
        private static final String META_CLIENT_ID = "com.elriria.taptap.CLIENT_ID";
        private static final String META_CLIENT_TOKEN = "com.elriria.taptap.CLIENT_TOKEN";
        private static final String META_REGION = "com.elriria.taptap.REGION";
        private static final String META_DEBUG = "com.elriria.taptap.DEBUG";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean initialized = false;
        /**
         * Set by both the launch check and checkForceUpdate; it only stops
         * checkForceUpdateOnLaunch from scheduling a second launch check.
         */
        private boolean launchCheckStarted = false;
        private String lastError = "";

        @JavascriptInterface
        public boolean isAvailable() {
            return ensureInitialized();
        }

        @JavascriptInterface
        public String getStatus() {
            JSONObject result = new JSONObject();
            try {
                result.put("available", isAvailable());
                result.put("initialized", initialized);
                result.put("launchCheckStarted", launchCheckStarted);
                result.put("error", lastError);
            } catch (Exception ignored) {
            }
            return result.toString();
        }

        @JavascriptInterface
        public String checkForceUpdate() {
            JSONObject result = new JSONObject();
            if (!ensureInitialized()) {
                try {
                    result.put("ok", false);
                    result.put("available", false);
                    result.put("error", lastError);
                } catch (Exception ignored) {
                }
                return result.toString();
            }
            launchCheckStarted = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<?> updateClass = Class.forName("com.taptap.sdk.update.TapTapUpdate");
                        invoke(updateClass, "checkForceUpdate");
                        lastError = "";
                    } catch (Exception e) {
                        lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                    }
                }
            });
            try {
                result.put("ok", true);
                result.put("available", true);
            } catch (Exception ignored) {
            }
            return result.toString();
        }

        @JavascriptInterface
        public void updateGame(final String requestId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateGameOnMain(requestId);
                }
            });
        }

        /**
         * Runs the check 500 ms after being scheduled, on the main thread. If initialization fails
         * then, for example because the client id is not configured, it gives up without retrying,
         * and only a later checkForceUpdate call from the page can run the check.
         */
        private void checkForceUpdateOnLaunch() {
            if (launchCheckStarted) {
                return;
            }
            launchCheckStarted = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ensureInitialized()) {
                        return;
                    }
                    try {
                        Class<?> updateClass = Class.forName("com.taptap.sdk.update.TapTapUpdate");
                        invoke(updateClass, "checkForceUpdate");
                        lastError = "";
                    } catch (Exception e) {
                        lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                    }
                }
            }, 500L);
        }

        /**
         * Opens the update flow with a callback proxy. Not initialized, or a reflection failure,
         * gives a failure payload. A success payload is sent as soon as updateGame returns, and a
         * later onCancel sends a second payload for the same request with cancelled set.
         */
        private void updateGameOnMain(final String requestId) {
            if (!ensureInitialized()) {
                sendUpdateCallback(requestId, updatePayload(false, false, lastError));
                return;
            }
            try {
                Class<?> callbackClass = Class.forName("com.taptap.sdk.update.TapTapUpdateCallback");
                Object callback = Proxy.newProxyInstance(
                        getClassLoader(),
                        new Class<?>[]{callbackClass},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                if (method.getDeclaringClass() == Object.class) {
                                    return handleProxyObjectMethod(proxy, method, args);
                                }
                                if ("onCancel".equals(method.getName())) {
                                    sendUpdateCallback(requestId, updatePayload(true, true, ""));
                                }
                                return null;
                            }
                        }
                );
                Class<?> updateClass = Class.forName("com.taptap.sdk.update.TapTapUpdate");
                invoke(updateClass, "updateGame", MainActivity.this, callback);
                sendUpdateCallback(requestId, updatePayload(true, false, ""));
            } catch (Exception e) {
                sendUpdateCallback(requestId, updatePayload(false, false, e.getMessage() == null ? String.valueOf(e) : e.getMessage()));
            }
        }

        /**
         * Retries initialization on each call until it succeeds.
         */
        private boolean ensureInitialized() {
            if (initialized) {
                return true;
            }
            return initializeIfPossible();
        }

        /**
         * Checks consent and the client id and token, initializes the SDK, then loads the update
         * class so a missing module fails here with the missing-classes message.
         */
        private boolean initializeIfPossible() {
            try {
                if (!hasPrivacyConsent()) {
                    lastError = privacyConsentRequiredMessage();
                    return false;
                }
                String clientId = getMetaString(META_CLIENT_ID);
                String clientToken = getMetaString(META_CLIENT_TOKEN);
                if (clientId.length() == 0 || clientToken.length() == 0) {
                    lastError = "TapTap Client ID/Token is not configured.";
                    return false;
                }

                Object options = buildTapTapSdkOptions(clientId, clientToken);
                Class<?> sdkClass = Class.forName("com.taptap.sdk.core.TapTapSdk");
                invoke(sdkClass, "init", getApplication(), options);
                Class.forName("com.taptap.sdk.update.TapTapUpdate");
                initialized = true;
                lastError = "";
                return true;
            } catch (ClassNotFoundException e) {
                lastError = "TapTap Update SDK classes are missing. Add tap-core and tap-update 4.10.2 before building the release APK.";
                initialized = false;
                return false;
            } catch (Exception e) {
                lastError = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                initialized = false;
                return false;
            }
        }

        private Object buildTapTapSdkOptions(String clientId, String clientToken) throws Exception {
            String region = getMetaString(META_REGION);
            boolean debug = getMetaBoolean(META_DEBUG, false);
            return createTapTapSdkOptions(clientId, clientToken, region, debug);
        }

        /**
         * available reflects initialized when the payload is built; the error key is left out when
         * empty.
         */
        private JSONObject updatePayload(boolean ok, boolean cancelled, String error) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("ok", ok);
                payload.put("available", initialized);
                payload.put("cancelled", cancelled);
                if (error != null && error.length() > 0) {
                    payload.put("error", error);
                }
            } catch (Exception ignored) {
            }
            return payload;
        }

        /**
         * Blank request ids are dropped here, which also silences updateGame calls without an id.
         */
        private void sendUpdateCallback(final String requestId, JSONObject payload) {
            if (requestId == null || requestId.trim().length() == 0 || webView == null) {
                return;
            }
            final String script = "window.__tapTapUpdateResolve&&window.__tapTapUpdateResolve("
                    + JSONObject.quote(requestId)
                    + ","
                    + JSONObject.quote(payload.toString())
                    + ")";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                }
            });
        }

        /**
         * Same meta-data rules as the other bridges.
         */
        private String getMetaString(String key) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return "";
                }
                Object value = info.metaData.get(key);
                return value == null ? "" : String.valueOf(value).trim();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Fallback unless the key holds a real boolean.
         */
        private boolean getMetaBoolean(String key, boolean fallback) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData == null || !info.metaData.containsKey(key)) {
                    return fallback;
                }
                return info.metaData.getBoolean(key, fallback);
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * Object methods for the update callback proxy.
         */
        private Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("toString".equals(name)) {
                return "TapTapUpdateCallback";
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(name)) {
                return proxy == (args == null || args.length == 0 ? null : args[0]);
            }
            return null;
        }

        /**
         * Optional reflective call; failures give null.
         */
        private Object tryInvoke(Object target, String methodName, Object... args) {
            try {
                return invoke(target, methodName, args);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Static call on the update class when given a Class, instance call otherwise.
         */
        private Object invoke(Object target, String methodName, Object... args) throws Exception {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Object instance = target instanceof Class ? null : target;
            Method method = findMethod(type, methodName, args);
            if (method == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            method.setAccessible(true);
            return method.invoke(instance, convertArgs(method.getParameterTypes(), args));
        }

        /**
         * First fitting public method by name, arity and argument types.
         */
        private Method findMethod(Class<?> type, String methodName, Object[] args) {
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != (args == null ? 0 : args.length)) {
                    continue;
                }
                if (argsCompatible(parameterTypes, args)) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Same matching rules as the other bridges.
         */
        private boolean argsCompatible(Class<?>[] parameterTypes, Object[] args) {
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (value == null) {
                    if (type.isPrimitive()) {
                        return false;
                    }
                    continue;
                }
                if (type.isPrimitive()) {
                    if (type == boolean.class && (value instanceof Boolean || value instanceof String)) {
                        continue;
                    }
                    if ((type == int.class || type == long.class || type == float.class || type == double.class)
                            && (value instanceof Number || value instanceof String)) {
                        continue;
                    }
                    return false;
                }
                if (type == String.class || type.isAssignableFrom(value.getClass())) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * Converts arguments to the parameter types; the activity and callback pass through
         * unchanged.
         */
        private Object[] convertArgs(Class<?>[] parameterTypes, Object[] args) {
            Object[] converted = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                Object value = args[i];
                Class<?> type = parameterTypes[i];
                if (type == String.class && value != null) {
                    converted[i] = String.valueOf(value);
                } else if (type == int.class || type == Integer.class) {
                    converted[i] = toInt(value);
                } else if (type == long.class || type == Long.class) {
                    converted[i] = toLong(value);
                } else if (type == float.class || type == Float.class) {
                    converted[i] = (float) toDouble(value);
                } else if (type == double.class || type == Double.class) {
                    converted[i] = toDouble(value);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted[i] = toBoolean(value);
                } else {
                    converted[i] = value;
                }
            }
            return converted;
        }

        /**
         * Null or unparsable values give 0.
         */
        private int toInt(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Long parse with 0 fallback.
         */
        private long toLong(Object value) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0L;
            }
        }

        /**
         * Double parse with 0 fallback.
         */
        private double toDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return 0D;
            }
        }

        /**
         * True only for Boolean true, "true" in any case, or "1".
         */
        private boolean toBoolean(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return "true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim());
        }
    }

    /**
     * Plays a vibration pattern that the page passes as comma-separated milliseconds; any
     * exception, from a missing vibrator to a rejected pattern, is swallowed.
     */
    private class DeviceFeedbackBridge {
        @JavascriptInterface
        public void vibrate(String pattern) {
            try {
                // Devices without a vibrator return quietly, so the page can call this without
                // checking first.
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator == null || !vibrator.hasVibrator()) {
                    return;
                }

                long[] timing = parseVibrationPattern(pattern);
                // Android 8 and later take a VibrationEffect; older versions use the deprecated
                // pattern call. In both, the timings alternate off and on starting with a delay,
                // and −1 means play once without repeating.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(timing, -1));
                } else {
                    vibrator.vibrate(timing, -1);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Parses up to eight comma-separated durations and limits each to 0–500 ms, with
         * unparsable parts becoming 0, so "0, 900,abc,40" gives [0, 500, 0, 40]. Null or blank
         * input uses the built-in pattern.
         */
        private long[] parseVibrationPattern(String pattern) {
            if (pattern == null || pattern.trim().length() == 0) {
                return new long[]{0L, 80L, 45L, 110L};
            }

            // split drops trailing empty strings, so input made only of commas, such as ",,,",
            // gives no parts at all.
            String[] parts = pattern.split(",");
            // Extra parts past the eighth are ignored, so "10,20,30,40,50,60,70,80,90" keeps only
            // the first eight values.
            long[] timing = new long[Math.min(parts.length, 8)];
            for (int i = 0; i < timing.length; i++) {
                try {
                    timing[i] = Math.max(0L, Math.min(Long.parseLong(parts[i].trim()), 500L));
                } catch (Exception ignored) {
                    timing[i] = 0L;
                }
            }

            // Reached for comma-only input, which would otherwise give an empty timing array; it
            // gets the built-in pattern instead.
            if (timing.length == 0) {
                return new long[]{0L, 80L, 45L, 110L};
            }
            return timing;
        }
    }
}
