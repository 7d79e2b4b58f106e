/*
 * A WebView that records the HTML given to loadDataWithBaseURL, and has helpers to set up
 * topic-page settings, run script and scroll to an anchor.
 */
package ru.pridelor.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

import ru.pridelor.prefs.AppPreferences;

/**
 * WebView of the page screens. It keeps the last HTML it was given, so the page can be saved.
 */
public class AppWebView extends WebView {
    /**
     * Null until loadDataWithBaseURL is first called. Pages opened by loadUrl are not recorded.
     */
    private String mHtml;

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initTopicPageWebView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // Read once here, so a later change of the preference takes effect only after another
        // call.
        settings.setDefaultFontSize(AppPreferences.getWebViewFontSize());
    }

    public void evalJs(String js) {
        // Older releases lack evaluateJavascript, so there the script runs as a javascript: URL.
        // Neither path returns a result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            evaluateJavascript(js, null);
        else
            loadUrl("javascript:" + js);
    }

    public void scrollTo(String anchor) {
        // quote wraps the anchor in double quotes and escapes it, so the page receives it as one
        // JS string literal.
        evalJs("scrollToElement(" + JSONObject.quote(anchor) + ");");
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        mHtml = data;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public String getHtml() {
        return mHtml;
    }
}
