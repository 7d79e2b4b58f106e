/*
 * Adapts the shared quick-edit post panel to a topic. It checks a message against the login state
 * and the topic page currently shown in the topic fragment container. It then passes the topic id
 * and post text to a send loader. On success it hides the panel and refreshes the topic.
 * fillLoaderArgs reads the topic page and its id with no null checks, so it relies on
 * isValidForSend having passed.
 */
package ru.pridelor.topic.post;

import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.PostApi;
import ru.pridelor.api.classes.TopicPage;
import ru.pridelor.common.SendResult;
import ru.pridelor.post.BaseQuickEditPostFragment;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.topic.TopicFragment;

public class QuickEditPostFragment extends BaseQuickEditPostFragment {

    public static final String TOPIC_ID_KEY = "TopicFragment.TOPIC_ID_KEY";

    @Override
    protected Boolean hasPopupPanelView(){
        return true;
    }
    @Override
    protected Boolean hasAttachs(){
        return true;
    }

    @Override
    protected String isValidForSend(String message) {
        TopicPage page = ((TopicFragment)findFragmentById(R.id.topic_fragment_container)).getTopicPage();
        // Each check runs only while result is still null, so only the first failing rule's
        // message is returned, and null means the message may be sent. Because a null page sets
        // result first, the topic-id check never dereferences a null page.
        String result = null;
        if (!AppPreferences.Profile.isLogined()) {result = "Необходимо залогиниться!";}
        if (result == null && page==null){
            result = "Необходимо дождаться загрузки темы!";
        }
        if (result == null && TextUtils.isEmpty(page.getTopicId())){
            result = "Идентификатор темы не получен!";
        }
        if (result == null && TextUtils.isEmpty(message)){
            result = "Текст сообщения не может быть пустым!";
        }
        // Rejects messages under three characters; a null or empty message was already caught above.
        if (result == null && message.length()<3){
            result = "Текст сообщения не может быть меньше 3-х символов!";
        }
        return result;
    }

    @Override
    protected AsyncTaskLoader<SendResult> createLoader(int id, Bundle args) {
        // TOPIC_ID_KEY holds the value that fillLoaderArgs put into the same bundle; the post text
        // is read from POST_KEY.
        return new TopicPostSendLoader(getActivity(),
                    args.getString(TOPIC_ID_KEY),
                    args.getString(POST_KEY));
    }

    @Override
    protected void fillLoaderArgs(int id, Bundle args) {
        args.putString(TOPIC_ID_KEY,((TopicFragment)findFragmentById(R.id.topic_fragment_container)).getTopicPage().getTopicId().toString());
    }

    @Override
    protected int getLoaderId() {
        return TopicPostSendLoader.ID;
    }

    @Override
    protected void onLoadFinished(SendResult result) {
        // On error the failure is only logged and the panel stays open. On success the panel is
        // hidden and the topic loads the URL returned by the send, or reloads in place when none
        // was returned. A null result does nothing.
        if (result!= null && result.getError()!= null){
            AppLog.e(getActivity(),result.getError());
        }else if (result!= null && result.getSuccess()){
            TopicFragment topicFragment = (TopicFragment)findFragmentById(R.id.topic_fragment_container);
            topicFragment.hideMessagePanel();
            if (result.getArgs().containsKey(PostApi.SEND_POST_RESULT_URL)){
                topicFragment.loadData((String) result.getArgs().get(PostApi.SEND_POST_RESULT_URL));
            }else {
                topicFragment.reloadData();
            }
        }
    }
}
