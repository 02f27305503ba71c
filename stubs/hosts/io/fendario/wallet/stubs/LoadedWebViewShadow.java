/*
 * Stand-in for the WebView's renderer under Robolectric: the page counts as fully loaded
 * (progress 100, as the WebView reports when a page finishes) and every script that the native
 * side evaluates in the page is kept, so a test or the example can read what the page receives.
 */
package io.fendario.wallet.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class LoadedWebViewShadow extends ShadowWebView {

    public static final List<String> EVALUATED_SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    protected int getProgress() {
        return 100;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        EVALUATED_SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
