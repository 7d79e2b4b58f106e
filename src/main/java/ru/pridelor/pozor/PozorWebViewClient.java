/*
 * Handles links tapped inside an item's WebView. Links that PozorApi recognises are loaded through
 * the item fragment, which is held by a weak reference; any other link goes to the base client.
 */
package ru.pridelor.pozor;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import ru.pridelor.AppLog;
import ru.pridelor.api.PozorApi;
import ru.pridelor.pageviewcontrol.AppWebViewClient;

class PozorWebViewClient extends AppWebViewClient {
    private WeakReference<PozorItemFragment> listener;

    PozorWebViewClient(PozorItemFragment listener) {
        super(listener);
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected boolean handleUri(WebView view, Uri uri) {
        String uriStr = uri.toString();
        if (PozorApi.isPozorUri(uriStr)) {
            goToAnchorOrLoadTopic(uriStr);
            // Returning true tells the base client the link has been handled.
            return true;
        }
        return super.handleUri(view, uri);
    }

    private void goToAnchorOrLoadTopic(String url) {
        try {
            this.listener.get().loadData(url);
        }catch(Throwable e) {
            AppLog.e(this.listener.get().getContext(), e);
        }
    }
}
