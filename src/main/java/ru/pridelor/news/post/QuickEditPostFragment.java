/*
 * Drives the quick-reply panel on a news page. It checks the reply against the login state and the
 * news page loaded in the NewsFragment in topic_fragment_container, stores that page's topic id in
 * the loader arguments, and sends the post through PostSendLoader. On success it hides the panel
 * and reloads the last page of comments in that same fragment.
 */
package ru.pridelor.news.post;

import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.classes.NewsPage;
import ru.pridelor.common.SendResult;
import ru.pridelor.news.NewsFragment;
import ru.pridelor.post.BaseQuickEditPostFragment;
import ru.pridelor.prefs.AppPreferences;

public class QuickEditPostFragment extends BaseQuickEditPostFragment {

    /**
     * Key under which fillLoaderArgs stores the topic id and createLoader reads it back.
     */
    public static final String TOPIC_ID_KEY = "NewsFragment.TOPIC_ID_KEY";

    @Override
    protected Boolean hasPopupPanelView() {
        return true;
    }

    @Override
    protected Boolean hasAttachs() {
        return true;
    }

    @Override
    protected String isValidForSend(String text) {
        String error = null;
        NewsPage newsPage = ((NewsFragment) findFragmentById(R.id.topic_fragment_container)).getNewsPage();
        if (!AppPreferences.Profile.isLogined()) {
            error = "Необходимо залогиниться!";
        }
        if (error == null && newsPage == null) {
            error = "Необходимо дождаться загрузки новости!";
        }
        // newsPage is dereferenced here only when error is still null, which means the null check
        // above has passed.
        if (error == null && TextUtils.isEmpty(newsPage.getTopicId())) {
            error = "Идентификатор темы не получен!";
        }
        if (error == null && TextUtils.isEmpty(text)) {
            error = "Текст сообщения не может быть пустым!";
        }
        // A non-empty text such as "ok" (two characters) passes the isEmpty check but stops here.
        if (error == null && text.length() < 3) {
            error = "Текст сообщения не может быть меньше 3-х символов!";
        }
        return error;
    }

    @Override
    protected AsyncTaskLoader<SendResult> createLoader(int id, Bundle args) {
        // Pairs the topic id written by fillLoaderArgs with the post text stored under POST_KEY.
        return new PostSendLoader(getActivity(), args.getString(TOPIC_ID_KEY), args.getString(POST_KEY));
    }

    @Override
    protected void fillLoaderArgs(int id, Bundle args) {
        args.putString(TOPIC_ID_KEY, ((NewsFragment) findFragmentById(R.id.topic_fragment_container)).getNewsPage().getTopicId().toString());
    }

    @Override
    protected int getLoaderId() {
        return PostSendLoader.ID;
    }

    @Override
    protected void onLoadFinished(SendResult result) {
        // An error takes precedence over the success flag; a null result, or one with neither an
        // error nor success, does nothing.
        if (result != null && result.getError() != null) {
            AppLog.e(getActivity(), result.getError());
        }
        else if (result != null && result.getSuccess()) {
            NewsFragment fragment = (NewsFragment) findFragmentById(R.id.topic_fragment_container);
            // The panel is hidden before the last comments page reloads, which is where the new
            // comment should appear.
            fragment.hideMessagePanel();
            fragment.loadLastCommentsPageData();
        }
    }
}
