/*
 * Shows one forum topic page in the inherited WebView and keeps a history of loaded pages that
 * back navigation walks through. The initial arguments, reload and the page navigation methods all
 * go through loadData, which starts or restarts a TopicLoader. postData uses the same loader id
 * with form arguments, and deletePost runs a TopicPostDeleteLoader. onLoadFinished renders the
 * result, keeps a clone as mTopicPage and appends it to mHistory; both are saved to and restored
 * from the instance state. Scroll restoration is driven by the chrome client's progress callback.
 */
package ru.pridelor.topic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import ru.pridelor.AppLog;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.api.TopicApi;
import ru.pridelor.api.classes.TopicPage;
import ru.pridelor.pageviewcontrol.IWebViewClientListener;
import ru.pridelor.pageviewcontrol.PageFragment;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.AppWebChromeClient;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.IHtmlOutListener;
import ru.pridelor.post.BaseQuickEditPostFragment;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.topic.htmloutinterfaces.HtmlOutManager;
import ru.pridelor.topic.post.TopicPostDeleteLoader;

public class TopicFragment extends PageFragment
		implements LoaderManager.LoaderCallbacks<TopicPage>, IHtmlOutListener, IWebViewClientListener, FragmentBase.OnBackPressedListener
{

	private TopicPage mTopicPage;
	/**
	 * Pages are kept oldest first. Older entries may have their body cleared, and doBack reloads
	 * those from their URL.
	 */
	private ArrayList<TopicPage> mHistory = new ArrayList<>();

	public static final String ID = "ru.pridelor.topic.TopicFragment";
	public static final String TOPIC_PAGE_URL_KEY = "TopicFragment.TOPIC_PAGE_URL_KEY";
	public static final String TOPIC_ID_KEY = "TopicFragment.TOPIC_ID_KEY";
	public static final String TOPIC_TITLE_KEY = "TopicFragment.TOPIC_TITLE_KEY";
	public static final String TOPIC_PAGE_KEY = "TopicFragment.TOPIC_PAGE_KEY";
	public static final String HISTORY_KEY = "TopicFragment.HISTORY_KEY";
	public static final String FORM_POST_URL_KEY = "TopicFragment.FORM_POST_URL_KEY";
	public static final String FORM_POST_ARGS_KEY = "TopicFragment.FORM_POST_ARGS_KEY";
	public static final String TOPIC_POST_ID_KEY = "TopicFragment.TOPIC_POST_ID_KEY";
	public static final String TOPIC_FORUM_ID_KEY = "TopicFragment.TOPIC_FORUM_ID_KEY";
	/**
	 * Anchor taken from the current page's URL. tryScrollToElement scrolls to it when no saved
	 * offset is pending.
	 */
	private String mScrollElement;
    private LinearLayout mQuickPostPanel;
    private ImageButton btnShowHideEditPost;
	private Handler mHandler = new Handler();


	/**
	 * The arguments are copied into a fresh Bundle, which becomes the fragment's own arguments.
	 */
	public static TopicFragment newInstance(final Bundle args)
	{
		Bundle bundle = new Bundle();
		bundle.putAll(args);
		TopicFragment f = new TopicFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	protected void initHtmlOutManager()
	{
		mHtmlOutManager = new HtmlOutManager(this);
		mHtmlOutManager.registerInterfaces(mWebView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		createActionMenu();
		// Fresh start: a page is built from the launch arguments and its title is shown before the
		// network load finishes. The return skips the restore path.
		if (savedInstanceState == null && getArguments() != null && getArguments().containsKey(TOPIC_PAGE_URL_KEY))
		{
			Bundle args = getArguments();
			mTopicPage = new TopicPage();
			mTopicPage.setUrl(args.getString(TOPIC_PAGE_URL_KEY));
			mTopicPage.setTopicId(args.getString(TOPIC_ID_KEY, null));
			mTopicPage.setTopicTitle(args.getString(TOPIC_TITLE_KEY, null));
			setFragmentTitle(mTopicPage);
			loadData(mTopicPage.getUrl());
			return;
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey(HISTORY_KEY))
		{
			this.mHistory = (ArrayList<TopicPage>) savedInstanceState.getSerializable(HISTORY_KEY);
		}

		if (savedInstanceState != null && savedInstanceState.containsKey(TOPIC_PAGE_KEY))
		{
			mTopicPage = (TopicPage) savedInstanceState.getSerializable(TOPIC_PAGE_KEY);

			if (mTopicPage == null)
				mTopicPage = new TopicPage();

			// A restored page with no body is fetched again from its URL. One that still has a
			// body is rendered directly.
			if (mTopicPage.getBody() == null)
			{
				loadData(mTopicPage.getUrl());
			} else {
				setTopicPage(mTopicPage);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
        mQuickPostPanel = view.findViewById(R.id.quick_post_panel);
        btnShowHideEditPost = view.findViewById(R.id.btnShowHideEditPost);
        btnShowHideEditPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMessagePanelVisibility();
            }
        });
		// TopicChromeClient replaces the base client because it triggers scroll restoration as the
		// page loads.
		mWebView.setWebViewClient(new AppWebViewClient(this));
		mWebView.setWebChromeClient(new TopicChromeClient());
		return view;
	}

	private class TopicChromeClient extends AppWebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

            // From 10% progress on, each callback may request a scroll. The calledScroll flag in
            // tryScrollToElement merges these into one pending attempt.
            if(newProgress >= 10)
            {
                if(mScrollElement != null || mScrollY != 0) {
                    tryScrollToElement();
                }
            }
			Log.e("kekp", newProgress + " %");
		}
	}

    public void toggleMessagePanelVisibility()
    {
        if (mQuickPostPanel.getVisibility() == View.GONE) {
            showMessagePanel();
        } else {
            hideMessagePanel();
        }
    }

    public void showMessagePanel()
    {
        btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit_close);
        mQuickPostPanel.setVisibility(View.VISIBLE);
        // The panel is shown to everyone but enabled only for a logged-in profile.
        mQuickPostPanel.setEnabled(AppPreferences.Profile.isLogined());
    }

    public void hideMessagePanel()
    {
        btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit);
        mQuickPostPanel.setVisibility(View.GONE);
        // Closing the panel also dismisses the quick-edit fragment's popup and keyboard, if that
        // fragment exists.
        BaseQuickEditPostFragment f = (BaseQuickEditPostFragment) findFragmentById(R.id.quick_post_fragment);
        if(f != null) {
            f.hidePopupWindow();
            f.hideKeyboard();
        }
    }

    @Override
	public int getPagesCount()
	{
		return mTopicPage.getPagesCount();
	}

	@Override
	public int getCurrentPage()
	{
		return mTopicPage.getCurrentPage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The HTML out manager gets the result first. True means it consumed the result and
		// nothing more happens here.
		if(mHtmlOutManager.onActivityResult(requestCode, resultCode, data))
			return;

		if(requestCode == EditPostActivity.EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK)
			reloadData();
	}


	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		if (mTopicPage != null)
			out.putSerializable(TOPIC_PAGE_KEY, mTopicPage);
		if (mHistory != null)
			out.putSerializable(HISTORY_KEY, mHistory);
	}

	@Override
	public void reloadData()
	{
		// The current scroll offset is saved so the reloaded page returns to the same position
		// through tryScrollToElement.
		mScrollY = mWebView.getScrollY();
		loadData(mTopicPage.getUrl());
	}

	@Override
	public void refreshPage()
	{
		setTopicPage(mTopicPage);
	}

	@Override
	public void loadData(String url, int page)
	{
		Bundle args = new Bundle();
		args.putString(TOPIC_PAGE_URL_KEY, url);

		Loader<TopicPage> loader = getLoaderManager().getLoader(TopicLoader.ID);

		// restartLoader is needed once a loader exists, because initLoader would reuse the
		// existing loader and ignore the new URL.
		if (loader != null)
			getLoaderManager().restartLoader(TopicLoader.ID, args, this);
		else
			getLoaderManager().initLoader(TopicLoader.ID, args, this);
	}

	public void deletePost(String postId)
	{
		Bundle args = new Bundle();
		args.putString(TOPIC_POST_ID_KEY, postId);
		// The forum id and the current page's URL are passed with the post id. The delete loader
		// is always restarted, so each call starts a new request.
		args.putString(TOPIC_FORUM_ID_KEY, getTopicPage().getForumId());
		args.putString(TOPIC_PAGE_URL_KEY, mTopicPage.getPageUrl(mTopicPage.getCurrentPage()));
		getLoaderManager().restartLoader(TopicPostDeleteLoader.ID, args, this);
	}

	@Override
	public void postData(String url, Bundle args, String redirectPageUrl)
	{
		Bundle bundle = new Bundle();
		bundle.putString(TOPIC_PAGE_URL_KEY, redirectPageUrl);
		bundle.putBundle(FORM_POST_ARGS_KEY, args);
		// onCreateLoader checks whether this key is present to choose the posting constructor over
		// the plain load.
		bundle.putSerializable(FORM_POST_URL_KEY, url);

		Loader<TopicPage> loader = getLoaderManager().getLoader(TopicLoader.ID);

		if (loader != null)
			getLoaderManager().restartLoader(TopicLoader.ID, bundle, this);
		else
			getLoaderManager().initLoader(TopicLoader.ID, bundle, this);
	}


	@Override
	public Loader<TopicPage> onCreateLoader(int id, Bundle args)
	{
		// Loading turns on for every loader created here and turns off in onLoadFinished.
		setLoading(true);
		if (id == TopicLoader.ID)
		{
			if (args.containsKey(FORM_POST_URL_KEY))
				return new TopicLoader(getActivity(), args.getString(FORM_POST_URL_KEY), args.getBundle(FORM_POST_ARGS_KEY), args.getString(TOPIC_PAGE_URL_KEY));
			else
				return new TopicLoader(getActivity(), args.getString(TOPIC_PAGE_URL_KEY));
		} else if (id == TopicPostDeleteLoader.ID)
		{
			return new TopicPostDeleteLoader(
					getActivity(),
					args.getString(TOPIC_PAGE_URL_KEY),
					args.getString(TOPIC_FORUM_ID_KEY),
					args.getString(TOPIC_POST_ID_KEY));
		}
		return null;
	}

    @Override
    protected void setLoading(boolean loading) {
        super.setLoading(loading);
        try {
            // The fragment may already be detached when loading ends. While loading, the quick
            // post panel is disabled.
            if(getActivity() == null) {
                return;
            }
            mQuickPostPanel.setEnabled(!loading);
        } catch (Throwable e) {
            Log.e("TAG", e.toString());
        }
    }

    @Override
	public void onLoadFinished(Loader<TopicPage> loader, TopicPage data) {
		// A page carrying an error is only logged; the displayed page and the history stay
		// unchanged.
		if (data != null && data.getError() != null) {
			AppLog.e(getActivity(), data.getError());
		} else if (data != null) {
			// The page is rendered before the clone is taken. TopicLoader clears the delivered
			// object right after delivery, so only the clone is kept.
			setTopicPage(data);
			mTopicPage = data.clone();
			addToHistory(mTopicPage);
		}
		setLoading(false);
	}

	@Override
	public void onLoaderReset(Loader<TopicPage> loader) {

	}

	private void addToHistory(TopicPage data)
	{
		// The history keeps at most limit bodies; once the size reaches limit, an older entry's
		// body is cleared. For example, with limit 5 and 6 entries, 6 − 5 = 1, so the body at
		// index 1 is set to null before the new page is appended.
		int limit = AppPreferences.Topic.getHistoryLimit();
		if (mHistory.size() >= limit)
		{
			if (mHistory.size() > 0)
				mHistory.get(mHistory.size() - limit).setBody(null);
		}
		mHistory.add(data);
	}

	private void setTopicPage(TopicPage topicPage)
	{
		// The anchor is stored before the HTML loads so the progress callback can scroll to it.
		mScrollElement = topicPage.getUrlAnchor();
		// The HTML is generated from the page with the stylesheet path from preferences. The base
		// URL lets relative links in the page resolve against the forum site.
		mWebView.loadDataWithBaseURL("https://www.autoforum.example", TopicApi.createHtml(topicPage, AppPreferences.Topic.getStyleCssPath()), "text/html", "UTF-8", null);
		if (getActivity() != null)
			setFragmentTitle(topicPage);
	}
	private boolean calledScroll = false;
	private void tryScrollToElement()
	{
		// Only one delayed scroll is pending at a time; progress callbacks during the 250 ms wait
		// are ignored.
		if(calledScroll)
			return;

        calledScroll = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mWebView != null) {
                    // A saved offset takes priority over the anchor and is used once. Both are
                    // cleared afterwards, so later progress events do not scroll again.
                    if(mScrollY != 0) {
                        mWebView.setScrollY(mScrollY);
                        mScrollY = 0;
                        mScrollElement = null;
                    } else if(!TextUtils.isEmpty(mScrollElement)) {
                        mWebView.scrollTo(mScrollElement);
                    }
                    calledScroll = false;
                }
            }
        },250);
	}

	private void setFragmentTitle(TopicPage topicPage)
	{
		if (getActivity() == null)
			return;

		if (topicPage.getTopicTitle() == null)
			return;

		// The stored title may contain HTML markup or entities, so it is converted to plain text.
		// The subtitle shows current and total pages, for example "3 / 12".
		String title = Html.fromHtml(topicPage.getTopicTitle().toString()).toString();
		getActivity().setTitle(title);
		if (getActionBar() != null)
		{
			getActionBar().setTitle(title);
			getActionBar().setSubtitle(String.format(Locale.getDefault(), "%d / %d", topicPage.getCurrentPage(), topicPage.getPagesCount()));
		}
	}

	private void createActionMenu()
	{
		FragmentManager manager = getFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();

		// Any existing menu fragment is removed before a new one is added, so only one stays
		// attached under the tag.
		TopicMenuFragment menu = (TopicMenuFragment) manager.findFragmentByTag(TopicMenuFragment.ID);
		if (menu != null)
		{
			ft.remove(menu);
		}
		ft.add(new TopicMenuFragment(), TopicMenuFragment.ID);
		ft.commit();
	}

	@Override
	public void nextPage()
	{
		loadData(mTopicPage.getNextPageUrl());
	}

	@Override
	public void prevPage()
	{
		loadData(mTopicPage.getPrevPageUrl());
	}

	@Override
	public void firstPage()
	{
		loadData(mTopicPage.getTopicUrl());
	}

	@Override
	public void lastPage()
	{
		loadData(mTopicPage.getLastPageUrl());
	}


	public TopicPage getTopicPage()
	{
		return mTopicPage;
	}


	public ArrayList<TopicPage> getHistory()
	{
		return mHistory;
	}

	@Override
	public void loadPage(int page)
	{
		loadData(mTopicPage.getPageUrl(page));
	}

	@Override
	public boolean doBack()
	{
		// For example, with history [A, B, C] where B's body was cleared, C is popped, then B is
		// popped too and reloaded from its URL. onLoadFinished appends B again, leaving [A, B].
		if (mHistory.size() > 1)
		{
			mHistory.remove(mHistory.size() - 1);
			TopicPage topicPage = mHistory.get(mHistory.size() - 1);

			if (topicPage.getBody() == null)
			{
				mHistory.remove(mHistory.size() - 1);
				loadData(topicPage.getUrl());
			}
			else
			{
				mTopicPage = topicPage;
				setTopicPage(topicPage);
			}
			return true;
		}
		else
		{
			// One page or none left: returning false lets the activity finish.
			return false;
		}
	}

}
