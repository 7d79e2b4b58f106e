/*
 * Shows one board entry as an HTML page in the web view. The id and title come from the fragment
 * arguments, or from the page saved in the instance state. Both loadData(id, page) and postData
 * start or restart the single PageLoader under PageLoader.ID. When the loader finishes,
 * onLoadFinished copies the result into mPozorPage and setPozorPage renders the body and sets the
 * activity title. mPozorPage is the state shared by every step: it is saved in onSaveInstanceState
 * and read back in onActivityCreated. The paging methods report a single page, numbered 1 of 1.
 */
package ru.pridelor.pozor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.api.PozorApi;
import ru.pridelor.http.HttpClient;
import ru.pridelor.api.classes.PozorPage;
import ru.pridelor.pageviewcontrol.IWebViewClientListener;
import ru.pridelor.pageviewcontrol.PageFragment;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.AppPictureListener;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.IHtmlOutListener;
import ru.pridelor.post.BaseQuickEditPostFragment;
import ru.pridelor.pozor.htmloutinterfaces.HtmlOutManager;
import ru.pridelor.prefs.AppPreferences;

public class PozorItemFragment extends PageFragment implements
        LoaderManager.LoaderCallbacks<PozorPage>, FragmentBase.OnBackPressedListener, IHtmlOutListener, IWebViewClientListener {
    /**
     * Current page state. The id and title are filled from the arguments on a fresh create, and
     * the remaining fields are filled by onLoadFinished; reloads and re-renders read from this
     * object.
     */
    private PozorPage mPozorPage = new PozorPage();
    public static final String ID_KEY = "PozorItemFragment.TOPIC_ID_KEY";
    public static final String ID = "ru.pridelor.topic.PozorItemFragment";
    public static final String TITLE_KEY = "PozorItemFragment.TITLE_KEY";
    public static final String PAGE_NUM_KEY = "PozorItemFragment.PAGE_NUM_KEY";
    public static final String PAGE_KEY = "PozorItemFragment.PAGE_KEY";
    public static final String FORM_POST_ARGS_KEY = "PozorItemFragment.FORM_POST_ARGS_KEY";
    public static final String PAGE_URL_KEY = "PozorItemFragment.PAGE_URL_KEY";
    public static final String FORM_POST_URL_KEY = "PozorItemFragment.FORM_POST_URL_KEY";
    private String TAG = PozorItemFragment.class.getName();
    private ImageButton btnShowHideEditPost;
    private LinearLayout mQuickPostPanel;

    /**
     * The caller's bundle is copied into a new Bundle, so the caller's own object is not the one
     * kept as the fragment's arguments.
     */
    public static PozorItemFragment newInstance(Bundle arguments) {
        Bundle bl = new Bundle();
        bl.putAll(arguments);
        PozorItemFragment pozorItemFragment = new PozorItemFragment();
        pozorItemFragment.setArguments(bl);
        return pozorItemFragment;
    }

    @Override
    protected Boolean autoHideActionBar() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Only a fresh create reads the arguments. After recreation, onActivityCreated restores
        // the page from the saved state instead.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            mPozorPage.id = arguments.getString(ID_KEY);
            mPozorPage.title = arguments.getString(TITLE_KEY);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pozor_page, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any Throwable from a dialog or from saving is logged, and the item is then reported as
        // not handled.
        try {
            if (item.getItemId() == R.id.style) {
                showSelectStyleDialog();
                return true;
            } else if (item.getItemId() == R.id.save_page) {
                saveHtml();
                return true;
            } else if (item.getItemId() == R.id.font_size) {
                showFontSizeDialog();
                return true;
            }
        } catch (Throwable e) {
            AppLog.e(e);
        }
        return false;
    }

    @Override
    protected void initHtmlOutManager() {
        mHtmlOutManager = new HtmlOutManager(this);
        mHtmlOutManager.registerInterfaces(mWebView);
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.poroz_page;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When an id is known, page 1 is loaded. Otherwise a saved page is restored: it is
        // rendered directly if it has a body, or fetched again by its id if it does not.
        if (!TextUtils.isEmpty(mPozorPage.id)) {
            loadData(mPozorPage.id, 1);
        } else if (savedInstanceState != null && savedInstanceState.containsKey(PAGE_KEY)) {
            mPozorPage = (PozorPage) savedInstanceState.getSerializable(PAGE_KEY);
            if (mPozorPage == null)
                mPozorPage = new PozorPage();
            if (mPozorPage.body == null) {
                loadData(mPozorPage.id, 1);
            } else {
                setPozorPage(mPozorPage);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mQuickPostPanel = view.findViewById(R.id.quick_post_panel);
        btnShowHideEditPost = view.findViewById(R.id.btnShowHideEditPost);
        btnShowHideEditPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMessagePanelVisibility();
            }
        });
        // The web view client is replaced after the base view is built, so that navigation inside
        // the page reaches this fragment through PozorWebViewClient.
        mWebView.setWebViewClient(new PozorWebViewClient(this));
        return view;
    }

    /**
     * Only GONE counts as hidden, so a panel in any other state is hidden by this call.
     */
    public void toggleMessagePanelVisibility() {
        if (mQuickPostPanel.getVisibility() == View.GONE) {
            showMessagePanel();
        } else {
            hideMessagePanel();
        }
    }

    public void showMessagePanel() {
        btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit_close);
        mQuickPostPanel.setVisibility(View.VISIBLE);
        // The enabled state follows the login status at the moment the panel is shown, not when it
        // was created.
        mQuickPostPanel.setEnabled(AppPreferences.Profile.isLogined());
    }

    public void hideMessagePanel() {
        btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit);
        mQuickPostPanel.setVisibility(View.GONE);
        // Closing the panel also dismisses the quick post fragment's popup and keyboard. If that
        // fragment is not found, only the panel itself is hidden.
        BaseQuickEditPostFragment quickPostFragment = (BaseQuickEditPostFragment) findFragmentById(R.id.quick_post_fragment);
        if (quickPostFragment != null) {
            quickPostFragment.hidePopupWindow();
            quickPostFragment.hideKeyboard();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPozorPage != null)
            outState.putSerializable(PAGE_KEY, mPozorPage);
    }

    /**
     * The argument is resolved to an entry id through PozorApi.getId, with three outcomes. If the
     * id equals the current one, showUrlChoice is offered for the link instead of reloading. If no
     * id is found, a toast is shown. Any other id replaces the current id and title, and page 1 is
     * loaded.
     */
    @Override
    public void loadData(String id) {
        String topicId = PozorApi.getId(id);
        if (topicId != null && topicId.equals(mPozorPage.id)) {
            showUrlChoice(id);
        } else if (topicId == null) {
            Log.i(TAG, "Не найден идентификатор для " + id);
            Toast.makeText(getContext(), "Не найден идентификатор", Toast.LENGTH_SHORT).show();
        } else {
            mPozorPage.id = topicId;
            mPozorPage.title = "Доска позора";
            loadData(topicId, 1);
        }
    }

    @Override
    public void firstPage() {

    }

    @Override
    public void nextPage() {

    }

    @Override
    public void prevPage() {

    }

    @Override
    public void lastPage() {

    }

    public void loadPage(int page) {

    }

    @Override
    public int getCurrentPage() {
        return 1;
    }

    @Override
    public int getPagesCount() {
        return 1;
    }

    @Override
    public void reloadData() {
        // The scroll offset is kept so that setPozorPage can restore the position once the
        // reloaded body is drawn.
        mScrollY = mWebView.getScrollY();
        loadData(mPozorPage.id, 1);
    }

    @Override
    public void refreshPage() {
        setPozorPage(mPozorPage);
    }

    /**
     * If the loader already exists it is restarted, because initLoader would reuse the existing
     * loader and ignore this new bundle.
     */
    public void loadData(String id, int pageNumber) {
        Bundle bl = new Bundle();
        bl.putString(ID_KEY, id);
        bl.putInt(PAGE_NUM_KEY, pageNumber);
        Loader loader = getLoaderManager().getLoader(PageLoader.ID);
        if (loader != null) {
            getLoaderManager().restartLoader(PageLoader.ID, bl, PozorItemFragment.this);
        } else {
            getLoaderManager().initLoader(PageLoader.ID, bl, PozorItemFragment.this);
        }
    }

    /**
     * Because FORM_POST_URL_KEY is set, the loader posts the form before loading the page by the
     * current id.
     */
    @Override
    public void postData(String url, Bundle args, String pageUrl) {
        Bundle bl = new Bundle();
        // The form is posted, then the page shown is loaded again.
        bl.putString(ID_KEY, mPozorPage.id);
        bl.putString(PAGE_URL_KEY, pageUrl);
        bl.putBundle(FORM_POST_ARGS_KEY, args);
        bl.putSerializable(FORM_POST_URL_KEY, url);
        Loader loader = getLoaderManager().getLoader(PageLoader.ID);
        if (loader != null) {
            getLoaderManager().restartLoader(PageLoader.ID, bl, PozorItemFragment.this);
        } else {
            getLoaderManager().initLoader(PageLoader.ID, bl, PozorItemFragment.this);
        }
    }

    @Override
    public Loader<PozorPage> onCreateLoader(int id, Bundle args) {
        Loader<PozorPage> loader = null;
        if (id == PageLoader.ID) {
            // The loading indicator is switched on here and switched off at the end of
            // onLoadFinished, for every outcome.
            setLoading(true);
            // The style CSS path is read each time a loader is created, so a style change applies
            // from the next load.
            loader = new PozorItemFragment.PageLoader(getActivity(), args.getString(ID_KEY), AppPreferences.Topic.getStyleCssPath(),
                    args.getString(FORM_POST_URL_KEY), args.getBundle(FORM_POST_ARGS_KEY));
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<PozorPage> loader, PozorPage data) {
        // The error is cleared after it is reported because the loader caches its result and
        // redelivers it on restart, and the same error would otherwise be reported again. Such a
        // redelivered failed page has no body and leaves the current page as it is.
        if (data != null && data.getError() != null) {
            AppLog.e(getActivity(), data.getError());
            data.setError(null);
        } else if (data != null && data.body != null) {
            mPozorPage.id = data.id;
            mPozorPage.title = data.title;
            mPozorPage.number = data.number;
            mPozorPage.url = data.url;
            mPozorPage.body = data.body;
            setPozorPage(data);
        }
        setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader<PozorPage> loader) {

    }

    private void setPozorPage(PozorPage data) {
        // Any non-zero mScrollY (saved by reloadData) applies only to this render.
        if (mScrollY != 0) mWebView.setPictureListener(new AppPictureListener(new Handler(), mWebView, null, mScrollY));
        mScrollY = 0;
        String body = data.body;
        // With this base URL, relative links and resources in the body resolve against the site.
        mWebView.loadDataWithBaseURL("https://pridelor.ru", body, "text/html", "UTF-8", null);
        if (getActivity() != null) {
            setFragmentTitle(data);
        }
    }

    private void setFragmentTitle(PozorPage data) {
        if (getActivity() == null) return;

        // Example: a title of "Доска позора" and a number of 5 give "Доска позора 5". A null title
        // gives just the number.
        String title = (data.title == null ? "" : data.title + " ") + data.number;

        getActivity().setTitle(title);
        // The action bar title is set as well when one exists. This cast assumes the host activity
        // is an AppCompatActivity.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are passed on to the HTML out manager that was registered on the web
        // view.
        mHtmlOutManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean doBack() {
        // Returning false means the back press is not consumed here.
        return false;
    }

    /**
     * Caches the last result in mTopic. A restart first redelivers the cached page, and fetches
     * again only when there is no cached result or the content was marked changed. Any Throwable
     * during the fetch is returned as a page that carries the error, so the caller always receives
     * a page object.
     */
    public static class PageLoader extends AsyncTaskLoader<PozorPage> {
        /**
         * One id, taken from App when the class is loaded, is shared by every instance, so each
         * fragment keeps at most one page loader.
         */
        public final static int ID = App.getUniqueIntValue();
        private String mId;
        private String cssPath;
        private String mPostUrl;
        private Bundle mPostArgs;
        PozorPage mTopic;

        PageLoader(Context context, String id, String cssPath, String postUrl, Bundle postArgs) {
            super(context);
            mId = id;
            this.cssPath = cssPath;
            mPostUrl = postUrl;
            mPostArgs = postArgs;
        }

        @Override
        public PozorPage loadInBackground() {
            try {
                // The post runs before the load. If the post throws, the load is skipped and the
                // error page is returned.
                if (mPostUrl != null)
                    HttpClient.getInstance(App.getInstance()).performPost(mPostUrl, mPostArgs);
                return PozorApi.load(App.getInstance(), mId, cssPath);
            } catch (Throwable e) {
                PozorPage topic = new PozorPage();
                topic.setError(e);
                return topic;
            }
        }

        public void deliverResult(PozorPage data) {
            if (isReset() && mTopic != null) {
                onReleaseResources();
            }

            // The result is cached even when the loader is stopped, and it is delivered only while
            // the loader is started.
            this.mTopic = data;
            if (isStarted())
                super.deliverResult(data);
            if (this.mTopic != null)
                onReleaseResources();
        }

        protected void onStartLoading() {
            if (mTopic != null)
                deliverResult(mTopic);

            // The first start, when nothing is cached, always forces a load.
            if (takeContentChanged() || mTopic == null)
                forceLoad();
        }

        protected void onStopLoading() {
            cancelLoad();
        }

        public void onCanceled(PozorPage data) {
            super.onCanceled(data);
            onReleaseResources();
        }

        /**
         * After a reset the cache is cleared, so the next start fetches the page again.
         */
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (mTopic != null) {
                onReleaseResources();
                this.mTopic = null;
            }
        }

        protected void onReleaseResources() {
        }
    }

    public PozorPage getPozorPage() {
        return this.mPozorPage;
    }
}
