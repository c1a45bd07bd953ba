package com.elriria.trial.identityseventhday;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps only the last script; this one keeps every script the app evaluated
 * and the name of every bridge it registered, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<>();
    public static final List<String> bridgeNames = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object bridge, String name) {
        bridgeNames.add(name);
        super.addJavascriptInterface(bridge, name);
    }
}
