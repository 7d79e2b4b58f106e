/*
 * Reports page-load progress to a listener and takes over every link navigation from the WebView.
 * Both shouldOverrideUrlLoading overloads pass to handleUri. Links under the bundled webkit asset
 * path are dropped, URLs that UrlManager accepts open inside the app, and any other URL goes to an
 * external activity through an intent.
 */
package ru.pridelor.pageviewcontrol;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dmitriy.tarasov.android.intents.IntentUtils;

import java.lang.ref.WeakReference;

import ru.pridelor.AppLog;
import ru.pridelor.UrlManager;

public class AppWebViewClient extends WebViewClient {

    /**
     * Held weakly, so this client does not on its own keep the listener reachable.
     */
    protected WeakReference<IWebViewClientListener> listener;

    public AppWebViewClient(IWebViewClientListener listener) {
        this.listener = new WeakReference<IWebViewClientListener>(listener);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        listener.get().setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // History is cleared after each load, so the WebView has no earlier page to go back to.
        view.clearHistory();
        listener.get().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUri(view, Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUri(view, request.getUrl());
    }

    /**
     * Always returns true, so the WebView itself never navigates; any failure, such as no activity
     * for the intent, is logged and swallowed.
     */
    protected boolean handleUri(WebView view, Uri uri) {
        try {
            String url = uri.toString();
            // Links to bundled webkit assets are swallowed
            if (url != null && url.startsWith("file:///android_asset/webkit/")) {
                return true;
            }
            if (UrlManager.tryOpenUrl(listener.get().getContext(), url)) {
                return true;
            }
            // Only reached when UrlManager declined the URL.
            Intent newIntent = IntentUtils.openLink(url);
            listener.get().getContext().startActivity(newIntent);
        } catch (Throwable t) {
            AppLog.e(t);
        }
        return true;
    }
}
