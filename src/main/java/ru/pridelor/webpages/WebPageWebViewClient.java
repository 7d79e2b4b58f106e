/*
 * Decides which link URIs the web page screen handles itself. Internal WebView asset URIs are
 * swallowed, and URIs the app can open natively go to UrlManager. Click-redirect links are fetched
 * in the background and resolved to their target, and anything else is left to the WebView.
 * Fetched pages reach the WebView through a handler.
 */
package ru.pridelor.webpages;

import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.UrlManager;
import ru.pridelor.http.HttpClient;
import ru.pridelor.pageviewcontrol.AppWebViewClient;
import ru.pridelor.pageviewcontrol.IWebViewClientListener;

public class WebPageWebViewClient extends AppWebViewClient {
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs it; the
     * fragment builds this client in onCreateView on the main thread, so posted work runs there.
     */
    private Handler mHandler = new Handler();

    public WebPageWebViewClient(IWebViewClientListener listener) {
        super(listener);
    }

    @Override
    protected boolean handleUri(final WebView view, Uri uri) {
        try {
            final String urlString = uri.toString();
            if (urlString != null && urlString.startsWith("file:///android_asset/webkit/")) {
                return true;
            }

            if (UrlManager.tryOpenUrl(listener.get().getContext(), urlString)) {
                return true;
            }

            if (urlString != null && urlString.contains("yandex.ru/clck/")) {
                // The method returns true at once, before the fetch finishes; a failed fetch is
                // ignored, so the click then has no visible effect.
                HttpClient.getInstance(App.getInstance()).performGetAsync(urlString, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String data = response.body().string();
                        // Looks for a URL='...' target in the fetched page. If one is found and
                        // UrlManager can open it, nothing is loaded; otherwise the fetched page
                        // itself is shown, with the clicked URL as its base.
                        Pattern pattern = Pattern.compile("URL='([^']*)'", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(data);
                        if (matcher.find()) {
                            if (!UrlManager.tryOpenUrl(listener.get().getContext(), matcher.group(1))) {
                                loadData(view, urlString, data);
                            }
                        } else {
                            loadData(view, urlString, data);
                        }
                    }
                });
                return true;
            }

        } catch(Throwable ex){
            AppLog.e(ex);
        }
        return false;
    }

    private void loadData(final WebView view, final String baseUrl, final String data){
        // The OkHttp callback runs on a background thread while the WebView has to be used on its
        // own thread, hence the post.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                view.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
            }
        });
    }
}
