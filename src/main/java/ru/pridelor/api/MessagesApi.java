/*
 * Lists private-message folders, reads the unread counter and loads the messages in a folder.
 * getFolders and getNewMessagesCount each make one request. getMessages fetches a folder's whole
 * contents on every call and slices out the requested page of 20 locally.
 */
package ru.pridelor.api;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.MessageListItem;
import ru.pridelor.api.classes.MessagesFolder;
import ru.pridelor.http.HttpClient;

public class MessagesApi {

    public static boolean isMessagesUrl(Uri uri){
        // Any URL with i=pm on a host containing "motorforum" matches; no other parameter is
        // checked.
        return uri.getHost() != null && uri.getHost().contains("motorforum") &&
                "pm".equals(uri.getQueryParameter("i"));
    }

    public static ListData getFolders(Context context) throws Exception {
        JSONObject response = AppJSONObject.create(HttpClient.getInstance(context).performGet(String.format("https://www.motorforum.example/api/pm/folders.php?token=%s", Security.getToken())));
        ListData result = new ListData();
        if (response.has("folder")) {
            // A "folder" value that is not an array gives null here, which yields an empty list.
            JSONArray folders = response.optJSONArray("folder");
            if (folders != null) {
                for (int i = 0; i < folders.length(); i++) {
                    JSONObject folder = folders.getJSONObject(i);
                    MessagesFolder messagesFolder = new MessagesFolder();
                    messagesFolder.setId(folder.getString("id"));
                    messagesFolder.setTitle(Html.fromHtml(folder.getString("title")).toString());
                    result.getItems().add(messagesFolder);
                }
            }
        }
        return result;
    }

    public static int getNewMessagesCount(Context context) throws Exception {
        JSONObject counter = AppJSONObject.create(HttpClient.getInstance(context).performGet(String.format("https://www.motorforum.example/api/pm/counter.php?token=%s", Security.getToken())));
        // "counter" is required; getInt throws if it is missing or not numeric.
        return counter.getInt("counter");
    }

    public static ListData getMessages(Context context, String folderId, int currentPage) throws Exception {
        // currentPage is not sent to the server; every page re-downloads the full folder.
        String jsonContent = HttpClient.getInstance(context).performGet(String.format("https://www.motorforum.example/api/pm/pm-folder.php?token=%s&folder=%s", Security.getToken(), folderId));
        ListData messagesList = new ListData();
        messagesList.setCurrentPage(currentPage);
        // A body of the literal text "null" returns an empty list before JSON parsing, which would
        // fail on it.
        if (jsonContent != null && "null".equals(jsonContent.trim()))
            return messagesList;
        JSONObject messagesContainer = AppJSONObject.create(jsonContent);
        if (messagesContainer.has("pm")) {
            JSONArray messages = messagesContainer.getJSONArray("pm");
            // The whole folder is returned at once; pages of 20 messages are cut out locally
            for (int i = (currentPage-1)*20; i < Math.min(messages.length(), currentPage*20); i++) {
                JSONObject message = messages.getJSONObject(i);
                MessageListItem  messageListItem = new MessageListItem();
                messageListItem.setId(message.getString("id"));
                messageListItem.setTitle(Html.fromHtml(message.getString("title")).toString());
                messageListItem.setDate(message.getString("date"));
                messageListItem.setUserId(message.getString("author_id"));
                messageListItem.setUserName(Html.fromHtml(message.getString("author_name")).toString());
                // Only the value "1" marks a message as unread.
                messageListItem.setIsNew("1".equals(message.getString("unread")));
                messagesList.getItems().add(messageListItem);
            }
            messagesList.setCurrentPage(currentPage);
        }
        return messagesList;
    }

}
