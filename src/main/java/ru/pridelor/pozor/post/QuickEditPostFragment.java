/*
 * Customizes the shared quick-reply panel for commenting on a loaded news item. It checks the
 * message, hands the page id and text to a PostSendLoader, and refreshes the view after a send
 * succeeds. The fragment in R.id.topic_fragment_container supplies the loaded PozorPage and is
 * told to hide the panel and reload.
 */
package ru.pridelor.pozor.post;

import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.classes.PozorPage;
import ru.pridelor.common.SendResult;
import ru.pridelor.post.BaseQuickEditPostFragment;
import ru.pridelor.pozor.PozorItemFragment;
import ru.pridelor.prefs.AppPreferences;

public class QuickEditPostFragment extends BaseQuickEditPostFragment
{
	/**
	 * Bundle key that fillLoaderArgs writes the page id under and createLoader reads back.
	 */
	public static final String TOPIC_ID_KEY = "NewsFragment.TOPIC_ID_KEY";

	@Override
	protected Boolean hasPopupPanelView()
	{
		return true;
	}

	@Override
	protected Boolean hasAttachs()
	{
		return true;
	}

	@Override
	protected String isValidForSend(String message)
	{
		// Only the first failing check sets the message, because each later test starts with error
		// == null; this also keeps pozorPage.id from being read while the page is null. For a
		// logged-in user with a loaded page, "abc" passes (null is returned) and "ab" fails the
		// length check.
		String error = null;
		PozorPage pozorPage = ((PozorItemFragment)findFragmentById(R.id.topic_fragment_container)).getPozorPage();
		if (!AppPreferences.Profile.isLogined())
		{
			error = "Необходимо залогиниться!";
		}
		if (error == null && pozorPage == null)
		{
			error = "Необходимо дождаться загрузки новости!";
		}
		if (error == null && TextUtils.isEmpty(pozorPage.id))
		{
			error = "Идентификатор темы не получен!";
		}
		if (error == null && TextUtils.isEmpty(message))
		{
			error = "Текст сообщения не может быть пустым!";
		}
		if (error == null && message.length() < 3)
		{
			error = "Текст сообщения не может быть меньше 3-х символов!";
		}
		return error;
	}

	@Override
	protected AsyncTaskLoader<SendResult> createLoader(int id, Bundle args)
	{
		// The text is read from the key named for BaseQuickEditPostFragment.
		return new PostSendLoader(getActivity(), args.getString(TOPIC_ID_KEY), args.getString("BaseQuickEditPostFragment.POST_KEY"));
	}

	@Override
	protected void fillLoaderArgs(int id, Bundle args)
	{
		args.putString(TOPIC_ID_KEY, ((PozorItemFragment)findFragmentById(R.id.topic_fragment_container)).getPozorPage().id);
	}

	@Override
	protected int getLoaderId()
	{
		return PostSendLoader.ID;
	}

	@Override
	protected void onLoadFinished(SendResult result)
	{
		// A null result, or one with neither an error nor success, changes nothing.
		if (result != null && result.getError() != null)
		{
			AppLog.e(getActivity(), result.getError());
		}
		else if (result != null && result.getSuccess())
		{
			PozorItemFragment topicFragment = (PozorItemFragment)findFragmentById(R.id.topic_fragment_container);

			topicFragment.hideMessagePanel();

			topicFragment.reloadData();
		}
	}

}
