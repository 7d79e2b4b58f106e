/*
 * Shows one message as HTML in the inherited web view and loads it through MessageLoader. The
 * message id and title arrive as arguments. onActivityCreated either starts a load for them or
 * restores a serialized MessagePage from saved state, and loads only if that page has no body.
 * Plain loads and form posts both run under the same loader id. onLoadFinished renders the body,
 * merges the title and body into mPage, passes the id to the messages preferences and asks the app
 * to check for new messages. The paging callbacks do nothing because a message is a single page,
 * and the options menu offers style, font size, reply, quote and save.
 */
package ru.pridelor.qms.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.api.classes.MessagePage;
import ru.pridelor.pageviewcontrol.IWebViewClientListener;
import ru.pridelor.pageviewcontrol.PageFragment;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.IHtmlOutListener;
import ru.pridelor.prefs.AppPreferences;

public class MessageFragment extends PageFragment implements
    LoaderManager.LoaderCallbacks<MessagePage> , FragmentBase.OnBackPressedListener, IHtmlOutListener, IWebViewClientListener
{
  public static final String ID = "ru.pridelor.topic.MessageFragment";
  /**
   * MESSAGE_ID_KEY and TITLE_KEY are also the intent extra names that MessageActivity writes, so
   * the extras can be copied straight into the arguments.
   */
  public static final String MESSAGE_ID_KEY = "MessageFragment.MESSAGE_ID_KEY";
  public static final String TITLE_KEY = "MessageFragment.TITLE_KEY";
  public static final String FORM_POST_URL_KEY = "MessageFragment.FORM_POST_URL_KEY";
  public static final String FORM_POST_ARGS_KEY = "MessageFragment.FORM_POST_ARGS_KEY";
  /**
   * Stores the whole MessagePage, including its rendered body, in the saved state.
   */
  private static final String PAGE_KEY = "PAGE_KEY";

  /**
   * Null until the arguments or the saved state supply a page. reloadData, reply and quote
   * dereference it.
   */
  private MessagePage mPage;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  protected int getViewResourceId()
  {
    return R.layout.news_view_fragment;
  }

  @Override
  public boolean doBack()
  {
    // Always returns false, so the hosting activity finishes on back.
    return false;
  }

  @Override
  public int getPagesCount()
  {
    // A message is shown as page 1 of 1.
    return 1;
  }

  @Override
  public int getCurrentPage()
  {
    return 1;
  }

  @Override
  public void prevPage()
  {

  }

  @Override
  public void firstPage()
  {

  }

  @Override
  public void lastPage()
  {

  }

  @Override
  public void nextPage()
  {

  }

  @Override
  public void loadPage(int page)
  {

  }

  public static MessageFragment newInstance(Bundle extras)
  {
    final Bundle args = new Bundle();
    // The extras are copied into a fresh bundle, so the fragment's arguments do not share the
    // intent's bundle.
    args.putAll(extras);
    final MessageFragment fragment = new MessageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    final Bundle args = getArguments();
    // Fragment arguments survive recreation. A fragment created from the intent therefore keeps
    // its id argument and reloads from the network, and the saved-page branch below runs only when
    // the arguments have no id.
    if (args != null && args.containsKey(MESSAGE_ID_KEY))
    {
      mPage = new MessagePage();
      mPage.setId(args.getString(MESSAGE_ID_KEY));
      // The default of "" means the title is never null before the load completes.
      mPage.setTitle(args.getString(TITLE_KEY, ""));
      setFragmentTitle(mPage);
      loadData(mPage.getId());
      return;
    }

    if (savedInstanceState == null || !savedInstanceState.containsKey(PAGE_KEY))
      return;

    mPage = (MessagePage)savedInstanceState.getSerializable(PAGE_KEY);
    if (mPage == null)
      mPage = new MessagePage();

    // A restored page that has no body still has to be fetched. Otherwise the saved HTML is
    // rendered again without a network call.
    if (mPage.getBody() == null)
      loadData(mPage.getId());
    else
      setMessagePage(mPage);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (mPage != null)
      outState.putSerializable(PAGE_KEY, mPage);
  }

  @Override
  public void reloadData()
  {
    mScrollY = mWebView.getScrollY();
    loadData(mPage.getId());
  }

  @Override
  public void refreshPage()
  {
    setMessagePage(mPage);
  }

  @Override
  public void loadData(String messageId, int page)
  {
    final Bundle data = new Bundle();
    data.putString(MESSAGE_ID_KEY, messageId);
    // If a loader with this id already exists, initLoader would keep its old arguments, so
    // restartLoader is needed to run it with the new message id.
    Loader<MessagePage> loader = getLoaderManager().getLoader(MessageLoader.ID);
    if (loader != null)
      getLoaderManager().restartLoader(MessageLoader.ID, data, this);
    else
      getLoaderManager().initLoader(MessageLoader.ID, data, this);
  }

  @Override
  public void postData(String url, Bundle params, String messageId)
  {
    final Bundle data = new Bundle();
    data.putString(MESSAGE_ID_KEY, messageId);
    data.putBundle(FORM_POST_ARGS_KEY, params);
    // onCreateLoader checks whether this key is present to decide that the request is a form post.
    data.putSerializable(FORM_POST_URL_KEY, url);
    Loader<MessagePage> loader = getLoaderManager().getLoader(MessageLoader.ID);
    if (loader != null)
      getLoaderManager().restartLoader(MessageLoader.ID, data, this);
    else
      getLoaderManager().initLoader(MessageLoader.ID, data, this);
  }

  @Override
  public Loader<MessagePage> onCreateLoader(int id, Bundle data)
  {
    Loader<MessagePage> loader = null;
    if (id == MessageLoader.ID)
    {
      // The loading flag is set here and cleared in onLoadFinished.
      setLoading(true);
      loader = data.containsKey(FORM_POST_URL_KEY) ? new MessageLoader(getActivity(), data.getBundle
          (FORM_POST_ARGS_KEY), data.getString(MESSAGE_ID_KEY)) : new MessageLoader(getActivity(), data.getString(MESSAGE_ID_KEY));
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<MessagePage> loader, MessagePage data)
  {
    // The loader returns null when the API call throws. In that case the view is left unchanged,
    // but the service restart and the loading reset below still run.
    if (data != null)
    {
      setMessagePage(data);
      // An empty title from the server does not overwrite the title passed in through the intent.
      if (!TextUtils.isEmpty(data.getTitle()))
        mPage.setTitle(data.getTitle());
      // Keeping the body in mPage lets onSaveInstanceState save the rendered HTML, so a restore
      // can skip the network.
      mPage.setBody(data.getBody());
      setFragmentTitle(mPage);

      AppPreferences.Services.Messages.tryLastCheckId(data.getId());
      App.getInstance().checkNewMessages();
    }
    App.reStartQmsService();
    setLoading(false);
  }

  @Override
  public void onLoaderReset(Loader<MessagePage> loader)
  {

  }

  private void setMessagePage(MessagePage page)
  {
    // New content always starts scrolled to the top.
    mScrollY = 0;
    final String data = page.getBody();
    // The base URL lets relative links and resources in the message HTML resolve against the forum
    // host.
    mWebView.loadDataWithBaseURL("https://forum.example", data, "text/html", "UTF-8", null);
    if (getActivity() != null)
      setFragmentTitle(page);
  }

  private void setFragmentTitle(MessagePage page)
  {
    // The loader can deliver after the fragment has detached, so there may be no activity to set a
    // title on.
    if (getActivity() == null)
      return;
    getActivity().setTitle(page.getTitle());
    if (getActionBar() != null)
      getActionBar().setTitle(page.getTitle());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    mHtmlOutManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.message_page, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Any Throwable from a menu action is logged, and the item is then reported as not handled by
    // returning false.
    try
    {
      switch (item.getItemId())
      {
        case R.id.style:
          showSelectStyleDialog();
          return true;

        case R.id.font_size:
          showFontSizeDialog();
          return true;

        case R.id.reply:
          reply();
          return true;

        case R.id.quote_message:
          quote();
          return true;

        case R.id.save_page:
          saveHtml();
          return true;
      }
    }
    catch (Throwable ex)
    {
      AppLog.e(ex);
    }

    return false;
  }

  private void reply()
  {
    // The last argument picks a plain reply here (false); quote passes true.
    NewMessageActivity.replyActivity(getActivity(), mPage.getId(), false);
  }

  private void quote()
  {
    NewMessageActivity.replyActivity(getActivity(), mPage.getId(), true);
  }
}
