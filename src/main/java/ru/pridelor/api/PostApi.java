/*
 * Wraps the forum endpoints for replying to a topic, loading a post's text for editing, saving an
 * edit, fetching a quote and deleting a post. Only sendPost reads result fields from the reply;
 * the others return raw text, check for null, or just parse the response.
 */
package ru.pridelor.api;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.Post;
import ru.pridelor.common.exceptions.AppJsonException;
import ru.pridelor.common.exceptions.NotReportException;
import ru.pridelor.http.HttpClient;

public class PostApi {

    public static final String SEND_POST_RESULT_URL = "SEND_POST_RESULT_URL";

    public static Boolean sendPost(Context context, String topicId, String text, Map<String, String> postResultParams) throws Exception {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("topic_id", topicId));
        params.add(new Pair<String, String>("post_text", text));
        String body = HttpClient.getInstance(context).performPost("https://www.autoportal.example/api/forum/forum-reply.php?token="+ Security.getToken(),params);
        try {
            AppJSONObject resObj = AppJSONObject.create(body);
            // The result link is stored before success is checked, so postResultParams can get an
            // entry even when the call then throws. E.g. id 812 gives viewtopic.php?p=812#812,
            // whose anchor jumps to that post.
            if(resObj.has("id")) {
                String id = resObj.getString("id");
                String resultUrl = String.format("https://www.autoportal.example/forum/viewtopic.php?p=%s#%s", id, id);
                postResultParams.put(SEND_POST_RESULT_URL, resultUrl);
            }

            // success is compared as the string 1, so a missing key counts as failure.
            if(resObj.has("success") && "1".equals(resObj.getString("success"))) {
                return true;
            } else {
                if(resObj.has("message")) {
                    throw new NotReportException(resObj.getString("message"));
                } else {
                    throw new NotReportException("Неизвестная ошибка при отправке");
                }
            }
        } catch (AppJsonException ex) {
            // A reply that is not valid JSON but contains the submitted text counts as a
            // successful post; otherwise the parse error is rethrown.
            if(body.contains(text)) {
                // В случае ошибки парсинга json, проверяем - отправилось или нет
                return true;
            } else {
                throw ex;
            }
        }
    }

    public static Post loadForEdit(Context context, String postId) throws Exception {
        String body = HttpClient.getInstance(context).performGet(String.format("https://www.autoportal.example/api/forum/forum-edit-view.php?post_id=%s&token=%s", postId, Security.getToken()));
        Post post = new Post();
        post.setId(postId);
        // This endpoint's reply is used as HTML rather than JSON; fromHtml turns it into editable
        // plain text.
        post.setText(Html.fromHtml(body).toString());
        return post;
    }

    public static void editPost(Context context, String topicId, String postId, String text) throws Exception {
        List<Pair<String, String>> params = new ArrayList<>();
        // The topic id goes out under the key forum_id.
        params.add(new Pair<String, String>("forum_id", topicId));
        params.add(new Pair<String, String>("post_id", postId));
        params.add(new Pair<String, String>("post_text", text));
        // Only a null response counts as failure; the body is not inspected.
        if(HttpClient.getInstance(context).performPost("https://www.autoportal.example/api/forum/forum-edit.php?token="+ Security.getToken(),params) == null){
            throw new Exception("пусто");
        }
    }

    public static String getPostQuote(Context context, String postId) throws Exception {
        return HttpClient.getInstance(context).performGet("https://www.autoportal.example/api/forum/forum-quote.php?token="+Security.getToken()+"&post_id=" + postId);
    }

    public static Boolean deletePost(Context context, String topicId, String postId) throws Exception {
        // The reply is parsed but its fields are ignored; the method returns true unless the
        // request or the parsing throws.
        AppJSONObject.create(HttpClient.getInstance(context).performGet("https://www.autoportal.example/api/forum/forum-remove.php?forum_id="+topicId+"&post_id=" + postId + "&token=" + Security.getToken()));
        return true;
    }
}
