/*
 * Declares what the web view client and its host page need: a context, the web view, a
 * progress-indicator toggle, and ways to load page data or post form data.
 */
package ru.pridelor.pageviewcontrol;

import android.content.Context;
import android.os.Bundle;

import ru.pridelor.controls.AppWebView;

public interface IWebViewClientListener {

    public Context getContext();

    public AppWebView getWebView();

    public void setProgressBarIndeterminateVisibility(boolean visibility);

    public void loadData(String data, int pageNumber);

    public void postData(String url, Bundle postData, String countMode);

}
