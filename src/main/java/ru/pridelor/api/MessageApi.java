/*
 * Handles private messages: spotting new-message and quote links, rendering one message, sending,
 * and fetching the data for a reply. load does not parse the message; it passes the raw response
 * to the "qms_message#main" template as MessageBody, together with the CSS and asset paths. send
 * and getReplyMessage parse their responses through AppJSONObject.create.
 */
package ru.pridelor.api;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.Html;

import com.x5.template.Chunk;
import com.x5.template.Theme;
import com.x5.template.providers.AndroidTemplates;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.MessagePage;
import ru.pridelor.api.classes.ReplyMessage;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.http.HttpClient;

public class MessageApi {

    public static boolean isNewMessageUrl(String url) {
        // The whole URL is lowercased before parsing, so parameter names and values, including u,
        // match case-insensitively.
        return isNewMessageUrl(Uri.parse(url.toLowerCase()));
    }

    private static boolean isNewMessageUrl(Uri uri){
        // Needs a host containing "motorforum", mode=post and a u parameter.
        return uri.getHost() != null && uri.getHost().contains("motorforum") &&
                "private_messages".equals(uri.getQueryParameter("name")) &&
                "index".equals(uri.getQueryParameter("file")) &&
                "post".equals(uri.getQueryParameter("mode")) && uri.getQueryParameter("u") != null;
    }

    public static boolean isQuoteMessageUrl(Uri uri){
        // The URL is not lowercased here, so these matches are case-sensitive; a p parameter is
        // required instead of u.
        return uri.getHost() != null && uri.getHost().contains("motorforum") &&
                "private_messages".equals(uri.getQueryParameter("name")) &&
                "index".equals(uri.getQueryParameter("file")) &&
                "quote".equals(uri.getQueryParameter("mode")) && uri.getQueryParameter("p") != null;
    }

    public static MessagePage load(Context context, String id, String cssFile) throws IOException, NoSuchAlgorithmException, JSONException {
        String messageJson = HttpClient.getInstance(context).performGet(String.format("https://www.motorforum.example/api/pm/pm-view.php?token=%s&id=%s", Security.getToken(), id));
        MessagePage messagePage = new MessagePage();
        messagePage.setId(id);
        // A new Theme is built on every call.
        Theme currentTheme = new Theme(new AndroidTemplates(context));
        Chunk mainChunk = currentTheme.makeChunk("qms_message#main");
        // The developer flag is set only for the developer stylesheet, and it is never set to
        // false.
        if (TopicApi.CSS_DEVELOPER.equals(cssFile))
            mainChunk.set("developer", true);
        mainChunk.set("cssFilePath", cssFile);
        mainChunk.set("assetsPath", AppAssetsManager.getAssetsPath());
        mainChunk.set("MessageBody", messageJson);
        messagePage.setBody(mainChunk.toString());
        return messagePage;
    }

    public static Boolean send(Context context, String userTo, String title, String postText) throws Exception {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("user_to", userTo));
        params.add(new Pair<>("post_title", title));
        params.add(new Pair<>("post_text", postText));
        // The parsed response is discarded, so the true result depends only on whether the HTTP
        // call or the parsing throws.
        AppJSONObject.create(HttpClient.getInstance(context).performPost(String.format("https://www.motorforum.example/api/pm/pm-add.php?token=%s", Security.getToken()), params));
        return true;
    }

    public static ReplyMessage getReplyMessage(Context context, String messageId) throws Exception {
        JSONObject replyMessage = AppJSONObject.create(HttpClient.getInstance(context).performGet(String.format("https://www.motorforum.example/api/pm/pm-reply.php?id=%s&token=%s", messageId, Security.getToken())));
        ReplyMessage result = new ReplyMessage();
        // Without a "pm" object the ReplyMessage is returned with none of its fields set.
        if (replyMessage.has("pm")) {
            JSONObject replyMessageItem = replyMessage.getJSONObject("pm");
            result.author_id = replyMessageItem.getString("author_id");
            result.author_username = replyMessageItem.getString("author_username");
            result.text = Html.fromHtml(replyMessageItem.getString("text")).toString();
            result.title = Html.fromHtml(replyMessageItem.getString("title")).toString();
        }
        return result;
    }

}
