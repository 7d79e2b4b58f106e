/*
 * Fetches one message page in the background through MessageApi, using the topic style's CSS path.
 * The last result is cached in mPage, so a restarted loader delivers it again instead of fetching.
 * A failure is caught into ex, the page comes back null, and deliverResult logs the error on the
 * main thread.
 */
package ru.pridelor.qms.message;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.api.MessageApi;
import ru.pridelor.api.classes.MessagePage;
import ru.pridelor.prefs.AppPreferences;

class MessageLoader extends AsyncTaskLoader<MessagePage>
{
  /**
   * The id is drawn once when the class is initialized. The fragment uses it for both plain loads
   * and form posts, so they share one loader slot.
   */
  public static final int ID = App.getUniqueIntValue();

  private MessagePage mPage;
  private String messageId;
  private Context context;
  private Throwable ex;

  MessageLoader(Context context, String messageId)
  {
    super(context);
    this.context = context;
    this.messageId = messageId;
  }

  MessageLoader(Context context, Bundle formPostArgs, String messageId)
  {
    this(context, messageId);
    this.context = context;
  }

  @Override
  public MessagePage loadInBackground()
  {
    MessagePage page = null;
    // ex is cleared at the start of each run so an earlier failure is not logged again after a
    // successful load.
    this.ex = null;
    try
    {
      page = MessageApi.load(App.getInstance(), messageId, AppPreferences.Topic.getStyleCssPath());
    }
    catch (Throwable ex)
    {
      this.ex = ex;
    }

    return page;
  }

  @Override
  public void deliverResult(MessagePage data)
  {
    // An error from the latest background run is logged here, before the null result is delivered.
    if (ex != null)
      AppLog.e(context, ex);
    if (isReset())
    {
      if (mPage != null)
        onReleaseResources();
    }
    // The page is cached so that onStartLoading can deliver it again later.
    mPage = data;

    // A stopped loader keeps the page but does not deliver it to the fragment.
    if (isStarted())
          super.deliverResult(data);

    if (mPage != null)
          onReleaseResources();
  }

  @Override
  protected void onStartLoading()
  {
    // A cached page is handed over at once. A fetch starts only when content has changed or
    // nothing is cached yet.
    if (mPage != null)
      deliverResult(mPage);
    if (takeContentChanged() || mPage == null)
      forceLoad();
  }

  @Override
  protected void onStopLoading()
  {
    cancelLoad();
  }

  @Override
  public void onCanceled(MessagePage page)
  {
    super.onCanceled(page);
    // At this point we can release the resources associated with 'page'
    // if needed.
    onReleaseResources();
  }
  @Override
  protected void onReset()
  {
    super.onReset();
    // Ensure the loader is stopped
    onStopLoading();
    // Dropping the cache means the next start after a reset fetches the message again.
    if (mPage != null)
    {
      onReleaseResources();
      mPage = null;
    }
  }
  protected void onReleaseResources()
  {
  }
}
