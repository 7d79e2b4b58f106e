/*
 * Builds the forum tree and the topic pages of a forum from the site's JSON API. getStruct loads
 * categories and then forums, gives forums nesting levels by walking down from each category
 * through setParent, sorts both lists and returns the categories followed by the forums in one
 * ListData. getTopics takes a forum link, pulls out the forum id and "start" offset, and fetches
 * that page of topics. The page it returns carries a rebuilt link using the same
 * 40-topics-per-page arithmetic. Every request appends Security.getToken(), and a missing required
 * JSON field throws JSONException to the caller.
 */
package ru.pridelor.api;

import android.content.Context;
import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.ForumItem;
import ru.pridelor.api.classes.ForumPage;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.TopicListItem;
import ru.pridelor.http.HttpClient;

public class ForumApi {

    public static ListData getStruct(Context context) throws Exception {
        ListData result = new ListData();
        List<ForumItem> categories = loadCategories(context);
        List<ForumItem> forums = loadForums(context);
        // Levels must be set before sorting, because the forum comparator orders by level first.
        // Forums that no category reaches are never touched by setParent and keep the level they
        // had when constructed.
        for (ForumItem category : categories) {
            setParent(category, forums);
        }
        // Compares with explicit branches instead of subtraction; category sort values are already
        // scaled by loadCategories, and the scaling does not change their relative order.
        Collections.sort(categories, new Comparator<ForumItem>() {
            @Override
            public int compare(ForumItem lhs, ForumItem rhs) {
                return (lhs.getSortOrderInt() < rhs.getSortOrderInt() ? -1 : (lhs.getSortOrderInt() == rhs.getSortOrderInt() ? 0 : 1));
            }
        });
        // Sorts forums by depth, then by sort order, so every level-1 forum comes before any
        // level-2 forum, even one with a smaller sortorder.
        Collections.sort(forums, new Comparator<ForumItem>() {
            @Override
            public int compare(ForumItem lhs, ForumItem rhs) {
                return lhs.getLevel() != rhs.getLevel() ? (lhs.getLevel() < rhs.getLevel() ? -1 :  1) :
                        (lhs.getSortOrderInt() < rhs.getSortOrderInt() ? -1 : (lhs.getSortOrderInt() == rhs.getSortOrderInt() ? 0 : 1));
            }
        });
        result.getItems().addAll(categories);
        result.getItems().addAll(forums);
        return result;
    }

    /**
     * Walks depth-first: each forum whose "cat" equals the given item's id gets that item's level
     * plus one, then becomes the parent in turn, so sub-forums link to their parent forum's id.
     * Example: category 3 (level 0), forum 10 with cat 3 becomes level 1, and forum 25 with cat 10
     * becomes level 2.
     */
    private static void setParent(ForumItem category, List<ForumItem> items) {
        int categoryId = category.getIdInt();
        for(ForumItem item: items) {
            if (item.getCategoryId() != categoryId)
                continue;
            item.setLevel(category.getLevel() + 1);
            setParent(item, items);
        }
    }

    private static List<ForumItem> loadForums(Context context) throws Exception {
        List<ForumItem> forums = new ArrayList<>();
        JSONObject response = AppJSONObject.create(HttpClient.getInstance(context).performGet(String.format("https://www.motorforum.example/api/forum/forum-cat.php?get=forum&cat=8&token=%s", Security.getToken())));
        JSONArray forumsArray = response.optJSONArray("forum");
        if (forumsArray != null) {
            for (int i = 0; i < forumsArray.length(); i++) {
                JSONObject forum = forumsArray.getJSONObject(i);
                ForumItem item = new ForumItem();
                item.setId(forum.getInt("id"));
                item.setCategoryId(forum.getInt("cat"));
                // The forum id and item id both come from "id".
                item.setForumId(forum.getInt("id"));
                // Forum titles are HTML-decoded to plain text; category titles are stored as
                // received.
                item.setTitle(Html.fromHtml(forum.getString("title")).toString());
                item.setSortOrder(forum.getInt("sortorder"));
                forums.add(item);
            }
        }
        return forums;
    }

    private static List<ForumItem> loadCategories(Context context) throws Exception {
        JSONObject response = AppJSONObject.create(HttpClient.getInstance(context).performGet(String.format("https://www.motorforum.example/api/forum/forum-cat.php?get=categories&token=%s", Security.getToken())));
        JSONArray categoriesArray = response.optJSONArray("categories");
        List<ForumItem> categories = new ArrayList<>();
        if (categoriesArray != null) {
            for (int i = 0; i < categoriesArray.length(); i++) {
                JSONObject category = categoriesArray.getJSONObject(i);
                ForumItem item = new ForumItem();
                item.setId(category.getInt("id"));
                item.setTitle(category.getString("title"));
                // Sortorder 3 becomes 3000000.
                item.setSortOrder(category.getInt("sortorder") * 1000000);
                // Categories are the level-0 roots that setParent starts from.
                item.setLevel(0);
                categories.add(item);
            }
        }
        return categories;
    }

    public static ForumPage getTopics(Context context, String url) throws Exception {
        // The "start" offset is converted to a 1-based page of 40 topics
        Pattern regex = Pattern.compile("f=(\\d+).*?start=(\\d+)",  Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(url);
        if (matcher.find())
            return getTopics(context, Integer.parseInt(matcher.group(1)), (Integer.parseInt(matcher.group(2))/40)+1);

        regex = Pattern.compile("f=(\\d+)", Pattern.CASE_INSENSITIVE);
        matcher = regex.matcher(url);
        if (matcher.find())
            return getTopics(context, Integer.parseInt(matcher.group(1)), 1);

        throw new Exception("Не могу разобрать ссылку форума:"+url);
    }

    private static ForumPage getTopics(Context context, int id, int page) throws Exception {
        JSONObject response = AppJSONObject.create(HttpClient.getInstance(context).performGet(String.format("%s%s", String.format(Locale.getDefault(), "https://www.motorforum.example/api/forum/forum-topic.php?forum_id=%d&page=%d&token=", id, page), Security.getToken())));
        JSONArray topicsArray =  response.optJSONArray("topic");
        // The page link reverses the conversion: page 3 gives start=(3-1)*40 = 80, which
        // getTopics(String) reads back as page 3.
        ForumPage topicsSet = new ForumPage(String.format(Locale.getDefault(), "https://www.motorforum.example/forum/viewforum.php?f=%d&start=%d", id, (page-1)*40));
        topicsSet.setCurrentPage(page);
        // "pages" is required and throws if absent, while a missing "topic" array just gives an
        // empty page.
        topicsSet.setPagesCount(response.getInt("pages"));
        if (topicsArray != null) {
            for (int i = 0; i < topicsArray.length(); i++) {
                JSONObject topic = topicsArray.getJSONObject(i);
                TopicListItem topicItem = new TopicListItem();
                // Forum topic lists carry no preview, so the text is set empty.
                topicItem.setPostText("");
                topicItem.setId(topic.getString("id"));
                // Optional fields fall back to null for the last post and to "0" for the answer
                // and view counts.
                topicItem.setPostId(topic.optString("last_post_id", null));
                topicItem.setTitle(Html.fromHtml(topic.getString("title")).toString());
                topicItem.setDateAdd(topic.getString("date_add"));
                topicItem.setAnswersCount(topic.optString("comments","0"));
                topicItem.setViewsCount(topic.optString("see", "0"));
                topicItem.setPostAuthor(Html.fromHtml(topic.getString("poster")).toString());
                topicsSet.getItems().add(topicItem);
            }
        }
        return topicsSet;
    }

}
