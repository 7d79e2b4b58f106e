/*
 * Shows one news page in the inherited web view and loads it through a single NewsLoader id in the
 * fragment's LoaderManager. onActivityCreated builds the page from the URL, id and title in the
 * arguments, or else restores the copy saved in onSaveInstanceState. loadData, postData and the
 * page-navigation methods all restart that same loader, so a new request replaces the running one.
 * onLoadFinished either logs the error the loader packed into the page, or renders the page's HTML
 * through setNewsPage and keeps a clone in mNewsPage, which navigation, reload and openTopic later
 * read. Each activity creation also adds a NewsMenuFragment for the options menu, and a toggle
 * button shows or hides the quick-post panel.
 */
package ru.pridelor.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.pridelor.AppLog;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.api.classes.NewsPage;
import ru.pridelor.api.classes.TopicPage;
import ru.pridelor.pageviewcontrol.AppWebViewClient;
import ru.pridelor.pageviewcontrol.IWebViewClientListener;
import ru.pridelor.pageviewcontrol.PageFragment;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.AppPictureListener;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.IHtmlOutListener;
import ru.pridelor.post.BaseQuickEditPostFragment;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.topic.TopicActivity;

/**
 * Acts as the loader callbacks for NewsPage results and as the listener that AppWebViewClient is
 * built with in onCreateView.
 */
public class NewsFragment extends PageFragment implements LoaderManager.LoaderCallbacks<NewsPage>, FragmentBase.OnBackPressedListener, IHtmlOutListener, IWebViewClientListener {
    public static final String ID = "ru.pridelor.topic.NewsFragment";

    /**
     * Used only for the page serialized into saved instance state.
     */
    public static final String PAGE_KEY = "NewsFragment.PAGE_KEY";
    public static final String ID_KEY = "NewsFragment.TOPIC_ID_KEY";
    public static final String TITLE_KEY = "NewsFragment.TITLE_KEY";
    public static final String PAGE_URL_KEY = "NewsFragment.PAGE_URL_KEY";
    public static final String PAGE_NUM_KEY = "NewsFragment.PAGE_NUM_KEY";
    /**
     * When the form URL key is present in loader args, onCreateLoader builds a loader that posts
     * the form before loading.
     */
    public static final String FORM_POST_ARGS_KEY = "NewsFragment.FORM_POST_ARGS_KEY";
    public static final String FORM_POST_URL_KEY = "NewsFragment.FORM_POST_URL_KEY";
    /**
     * Null until onActivityCreated builds or restores a page; after each successful load it holds
     * a clone of the delivered page.
     */
    private NewsPage mNewsPage;
    private ImageButton btnShowHideEditPost;
    private LinearLayout mQuickPostPanel;

    public NewsFragment() {}

    /**
     * Copies the caller's mappings into a new Bundle, so keys added to the caller's bundle later
     * are not seen by the fragment.
     */
    public static NewsFragment newInstance(Bundle args){
        Bundle arguments = new Bundle();
        arguments.putAll(args);
        NewsFragment fragment = new NewsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createActionMenu();

        // Arguments win over saved state: as long as they carry a page URL, the page is fetched
        // again from page 1, even when the fragment is recreated with a saved page.
        if(getArguments() != null && getArguments().containsKey(PAGE_URL_KEY)){
            Bundle args = getArguments();
            mNewsPage = new NewsPage();
            mNewsPage.setUrl(args.getString(PAGE_URL_KEY));
            mNewsPage.setId(args.getString(ID_KEY, null));
            mNewsPage.setTopicTitle(args.getString(TITLE_KEY, null));
            // Sets the known title right away, so the toolbar shows it while the first load runs.
            setFragmentTitle(mNewsPage);

            loadData(mNewsPage.getUrl(), 1);
        }
        else if (savedInstanceState != null && savedInstanceState.containsKey(PAGE_KEY)) {
            mNewsPage = (NewsPage) savedInstanceState.getSerializable(PAGE_KEY);
            // A null saved entry becomes an empty page, so the body check below still has an
            // object to read.
            if(mNewsPage == null) mNewsPage = new NewsPage();
            // A page saved before its load finished has no body and is fetched again; otherwise it
            // is rendered from the saved HTML with no network request.
            if(mNewsPage.getBody() == null){
                loadData(mNewsPage.getUrl(), 1);
            }
            else {
                setNewsPage(mNewsPage);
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

        mWebView.setWebViewClient(new AppWebViewClient(this));
        return view;
    }

    /**
     * Only GONE counts as hidden; any other visibility is treated as shown and hides the panel.
     */
    public void toggleMessagePanelVisibility() {
        if(mQuickPostPanel.getVisibility() == View.GONE) showMessagePanel();
        else hideMessagePanel();
    }
    public void showMessagePanel() {
        btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit_close);
        mQuickPostPanel.setVisibility(View.VISIBLE);
        // The panel is shown either way, but it is enabled only when the profile is logged in.
        mQuickPostPanel.setEnabled(AppPreferences.Profile.isLogined());
    }
    public void hideMessagePanel() {
        btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit);
        mQuickPostPanel.setVisibility(View.GONE);
        // The quick-post fragment may be absent, hence the null check; its popup and keyboard are
        // closed so they don't stay open over the hidden panel.
        BaseQuickEditPostFragment quickPost = (BaseQuickEditPostFragment)findFragmentById(R.id.quick_post_fragment);
        if(quickPost != null){
            quickPost.hidePopupWindow();
            quickPost.hideKeyboard();
        }
    }

    private void createActionMenu() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fr = fm.beginTransaction();
        // A menu fragment left from an earlier creation is removed in the same transaction that
        // adds the new one, so only one fragment with this tag remains.
        NewsMenuFragment m = (NewsMenuFragment) fm.findFragmentByTag(NewsMenuFragment.ID);
        if(m != null) {
            fr.remove(m);
        }

        m = new NewsMenuFragment();
        fr.add(m, NewsMenuFragment.ID);
        fr.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole page, body included, is saved, which lets a restore render without reloading.
        if(mNewsPage != null) {
            outState.putSerializable(PAGE_KEY, mNewsPage);
        }
    }

    @Override
    public void reloadData(){
        // The current scroll offset is kept so setNewsPage can restore it once the reloaded HTML
        // draws.
        mScrollY = mWebView.getScrollY();
        loadData(mNewsPage.getUrl(), 1);
    }
    public void loadLastCommentsPageData(){
        mScrollY = AppPictureListener.SCROLL_TO_BOTTOM;
        // Page number -1 is passed unchanged through NewsLoader to NewsApi.load.
        loadData(mNewsPage.getUrl(), -1);
    }
    @Override
    public void refreshPage(){
        // Re-renders the stored page without contacting the loader.
        setNewsPage(mNewsPage);
    }

    @Override
    public void loadData(String url, int pageNum){
        Bundle args = new Bundle();
        args.putString(PAGE_URL_KEY, url);
        args.putInt(PAGE_NUM_KEY, pageNum);
        // restartLoader is needed once a loader exists, because initLoader would reuse it with its
        // old arguments and cached result.
        if(getLoaderManager().getLoader(NewsLoader.ID) != null){
            getLoaderManager().restartLoader(NewsLoader.ID, args, this);
        }
        else {
            getLoaderManager().initLoader(NewsLoader.ID, args, this);
        }
    }

    /**
     * Запустить фоновую обработку
     */
    @Override
    public void postData(String formUrl, Bundle formArgs, String pageUrl){
        // No page number is stored, so onCreateLoader takes the form branch and NewsLoader's
        // four-argument constructor fixes the page at 1.
        Bundle args = new Bundle();
        args.putString(PAGE_URL_KEY, pageUrl);
        args.putBundle(FORM_POST_ARGS_KEY, formArgs);
        args.putSerializable(FORM_POST_URL_KEY, formUrl);
        if(getLoaderManager().getLoader(NewsLoader.ID) != null){
            getLoaderManager().restartLoader(NewsLoader.ID, args, this);
        }
        else {
            getLoaderManager().initLoader(NewsLoader.ID, args, this);
        }
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.news_view_fragment;
    }

    @Override
    public Loader<NewsPage> onCreateLoader(int id, Bundle args) {
        if(id == NewsLoader.ID){
            setLoading(true);
            // Which constructor is used depends only on whether the form URL key is present in the
            // args.
            if(args.containsKey(FORM_POST_URL_KEY))
                return new NewsLoader(getActivity(), args.getString(FORM_POST_URL_KEY), args.getBundle(FORM_POST_ARGS_KEY), args.getString(PAGE_URL_KEY));
            // A missing page number defaults to 1.
            return new NewsLoader(getActivity(), args.getString(PAGE_URL_KEY), args.getInt(PAGE_NUM_KEY, 1));
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<NewsPage> loader, NewsPage topic) {
        // NewsLoader turns any Throwable into a page carrying it. Clearing the error stops the
        // same cached object from being logged again when onStartLoading redelivers it. mNewsPage
        // keeps the previous page.
        if(topic != null && topic.getError() != null){
            AppLog.e(getActivity(), topic.getError());
            topic.setError(null);
            setLoading(false);
        }
        else if(topic != null) {
            // The edit-panel button is shown only for pages that allow comments.
            btnShowHideEditPost.setVisibility((topic.getUseComments()) ? View.VISIBLE : View.GONE);

            //Обновляем страницу
            setNewsPage(topic);
            // The loader's delivered instance is rendered, but a clone is what the fragment keeps.
            mNewsPage = topic.clone();
        }
    }

    private void setNewsPage(NewsPage topic) {
        String anchor = topic.getUrlAnchor();

        // Example: reloadData at scrollY 840 installs a listener for 840, and then mScrollY drops
        // back to 0 so the next plain render starts at the top. With neither an anchor nor an
        // offset, no listener is set.
        if(anchor != null || mScrollY != 0){
            mWebView.setPictureListener(new AppPictureListener(new Handler(), mWebView, anchor, mScrollY));
        }
        mScrollY = 0;

        String body = topic.body;
        // The HTML is loaded against a fixed base URL, so relative links and resources in the body
        // resolve against that host.
        mWebView.loadDataWithBaseURL("https://autonews.example", body, "text/html", "UTF-8", null);
        if (getActivity() != null) setFragmentTitle(topic);
    }

    @Override
    public void onLoaderReset(Loader<NewsPage> loader) {

    }

    private void setFragmentTitle(NewsPage topic){
        if(getActivity() == null) return;

        getActivity().setTitle(topic.getTopicTitle());
        // The action bar title is set as well as the activity title; the cast assumes the host is
        // an AppCompatActivity.
        if(((AppCompatActivity) getActivity()).getSupportActionBar() != null) ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(topic.getTopicTitle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the inherited HTML output manager instead of the superclass.
        mHtmlOutManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void nextPage() {
        // Example: with current page 3, this loads page 4.
        NewsFragment.this.loadData(mNewsPage.getUrl(), mNewsPage.getCurrentPage()+1);
    }

    @Override
    public void prevPage() {
        NewsFragment.this.loadData(mNewsPage.getUrl(), mNewsPage.getCurrentPage()-1);
    }

    @Override
    public void firstPage() {
        NewsFragment.this.loadData(mNewsPage.getUrl(), 1);
    }

    @Override
    public void lastPage() {
        // The page count doubles as the number of the last page.
        NewsFragment.this.loadData(mNewsPage.getUrl(), mNewsPage.getPagesCount());
    }

    @Override
    public void loadPage(int pageNum) {
        NewsFragment.this.loadData(mNewsPage.getUrl(), pageNum);
    }

    @Override
    public int getPagesCount() {
        return mNewsPage.getPagesCount();
    }

    @Override
    public int getCurrentPage() {
        return mNewsPage.getCurrentPage();
    }

    public void openTopic(){
        // The topic id is known only after a load has filled it in, so an empty id shows a toast
        // asking the user to wait for the news to load.
        if(TextUtils.isEmpty(mNewsPage.getTopicId())){
            Toast.makeText(getActivity(), "Дождитесь загрузки новости", Toast.LENGTH_SHORT).show();
            return;
        }

        TopicActivity.startActivity(getContext(), TopicPage.getUrl(mNewsPage.getTopicId(), 0), mNewsPage.getTopicId(), mNewsPage.getTopicTitle());
    }

    @Override
    public boolean doBack() {
        // Returning false leaves the back press unconsumed.
        return false;
    }

    /**
     * Returns null before onActivityCreated has built a page.
     */
    public NewsPage getNewsPage() {
        return mNewsPage;
    }
}
