/*
 * Loads the main-page topic feeds, one per block code ("rzd"), and names those blocks.
 * getAutoForumItems fetches one page for a block and builds TopicListItems, running each preview
 * through getPreviewText so links become short placeholders; getTitle turns the BLOCK_MAIN_ codes
 * into display titles.
 */
package ru.pridelor.api;

import android.content.Context;
import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.TopicListItem;
import ru.pridelor.http.HttpClient;

public class MainApi {

    /**
     * These codes are sent as "rzd" to the API and matched in getTitle.
     */
    public static final String BLOCK_MAIN_4X4 = "4";
    public static final String BLOCK_MAIN_AUTOFORUM = "1";
    public static final String BLOCK_MAIN_AUTONEWS = "2";
    public static final String BLOCK_MAIN_NOTAUTOFORUM = "3";
    public static final String BLOCK_MAIN_CLUBS = "5";
    public static final String BLOCK_MAIN_ADS = "7";

    public static ListData getAutoForumItems(Context context, CharSequence rzd, int currentPage) throws Exception {
        ListData result = new ListData();
        result.setCurrentPage(currentPage);
        JSONObject response = AppJSONObject.create(HttpClient.getInstance(context).performGet(String.format("https://www.motorforum.example/api/forum/forum-topic-main.php?rzd=%s&page=%s&token=%s",
                rzd, currentPage, Security.getToken())));
        // The page count defaults to 1 when the response omits it.
        result.setPagesCount(response.optInt("pages", 1));
        JSONArray topicsArray =  response.optJSONArray("topic");
        if (topicsArray != null) {
            // Every topic field here is required, so one missing field throws JSONException and
            // discards the whole page.
            for(int i = 0; i < topicsArray.length(); i++) {
                JSONObject topic = topicsArray.getJSONObject(i);
                TopicListItem topicItem = new TopicListItem();
                topicItem.setId(topic.getString("id"));
                topicItem.setTitle(Html.fromHtml(topic.getString("title")).toString());
                topicItem.setPostId(topic.getString("last_post_id"));
                // HTML is stripped first so the link patterns work on plain text.
                topicItem.setPostText(getPreviewText(Html.fromHtml(topic.getString("text")).toString()));
                topicItem.setPostAuthor(Html.fromHtml(topic.getString("last_poster_name")).toString());
                topicItem.setViewsCount(topic.getString("see"));
                topicItem.setAnswersCount(topic.getString("comments"));
                result.getItems().add(topicItem);
            }
        }
        return result;
    }

    // Replaces image, YouTube and other links in the preview with short placeholders
    private static String getPreviewText(String striptext) {
        // Order matters: image and YouTube links are replaced before the general link rule, which
        // would otherwise swallow them. A link runs up to the first space, except that " ... " is
        // taken as part of it. For example, an image link ending in ".jpg" followed by a space
        // becomes "[картинка]", and the space stays.
        return striptext.replaceAll("https?:\\/\\/(?:[^ ]|\\s\\.\\.\\.\\s)*\\.(?:png|jpg|jpeg)", "[картинка]")
                .replaceAll("https?:\\/\\/youtu(?:[^ ]|\\s\\.\\.\\.\\s)*", "[youtube]")
                .replaceAll("(?:https?:\\/\\/|viewtopic.php)(?:[^ ]|\\s\\.\\.\\.\\s)*", "[ссылка]");
    }

    public static String getTitle(CharSequence rzd) {
        switch (rzd.toString()) {
            case BLOCK_MAIN_4X4:
                return "4х4";
            case BLOCK_MAIN_AUTOFORUM:
                return "Форум";
            case BLOCK_MAIN_AUTONEWS:
                return "Новости";
            case BLOCK_MAIN_NOTAUTOFORUM:
                return "НЕавтофорум";
            case BLOCK_MAIN_CLUBS:
                return "Автоклубы";
            case BLOCK_MAIN_ADS:
                return "Объявления";
            default:
                // An unknown code is shown as the title unchanged.
                return rzd.toString();
        }
    }
}
