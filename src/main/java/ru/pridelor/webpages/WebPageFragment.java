/*
 * Shows a web page in an AppWebView inside a pull-to-refresh layout. The app's HTTP client loads
 * the page, not the WebView. onRefresh copies the saved cookies into the WebView cookie store,
 * fetches the URL and hands the HTML to the WebView with a fixed base URL, and
 * WebPageWebViewClient routes link clicks. WebView history is saved and restored with the fragment
 * state, the back key walks that history, and a long press on a link offers a bookmark action. The
 * WebView is torn down in onDestroy, and the page-load callback checks that it still exists.
 */
package ru.pridelor.webpages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.Response;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.api.TopicApi;
import ru.pridelor.brickfragments.BrickFragmentBase;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.common.AppUrlExtensions;
import ru.pridelor.controls.AppWebView;
import ru.pridelor.db.BookmarksTable;
import ru.pridelor.http.HttpClient;
import ru.pridelor.pageviewcontrol.IWebViewClientListener;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.AppWebChromeClient;
import ru.pridelor.prefs.AppPreferences;

public class WebPageFragment
        extends BrickFragmentBase
        implements SwipeRefreshLayout.OnRefreshListener, IWebViewClientListener, FragmentBase.OnBackPressedListener
{
    /**
     * The same key is used for the fragment arguments and the saved state, so onCreate can read
     * the URL from either one.
     */
    private static final String URL_KEY = "URL_KEY";

    public static WebPageFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String mUrl;
    protected AppWebView mWebView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the URL comes from the arguments set by newInstance; after recreation
        // it comes from what onSaveInstanceState stored.
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        mUrl = bundle.getString(URL_KEY);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView has built mWebView; it brings back the visited pages and back
        // stack, which is why onActivityCreated skips a fresh load in this case.
        if(savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(URL_KEY, mUrl);
        // WebView history goes into the same bundle as the URL, so both come back together.
        mWebView.saveState(outState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_web_page, container, false);
        mSwipeRefreshLayout = res.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mWebView = res.findViewById(R.id.webView);
        mWebView.initTopicPageWebView();
        mWebView.setWebChromeClient(new AppWebChromeClient());
        mWebView.setWebViewClient(new WebPageWebViewClient(this));
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // Cached content is used whenever present, even if stale, and the network only when
        // nothing is cached.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        // Without this registration a long press on the WebView would never reach
        // onCreateContextMenu.
        registerForContextMenu(mWebView);

        return res;
    }
    /**
     * Keeps pinch zoom but hides the on-screen zoom buttons. From Honeycomb on this uses
     * setDisplayZoomControls(false). Older releases fetch the WebView's ZoomButtonsController by
     * reflection and hide its container. Reflection failures are only printed, and the buttons
     * then stay visible.
     */
    private void initializeZoom(){
        // Make sure the user can zoom
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        // Turn off native zoom controls
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new Runnable() {
                @Override
                public void run() {
                    mWebView.getSettings().setDisplayZoomControls(false);
                }
            }.run();
        } else {
            try {
                ((ZoomButtonsController) mWebView.getClass().getMethod("getZoomButtonsController")
                        .invoke(mWebView, null)).getContainer().setVisibility(View.GONE);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clients are cleared first so the WebView stops calling back into this fragment before
        // it is destroyed and the reference is dropped.
        if(mWebView != null){
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            mWebView.loadUrl("about:blank");
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a fresh fragment fetches the page; a recreated one relies on the WebView state
        // restored in onViewStateRestored.
        if(savedInstanceState == null){
            onRefresh();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The hit test describes what was pressed last; for links and images getExtra() carries
        // the URL.
        final WebView.HitTestResult hitTestResult = mWebView.getHitTestResult();
        int type = hitTestResult.getType();
        // Unknown targets and text fields get no dialog, so a long press on them does nothing
        // here.
        if (type != WebView.HitTestResult.UNKNOWN_TYPE && type != WebView.HitTestResult.EDIT_TEXT_TYPE) {
            showUrlChoice(hitTestResult.getExtra());
        }
    }

    public void showUrlChoice(String url){
        // The shared choice dialog gets one extra action, which adds the URL as a bookmark.
        AppUrlExtensions.showChoiceDialog(getActivity(), url, new AppUrlExtensions.UrlAction() {
            @Override
            public void run(String url) {
                showAddBookmarkDialog(url);
            }

            @Override
            public String getActionTitle() {
                return "Добавить закладку";
            }
        });
    }

    @Override
    public void onRefresh() {
        // The WebView keeps its own cookie store apart from the HTTP client, so each saved cookie
        // is copied into CookieManager first; requests the loaded page makes from the WebView then
        // send the same cookies.
        for (Cookie cookie: HttpClient.getInstance(App.getInstance()).getSavedCookieStore()){
            CookieManager.getInstance().setCookie("https://autoportal.example", cookie.toString());
        }
        try {
            setProgressBarIndeterminateVisibility(true);
            // The request is asynchronous and its callbacks arrive on a background thread, so
            // anything that touches views is posted through mainHandler.
            HttpClient.getInstance(App.getInstance())
                    .performGetAsyncWithCache(mUrl, new Callback() {
                // Created when the callback object is built, bound to the main looper;
                // getContext() must be non-null at that moment.
                Handler mainHandler = new Handler(getContext().getMainLooper());

                @Override
                public void onFailure(Call call, final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setProgressBarIndeterminateVisibility(false);
                            AppLog.e(getActivity(), e);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here, off the main thread, because string() blocks until
                    // the whole response is read; only the finished text is posted.
                    final String page = response.body().string();
                    // Loading the HTML with a base URL lets relative links and resources in the
                    // page resolve against the site.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The screen may have been left (its view gone) before the page came.
                            if (mWebView != null)
                                mWebView.loadDataWithBaseURL("https://autoportal.example", page , "text/html", "UTF-8", null);
                        }
                    });
                 }
            });
        } catch (IOException e) {
            // Reached when performGetAsyncWithCache throws before the request starts; as in
            // onFailure, the spinner is reset and the error logged.
            setProgressBarIndeterminateVisibility(false);
            AppLog.e(getActivity(), e);
        }
    }

    /**
     * Asks for a bookmark title for url. An empty title shows a toast and opens the dialog again,
     * so the user either enters a title or cancels. addBookmark receives null as its middle
     * argument.
     */
    private void showAddBookmarkDialog(final String url){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(url);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Заголовок закладки");
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                String title = input.getText().toString();
                if(TextUtils.isEmpty(title)){
                    Toast.makeText(getActivity(), "Необходимо ввести заголовок",
                            Toast.LENGTH_SHORT).show();
                    showAddBookmarkDialog(url);
                } else {
                    try{
                        // Database errors are logged instead of escaping the dialog callback.
                        BookmarksTable.addBookmark(title, null, url);
                        Toast.makeText(getActivity(), "Закладка добавлена", Toast.LENGTH_SHORT).show();
                    } catch(Throwable ex){
                        AppLog.e(getActivity(), ex);
                    }
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Lets the user pick the CSS used for pages: two built-in entries first, then each .css file
     * found under the css folder of the external files directory. titleArray and styleValues stay
     * aligned by index, so the chosen position selects the path to store. The stored path is
     * preselected, or no entry at all when indexOf returns -1 because it is not listed. Choosing
     * an entry saves its path and reloads the page.
     */
    protected void showSelectStyleDialog(){
        try {
            Context context = getActivity();
            final ArrayList<CharSequence> titleArray = new ArrayList<CharSequence>();
            ArrayList<CharSequence> styleValues = new ArrayList<CharSequence>();
            titleArray.add("Стандартный");
            titleArray.add("Режим разработчика");
            styleValues.add(AppAssetsManager.getAssetsPath() + "forum/css/style.css");
            styleValues.add(TopicApi.CSS_DEVELOPER);
            // getExternalFilesDir(null) may return null when external storage is unavailable; the
            // resulting exception is caught and logged at the end.
            File extDir = new File(context.getExternalFilesDir(null).getPath() + File.separator + "css");
            getStylesList(titleArray, styleValues, extDir, ".css");

            new AlertDialog.Builder(getActivity())
                    .setTitle("Выбор стиля")
                    .setSingleChoiceItems(titleArray.toArray(new CharSequence[titleArray.size()]),
                            styleValues
                            .indexOf(AppPreferences.Topic.getStyleCssPath()),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppPreferences.Topic.setStyleCssPath(styleValues.get(which).toString());
                                    onRefresh();
                                }
                            })
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();

        }catch(Throwable ex){
            AppLog.e(ex);
        }
    }

    /**
     * Walks extDir recursively and adds each file whose path ends with suffix, compared in lower
     * case; so Dark.CSS in a subfolder is listed under its name Dark.CSS with its full path. A
     * directory that does not exist adds nothing.
     */
    private static void getStylesList(ArrayList<CharSequence> titleArray, ArrayList<CharSequence> styleValues,
                                      File extDir, String suffix){
        if(extDir.exists()) {
            for (File f : extDir.listFiles()) {
                if (f.isDirectory())
                    getStylesList(titleArray, styleValues, f, suffix);
                else {
                    String path = f.getPath();
                    if(path.toLowerCase().endsWith(suffix)){
                        titleArray.add(f.getName());
                        styleValues.add(path);
                    }
                }
            }
        }
    }

    @Override
    public void setProgressBarIndeterminateVisibility(final boolean visible) {
        try {
            if(getActivity() == null) return;
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(visible);
                }
            });
        } catch(Throwable ex){
            Log.e("TAG", ex.toString());
        }
    }

    @Override
    public AppWebView getWebView() {
        return mWebView;
    }

    @Override
    public void loadData(String url, int pageNumber) {

    }

    @Override
    public void postData(String url, Bundle args, String pageUrl) {

    }

    @Override
    public boolean doBack() {
        if(mWebView.canGoBack()){
            mWebView.goBack();
            return true;
        } else
            return false;
    }
}
