/*
 * Covers the first launch, the consent dialog, the privacy-policy viewer and the activity
 * lifecycle. Tests read the newest dialog from ShadowAlertDialog and the bridge names and scripts
 * recorded by RecordingWebView, so before a relaunch within a test they reset the dialog record
 * and clear the names to see only the new instance. Consent is stored across activity instances,
 * while a refusal is not, which the relaunches check.
 */
package com.elriria.trial.identityseventhday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 4: start, consent, privacy policy, lifecycle. */
public class MainActivityTest extends AppTestBase {
    /**
     * Asset URLs: the game page loaded after consent and the bundled policy copy used when the
     * remote policy fails.
     */
    private static final String INDEX = "file:///android_asset/www/index.html";
    private static final String LOCAL_POLICY = "file:///android_asset/www/privacy-policy.html";

    @Test
    public void freshInstallShowsConsentDialogAndNoBridgeOrPage() {
        launch();
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策提示", shadowOf(dialog).getTitle().toString());
        assertEquals("同意并继续", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("不同意并退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("查看隐私政策", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Before consent the WebView exists but has no bridge registered and no URL loaded.
        assertTrue(RecordingWebView.bridgeNames.isEmpty());
        assertNull(shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void agreeRegistersNineBridgesLoadsPageAndIsRemembered() {
        launchAgreed();
        // The exact registration order is asserted, so reordering the bridge registrations breaks
        // this test.
        assertEquals(Arrays.asList("DeviceFeedbackBridge", "PanoramaSensorBridge", "TapTapRewardedAdBridge",
                "TapTapComplianceBridge", "TapTapCloudSaveBridge", "TapTapSocialBridge",
                "TapTapAchievementBridge", "TapTapLoginBridge", "TapTapUpdateBridge"), RecordingWebView.bridgeNames);
        assertEquals(INDEX, shadowOf(webView()).getLastLoadedUrl());

        // Reset so dialog() returns null unless the new activity shows one, and cleared so the
        // size check counts only the second launch.
        ShadowAlertDialog.reset();
        RecordingWebView.bridgeNames.clear();
        // A second activity after agreeing shows no dialog yet registers all nine bridges again
        // and loads the page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(dialog());
        assertEquals(9, RecordingWebView.bridgeNames.size());
        assertEquals(INDEX, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void declineClosesAndAsksAgainNextLaunch() {
        launch();
        // Declining finishes the activity without registering any bridge; the relaunch below shows
        // the refusal was not stored.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(RecordingWebView.bridgeNames.isEmpty());

        ShadowAlertDialog.reset();
        launch();
        assertTrue(dialog().isShowing());
    }

    @Test
    public void policyButtonOpensPolicyOverConsentAndFallsBackToLocalCopyOnce() {
        launch();
        AlertDialog consent = dialog();
        // The neutral button opens a second dialog holding a WebView while the consent dialog
        // stays showing.
        consent.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog policy = dialog();
        assertTrue(consent.isShowing());
        assertEquals("《她替我活到第七天》隐私政策", shadowOf(policy).getTitle().toString());
        WebView policyView = (WebView) shadowOf(policy).getView();
        String remote = shadowOf(policyView).getLastLoadedUrl();
        assertTrue(remote.startsWith("http"));

        WebViewClient client = shadowOf(policyView).getWebViewClient();
        // An error for a sub-resource is ignored; only a main-frame error switches to the local
        // copy.
        client.onReceivedError(policyView, request(false), null);
        assertEquals(remote, shadowOf(policyView).getLastLoadedUrl());
        client.onReceivedError(policyView, request(true), null);
        assertEquals(LOCAL_POLICY, shadowOf(policyView).getLastLoadedUrl());

        // Loading the remote URL again and failing once more keeps the remote URL, so the fallback
        // is applied only once per viewer.
        policyView.loadUrl(remote);
        client.onReceivedError(policyView, request(true), null);
        assertEquals(remote, shadowOf(policyView).getLastLoadedUrl());
    }

    @Test
    public void lifecycleCallsPageHookBackWalksHistoryDestroyReleases() throws Exception {
        launchAgreed();
        WebView webView = webView();
        RecordingWebView.scripts.clear();
        controller.pause();
        controller.resume();
        // Four callbacks give four scripts; index 2 is left unchecked, and the last one also calls
        // the page's pause hook.
        controller.pause().stop();
        assertEquals(4, RecordingWebView.scripts.size());
        assertTrue(RecordingWebView.scripts.get(0).contains("hook.pause()"));
        assertTrue(RecordingWebView.scripts.get(1).contains("hook.resume()"));
        assertTrue(RecordingWebView.scripts.get(3).contains("hook.pause()"));

        // Back goes through the WebView history when it has one and finishes the activity only
        // when it does not.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The bridge is fetched before destroy; afterwards a login call evaluates nothing, so
        // replies no longer reach the destroyed view.
        Object login = bridge("TapTapLoginBridge");
        controller.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        RecordingWebView.scripts.clear();
        call(login, "login", "after-destroy", "[]");
        idle();
        assertTrue(RecordingWebView.scripts.isEmpty());
    }

    /**
     * The proxy answers only isForMainFrame; every other method of the request returns null.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }
}
