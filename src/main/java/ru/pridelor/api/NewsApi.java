/*
 * Talks to the autoportal news API: it recognises news links, fetches category lists and paged
 * news lists, and turns one item into a rendered HTML page. load pulls the numeric id out of a
 * view- link and passes it to loadNewsById. That method fetches the item, fills a Chunk template
 * and, when comments apply, calls loadComments for the linked forum topic. Video embeds in the
 * body and in comments pass through modifyYoutube.
 */
package ru.pridelor.api;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.x5.template.Chunk;
import com.x5.template.Theme;
import com.x5.template.providers.AndroidTemplates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.Comment;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.NewsCategoryItem;
import ru.pridelor.api.classes.NewsItem;
import ru.pridelor.api.classes.NewsPage;
import ru.pridelor.api.classes.Photo;
import ru.pridelor.api.interfaces.IListItem;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.http.HttpClient;

public class NewsApi {
    public static boolean isNewsUrl(String url) {
        // Lowercases the whole link before parsing so the host and path checks ignore case; the
        // Uri overload does no lowercasing, so a Uri passed in directly needs lowercase segments
        // to match.
        return isNewsUrl(Uri.parse(url.toLowerCase()));
    }

    public static boolean isNewsUrl(Uri parsedUri) {
        if(parsedUri.getHost() != null && parsedUri.getHost().contains("autoportal"))
        {
            List<String> path = parsedUri.getPathSegments();
            if(path.size() > 1 && "content".equals(path.get(0)) && "news".equals(path.get(1))) {
                // For content/news links the bare two-segment path is accepted, as is any third
                // segment other than test; e.g. /content/news/autonews/view-5 gives true and
                // /content/news/test/x gives false.
                return path.size() <= 2 || !"test".equals(path.get(2));
            }
            else if(path.size() > 1 && "ajax-integration".equals(path.get(0)) && "news".equals(path.get(1)))
            {
                return true;
            }
        }
        return false;
    }

    public static ListData getCategoryNews(Context context, String categoryId, int page) throws Exception {
        ListData list = new ListData();
        list.setCurrentPage(page);
        // The requested page is passed through and recorded on the list, while the page count
        // comes from the pages key of the reply.
        JSONObject resObj = AppJSONObject.create(HttpClient.getInstance(context).performGet("https://www.autoportal.example/api/news.php?cat=" + categoryId + "&token=" + Security.getToken() + "&page=" + page));
        list.setPagesCount(resObj.getInt("pages"));
        String commentUrlPrefix = "https://www.autoportal.example/content/news/autonews/view-";
        // Category 55 items link to the catalog path instead of autonews; load recognises that
        // path and maps it back to category 55 with comments off. parseInt throws
        // NumberFormatException on a non-numeric categoryId.
        if(Integer.parseInt(categoryId) == 55)
            commentUrlPrefix = "https://www.autoportal.example/content/catalog/view-";
        if(resObj.has("news")) {
            JSONArray arr = resObj.getJSONArray("news");
            for(int c = 0; c < arr.length(); c++) {
                JSONObject obj = arr.getJSONObject(c);
                NewsItem newsItem = new NewsItem();
                newsItem.setUrl(commentUrlPrefix + obj.getString("id"));
                // Html.fromHtml strips tags and decodes entities so the title and summary show as
                // plain text.
                newsItem.setTitle(Html.fromHtml(obj.getString("title")).toString());
                newsItem.setDate(obj.getString("date"));
                newsItem.setText(Html.fromHtml(obj.getString("description")).toString());
                if(obj.has("icon"))
                    newsItem.setImgUrl(obj.getString("icon"));
                list.getItems().add(newsItem);
            }
        }
        // The sort runs after all items are added; each getId() must give a string Long.valueOf
        // can parse, or the sort throws NumberFormatException.
        Collections.sort(list.getItems(), new Comparator<IListItem>() {
            @Override
            public int compare(IListItem lhs, IListItem rhs) {
                // Sorts descending by the number of getId().
                return Long.valueOf(rhs.getId().toString()).compareTo(Long.valueOf(lhs.getId().toString()));
            }
        });
        return list;
    }

    public static NewsPage load(Context context, String url, int page, String cssFilePath) throws Exception {
        // Takes the first run of digits after view-, e.g. .../autonews/view-4821 yields 4821.
        // Links under content/catalog/ switch to category 55 with comments hidden; everything else
        // uses category 1.
        Pattern newsPattern = Pattern.compile("view-(\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher m1 = newsPattern.matcher(url);
        if(m1.find())
        {
            String catId = "1";
            Boolean showComment = true;
            Pattern newsPattern2 = Pattern.compile("content/catalog/", Pattern.CASE_INSENSITIVE);
            Matcher m2 = newsPattern2.matcher(url);
            if(m2.find()) {
                catId = "55";
                showComment = false;
            }
            NewsPage newsPage = loadNewsById(context, m1.group(1), catId, cssFilePath, page, showComment);
            newsPage.setUseComments(showComment);
            return newsPage;
        }
        else
        {
            throw new Exception("Не могу получить идентификатор новости: " + url);
        }
    }

    private static NewsPage loadNewsById(Context context, String newsId, String catId, String cssFilePath, int page, Boolean showComments) throws Exception {
        JSONObject resObj = AppJSONObject.create(HttpClient.getInstance(context).performGet(String.format("https://www.autoportal.example/api/news.php?id=%s&cat=%s&token=%s", newsId, catId, Security.getToken())));
        NewsPage newsPage = new NewsPage();
        JSONObject obj = resObj.getJSONObject("news");
        newsPage.setId(obj.getString("id"));
        if(obj.has("forum_id")) {
            newsPage.setTopicId(obj.getString("forum_id"));
        }
        newsPage.setTopicTitle(obj.getString("title"));
        newsPage.setUrl(obj.optString("browser_url"));
        newsPage.setCurrentPage(page);
        Theme theme = new Theme(new AndroidTemplates(context));
        Chunk chunk = theme.makeChunk("news_page#main");
        if(TopicApi.CSS_DEVELOPER.equals(cssFilePath))
        {
            chunk.set("developer", true);
        }
        chunk.set("cssFilePath", cssFilePath);
        chunk.set("assetsPath", AppAssetsManager.getAssetsPath());
        chunk.set("news_id", newsPage.id);
        chunk.set("news_title", newsPage.title);
        chunk.set("news_url", obj.optString("browser_url"));
        if(obj.has("icon")) {
            chunk.set("news_icon", obj.optString("icon"));
            // icon_big falls back to the normal icon, so both template keys are set whenever icon
            // exists.
            chunk.set("news_big_icon", obj.optString("icon_big", obj.optString("icon")));
        }
        chunk.set("news_date", obj.optString("date"));
        chunk.set("news_body", modifyYoutube(obj.optString("text")));

        List<Photo> photos = new ArrayList<>();
        if(obj.has("photo")) {
            JSONArray items = obj.optJSONArray("photo");
            if(items != null) {
                for(int i = 0; i < items.length(); i++) {
                    JSONObject photo = items.getJSONObject(i);
                    Photo photoItem = new Photo();
                    photoItem.setBig(photo.optString("big"));
                    photoItem.setSmall(photo.optString("preview"));
                    photos.add(photoItem);
                }
            }
        }

        // photos is set only when non-empty, so for an item without photos the template sees no
        // key rather than an empty list.
        if(photos.size() > 0)
            chunk.set("photos", photos);
        List<Comment> comments = new ArrayList<>();
        if(showComments)
            comments = loadComments(context, newsPage, newsPage.getTopicId(), page);
        chunk.set("comments", comments);
        chunk.set("pages_count", newsPage.getPagesCount());
        chunk.set("current_page", newsPage.getCurrentPage());
        // Catalog details sit at the top level of the reply beside news; each field is set only if
        // present, and catalog_info marks that the block exists.
        if(resObj.has("catalog")) {
            chunk.set("catalog_info", true);
            JSONObject catalogObj = resObj.getJSONObject("catalog");
            if(catalogObj.has("title"))
                chunk.set("catalog_title", catalogObj.optString("title"));
            if(catalogObj.has("address"))
                chunk.set("catalog_address", catalogObj.optString("address"));
            if(catalogObj.has("url"))
                chunk.set("catalog_url", catalogObj.optString("url"));
            if(catalogObj.has("phone"))
                chunk.set("catalog_phone", catalogObj.optString("phone"));
        }
        newsPage.body = chunk.toString();
        return newsPage;
    }

    /**
     * Sentinel page number that asks loadComments for the last page of comments without knowing
     * the count in advance.
     */
    public static final int LAST_COMMENTS_PAGE = -1;

    private static List<Comment> loadComments(Context context, NewsPage page, CharSequence topicId, int currentApiPage) throws Exception {
        // For the sentinel, page 1 is fetched only to learn the count. E.g. with 4 pages, page 1
        // is fetched, 4 > 1, and the method calls itself with 4; that call is no longer the
        // sentinel and returns page 4's posts. With one page, page 1's posts are used directly.
        // The current page is always taken from topic.page in the reply.
        int apiPage = currentApiPage == LAST_COMMENTS_PAGE ? 1 : currentApiPage;
        JSONObject resObj = TopicApi.getTopicJsonObject(context, topicId.toString(), apiPage);
        JSONObject topicObj = resObj.getJSONObject("topic");
        page.setCurrentPage(topicObj.getInt("page"));
        page.setPagesCount(resObj.getInt("pages"));
        JSONArray postsArr = resObj.optJSONArray("message");
        List<Comment> posts = new ArrayList<>();
        // A reply with no message array returns an empty list before the last-page jump, so the
        // sentinel then yields no comments.
        if(postsArr == null)
            return posts;
        if(currentApiPage == LAST_COMMENTS_PAGE && page.getPagesCount() > page.getCurrentPage())
            return loadComments(context, page, topicId, page.getPagesCount());

        for(int count = 0; count < postsArr.length(); count++) {
            Comment post = new Comment();
            JSONObject postObj = postsArr.getJSONObject(count);
            post.id = postObj.optString("id");
            post.user_id = postObj.optString("user_id");
            post.popular = postObj.optString("popular");
            post.user_nick = postObj.optString("poster");
            post.user_avatar = postObj.optString("poster_avatar");
            post.date = postObj.optString("date");
            post.text = modifyYoutube(postObj.optString("text"));

            posts.add(post);
        }
        return posts;
    }

    private static String modifyYoutube(String body) {
        // The lazy [\s\S]*? stops at the first closing tag, so two iframes in a row are replaced
        // separately rather than merged into one match.
        Pattern pattern = Pattern.compile("<iframe[^>]*src=\"[^\"]*youtube.com/embed/([^\\\"/]*)[\\s\\S]*?</iframe>", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(body);
        String r = m.replaceAll("<a class=\"video-thumb-wrapper\" href=\"https://www.youtube.com/watch?v=$1\"><img class=\"video-thumb\" width=\"auto\" max-width=\"480\" height=\"auto\" src=\"https://img.youtube.com/vi/$1/0.jpg\"/></a>");

        pattern = Pattern.compile("<object[^>]*data=\"https?://www.youtube.com/v/([^\\\"/]*)[\\s\\S]*?</object>", Pattern.CASE_INSENSITIVE);
        m = pattern.matcher(r);
        // Each pass runs over the previous pass's output; the inserted anchors hold no iframe,
        // object or embed tag, so later passes leave them alone.
        r = m.replaceAll("<a class=\"video-thumb-wrapper\" href=\"https://www.youtube.com/watch?v=$1\"><img class=\"video-thumb\" width=\"auto\" max-width=\"480\" height=\"auto\" src=\"https://img.youtube.com/vi/$1/0.jpg\"/></a>");

        pattern = Pattern.compile("<embed[^>]*src=\"https?://www.youtube.com/v/([^\\\"/]*)[^>]*>", Pattern.CASE_INSENSITIVE);
        m = pattern.matcher(r);
        r = m.replaceAll("<a class=\"video-thumb-wrapper\" href=\"https://www.youtube.com/watch?v=$1\"><img class=\"video-thumb\" width=\"auto\" max-width=\"480\" height=\"auto\" src=\"https://img.youtube.com/vi/$1/0.jpg\"/></a>");
        return r;
    }

    public static ListData getCategories(Context context) throws Exception {
        ListData list = new ListData();
        JSONObject resObj = AppJSONObject.create(HttpClient.getInstance(context).performGet("https://www.autoportal.example/api/news.php?get=1&token=" + Security.getToken()));
        JSONArray arr = resObj.getJSONArray("categories");
        for(int c = 0; c < arr.length(); c++) {
            JSONObject obj = arr.getJSONObject(c);
            NewsCategoryItem catItem = new NewsCategoryItem();
            catItem.setId(obj.getString("id"));
            catItem.setTitle(obj.getString("title"));
            // Adding 100 turns sort orders 0 to 899 into three-digit strings, so the string
            // comparison below gives numeric order. For example, 5 becomes 105 and sorts before 20
            // as 120, whereas plain 5 and 20 compared as strings would put 20 first.
            catItem.setSortorder(Integer.toString(obj.getInt("sortorder") + 100));
            list.getItems().add(catItem);
        }

        Collections.sort(list.getItems(), new Comparator<IListItem>() {
            @Override
            public int compare(IListItem lhs, IListItem rhs) {
                return lhs.getSortOrder().toString().compareTo(rhs.getSortOrder().toString());
            }
        });
        return list;
    }
}
