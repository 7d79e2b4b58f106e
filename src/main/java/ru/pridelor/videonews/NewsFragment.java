/*
 * Shows a video news page in a web view. The page URL comes from the arguments or saved state. A
 * loader fetches and parses it, optionally after posting a form, and the result is rendered to
 * HTML with the user's stylesheet. mNewsPage holds the last page loaded without error, which
 * refreshPage, reloadData and state saving reuse. A quick-post panel is toggled from a button and
 * enabled only for logged-in users. The view always reports one page, and the paging methods do
 * nothing.
 */
package ru.pridelor.videonews;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ru.pridelor.AppLog;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.api.VideoNewsApi;
import ru.pridelor.api.classes.VideoNewsListPage;
import ru.pridelor.pageviewcontrol.AppWebViewClient;
import ru.pridelor.pageviewcontrol.IWebViewClientListener;
import ru.pridelor.pageviewcontrol.PageFragment;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.AppPictureListener;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.IHtmlOutListener;
import ru.pridelor.post.BaseQuickEditPostFragment;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.videonews.htmloutinterfaces.HtmlOutManager;

public class NewsFragment extends PageFragment implements
        LoaderManager.LoaderCallbacks<VideoNewsListPage>,
        FragmentBase.OnBackPressedListener, IHtmlOutListener, IWebViewClientListener {

    public static final String  TOPIC_PAGE_KEY      = "NewsFragment.TOPIC_PAGE_KEY";
    public static final String  TOPIC_PAGE_URL_KEY  = "NewsFragment.TOPIC_PAGE_URL_KEY";
    public static final String  TOPIC_ID_KEY        = "NewsFragment.TOPIC_ID_KEY";
    public static final String  TOPIC_TITLE_KEY     = "NewsFragment.TOPIC_TITLE_KEY";
    public static final String  FORM_POST_URL_KEY   = "NewsFragment.FORM_POST_URL_KEY";
    public static final String  FORM_POST_ARGS_KEY  = "NewsFragment.FORM_POST_ARGS_KEY";

    public static final String ID = "ru.pridelor.topic.NewsFragment";

    /**
     * Copy of the last page delivered without an error. It is null until the arguments or saved
     * state supply one, and reloadData and loadLastCommentsPageData dereference it without a
     * check.
     */
    private VideoNewsListPage mNewsPage;
    private LinearLayout    mQuickPostPanel;
    private ImageButton     btnShowHideEditPost;

    /**
     * The extras are copied into a fresh bundle, so later changes to the caller's bundle do not
     * alter the fragment's arguments.
     */
    public static NewsFragment newInstance(Bundle args){
        Bundle b = new Bundle();
        b.putAll(args);
        NewsFragment f = new NewsFragment();
        f.setArguments(b);
        return f;
    }
    @Override
    protected void initHtmlOutManager() {
        mHtmlOutManager = new HtmlOutManager(this);
        mHtmlOutManager.registerInterfaces(mWebView);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createActionMenu();
        // Arguments win over saved state. Since a fragment's arguments survive recreation, a
        // fragment launched with a page URL refetches that URL each time the activity is created,
        // and the saved page is used only when no URL argument exists.
        if (getArguments() != null && getArguments().containsKey(TOPIC_PAGE_URL_KEY)) {
            Bundle args = getArguments();
            mNewsPage = new VideoNewsListPage();
            mNewsPage.setUrl(args.getString(TOPIC_PAGE_URL_KEY));
            mNewsPage.setId(args.getString(TOPIC_ID_KEY, null));
            mNewsPage.setTitle(args.getString(TOPIC_TITLE_KEY, null));
            setFragmentTitle(mNewsPage);
            loadData(mNewsPage.getUrl());
        }else if (savedInstanceState != null && savedInstanceState.containsKey(TOPIC_PAGE_KEY)){
            mNewsPage = (VideoNewsListPage)savedInstanceState.getSerializable(TOPIC_PAGE_KEY);
            if (mNewsPage==null){mNewsPage = new VideoNewsListPage();}
            // A restored page without text is fetched again from its URL; one with text is
            // rendered directly with no network call.
            if (mNewsPage.getText()==null){
                loadData(mNewsPage.getUrl());
            }else {
                setNewsPage(mNewsPage);
            }
        }
    }

    private void createActionMenu() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Any menu fragment left from an earlier instance is removed before a new one is added, so
        // only one stays registered under NewsMenuFragment.ID.
        NewsMenuFragment f = (NewsMenuFragment) manager.findFragmentByTag(NewsMenuFragment.ID);
        if (f!=null){
            ft.remove(f);
        }
        ft.add(new NewsMenuFragment(), NewsMenuFragment.ID);
        ft.commit();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mQuickPostPanel = v.findViewById(R.id.quick_post_panel);
        btnShowHideEditPost = v.findViewById(R.id.btnShowHideEditPost);
        btnShowHideEditPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMessagePanelVisibility();
            }
        });
        // The fragment itself receives the web view client's callbacks through
        // IWebViewClientListener.
        mWebView.setWebViewClient(new AppWebViewClient(this));
        return v;
    }

    public void toggleMessagePanelVisibility(){
        if (mQuickPostPanel.getVisibility()==View.GONE){
            showMessagePanel();
        }else {
            hideMessagePanel();
        }
    }
    public void showMessagePanel() {
        btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit_close);
        mQuickPostPanel.setVisibility(View.VISIBLE);
        // The panel is shown even when logged out, but it is disabled in that case.
        mQuickPostPanel.setEnabled(AppPreferences.Profile.isLogined());
    }
    public void hideMessagePanel() {
        btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit);
        mQuickPostPanel.setVisibility(View.GONE);
        BaseQuickEditPostFragment f = (BaseQuickEditPostFragment)findFragmentById(R.id.quick_post_fragment);
        // The popup and soft keyboard of the quick post fragment are closed too, so they do not
        // stay over the hidden panel.
        if (f != null) {f.hidePopupWindow();f.hideKeyboard();}
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNewsPage!=null){outState.putSerializable(TOPIC_PAGE_KEY, mNewsPage);}
    }
    public void loadLastCommentsPageData(){
        // The marker value travels through mScrollY to setNewsPage, which installs a picture
        // listener that scrolls once the new page has drawn.
        mScrollY = AppPictureListener.SCROLL_TO_BOTTOM;
        loadData(mNewsPage.getUrl());
    }
    @Override
    public void reloadData(){
        // The current offset is kept, so the reloaded page returns to the same scroll position.
        mScrollY = mWebView.getScrollY();
        loadData(mNewsPage.getUrl());
    }

    @Override
    public void refreshPage(){
        setNewsPage(mNewsPage);
    }

    @Override
    public void loadData(String pageUrl, int pageNumber) {
        Bundle b = new Bundle();
        b.putString(TOPIC_PAGE_URL_KEY, pageUrl);
        Loader<Object> l = getLoaderManager().getLoader(NewsLoader.ID);
        if (l != null){
            getLoaderManager().restartLoader(NewsLoader.ID, b, this);
        }else {
            getLoaderManager().initLoader(NewsLoader.ID, b, this);
        }
    }

    @Override
    public void postData(String actionUrl, Bundle methodPostParams, String pageUrl) {
        Bundle b = new Bundle();
        b.putString(TOPIC_PAGE_URL_KEY, pageUrl);
        b.putBundle(FORM_POST_ARGS_KEY, methodPostParams);
        // The action URL is stored as a Serializable String, which onCreateLoader reads back with
        // getString.
        b.putSerializable(FORM_POST_URL_KEY,actionUrl);
        Loader<Object> l = getLoaderManager().getLoader(NewsLoader.ID);
        if (l != null){
            getLoaderManager().restartLoader(NewsLoader.ID, b, this);
        }else {
            getLoaderManager().initLoader(NewsLoader.ID, b, this);
        }
    }

    @Override
    public Loader<VideoNewsListPage> onCreateLoader(int i, Bundle bundle) {
        Loader<VideoNewsListPage> l = null;
        if (i == NewsLoader.ID){
            // The loading indicator turns on here and is turned off in onLoadFinished for both
            // success and error.
            setLoading(true);
            // A form is posted to its action URL before the page URL loads. Any other loader id
            // yields null.
            if (bundle.containsKey(FORM_POST_URL_KEY)){
                l = new NewsLoader(getActivity(), bundle.getString(FORM_POST_URL_KEY), bundle.getBundle(FORM_POST_ARGS_KEY), bundle.getString(TOPIC_PAGE_URL_KEY));
            }else {
                l = new NewsLoader(getActivity(), bundle.getString(TOPIC_PAGE_URL_KEY));
            }
        }
        return l;
    }

    @Override
    public void onLoadFinished(Loader<VideoNewsListPage> videoNewsListPageLoader, VideoNewsListPage newsPage) {
        if (newsPage!= null && newsPage.getError()!= null){
            AppLog.e(getActivity(),newsPage.getError());
            // On error the page already shown and mNewsPage stay as they were; the error is only
            // logged and then cleared on the delivered object.
            newsPage.setError(null);
        }
        else if (newsPage!= null){
            setNewsPage(newsPage);
            // A clone is stored rather than the instance the loader keeps for redelivery.
            mNewsPage = newsPage.clone();
        }
        setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader<VideoNewsListPage> videoNewsListPageLoader) {
    }


    private void setNewsPage(VideoNewsListPage newsPage) {
        // A nonzero mScrollY, either a saved offset or the bottom marker, installs a listener that
        // applies it. Resetting it to 0 makes that one-shot, so a later refreshPage renders
        // without scrolling.
        if (mScrollY != 0){mWebView.setPictureListener(new AppPictureListener(new Handler(),mWebView,null,mScrollY));}
        mScrollY = 0;

        String html = VideoNewsApi.createHtml(newsPage, AppPreferences.Topic.getStyleCssPath());
        // The HTML is loaded with a fixed site base URL, so relative links and resources resolve
        // against that site.
        mWebView.loadDataWithBaseURL("https://autoportal.example", html, "text/html", "UTF-8", null);

        // The title is set only while attached, because setFragmentTitle needs the activity.
        if (getActivity()!=null){setFragmentTitle(newsPage);}
    }

    private void setFragmentTitle(VideoNewsListPage newsPage){
        if (getActivity()== null){return;}
        getActivity().setTitle(newsPage.getTitle());
        if (getActionBar() != null){getActionBar().setTitle(newsPage.getTitle());}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of activities started from page content are forwarded to the HTML bridge
        // manager.
        mHtmlOutManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void firstPage() {

    }

    @Override
    public void prevPage() {

    }

    @Override
    public void nextPage() {

    }

    @Override
    public void lastPage() {

    }

    public VideoNewsListPage getNewsPage(){
        return mNewsPage;
    }

    @Override
    public boolean doBack() {

        return false;
    }

    @Override
    public void loadPage(int pageNumber) {

    }

    @Override
    public int getPagesCount() {
        // Together with getCurrentPage, this makes the view a single page, which matches the empty
        // paging methods.
        return 1;
    }

    @Override
    public int getCurrentPage() {
        return 1;
    }

    @Override
    protected int getViewResourceId() {return R.layout.video_news_view_fragment;}

}
