package com.elriria.trial.identityseventhday;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

/**
 * Starts the app in its host here, Robolectric, as a fresh install does and prints what the
 * player sees: the consent dialog, then, after agreeing, the page loaded and the bridges on the
 * WebView. Run with the README's start command; the test suite leaves it out.
 */
public class LaunchApp extends AppTestBase {
    @Test
    public void start() {
        launch();
        AlertDialog consent = dialog();
        System.out.println("Dialog: " + shadowOf(consent).getTitle());
        System.out.println(shadowOf(consent).getMessage());
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            System.out.println("  [" + consent.getButton(button).getText() + "]");
        }
        System.out.println("Pressing [" + consent.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("WebView loaded: " + shadowOf(webView()).getLastLoadedUrl());
        System.out.println("Bridges: " + String.join(", ", RecordingWebView.bridgeNames));
    }
}
