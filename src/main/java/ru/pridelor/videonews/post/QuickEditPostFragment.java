/*
 * Quick reply panel for posting a comment on the news item shown by the NewsFragment in
 * topic_fragment_container. It checks the text and stores the news id in the loader bundle.
 * PostSendLoader then sends the post, and on success the panel closes and the last comments page
 * reloads.
 */
package ru.pridelor.videonews.post;

import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.classes.VideoNewsListPage;
import ru.pridelor.common.SendResult;
import ru.pridelor.post.BaseQuickEditPostFragment;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.videonews.NewsFragment;

public class QuickEditPostFragment extends BaseQuickEditPostFragment {
    public static final String NEWS_ID_KEY = "VideoNewsFragment.NEWS_ID_KEY";

    @Override
    protected Boolean hasPopupPanelView() {
        return false;
    }

    @Override
    protected Boolean hasAttachs() {
        return false;
    }

    @Override
    protected String isValidForSend(String postMessage) {
        VideoNewsListPage newsPage = ((NewsFragment)getFragmentManager()
                .findFragmentById(R.id.topic_fragment_container)).getNewsPage();

        String res = null;
        if(!AppPreferences.Profile.isLogined()){
            res = "Необходимо залогиниться!";
        }
        if(res == null && newsPage == null){
            res = "Необходимо дождаться загрузки новости!";
        }
        if(res == null && TextUtils.isEmpty(postMessage)){
            res = "Текст сообщения не может быть пустым!";
        }
        if(res == null && postMessage.length() < 3){
            res = "Текст сообщения не может быть меньше 3-х символов!";
        }
        return res;
    }

    @Override
    protected AsyncTaskLoader<SendResult> createLoader(int id, Bundle postBundle) {
        return new PostSendLoader(getActivity(),
                postBundle.getString(NEWS_ID_KEY),
                postBundle.getString(POST_KEY));
    }

    @Override
    protected void fillLoaderArgs(int id, Bundle postBundle) {
        // getNewsPage() must be non-null here; the news id goes under NEWS_ID_KEY, where
        // createLoader reads it back together with the post text.
        postBundle.putString(NEWS_ID_KEY, ((NewsFragment)getFragmentManager()
                .findFragmentById(R.id.topic_fragment_container)).getNewsPage().getId());
    }

    @Override
    protected int getLoaderId() {
        return PostSendLoader.ID;
    }

    @Override
    protected void onLoadFinished(SendResult sendResult) {
        // On error the error is logged and the panel stays open; a null result, or an unsuccessful
        // send with no error, leaves everything as it is.
        if(sendResult != null && sendResult.getError() != null){
            AppLog.e(getActivity(), sendResult.getError());
        } else if(sendResult != null && sendResult.getSuccess()) {
            NewsFragment newsFragment = (NewsFragment) getFragmentManager()
                    .findFragmentById(R.id.topic_fragment_container);
            newsFragment.hideMessagePanel();
            newsFragment.loadLastCommentsPageData();
        }
    }
}
