/*
 * Client for the video news API. loadList and load both build items through parseItem; load also
 * adds text and comments into a VideoNewsListPage. createHtml renders that page for a WebView,
 * with element ids that the like calls' results can update. newsLike and commentLike return new
 * counts; send and sendComment post forms through post, which turns a refusal into an exception.
 * Every request carries the token from Security.
 */
package ru.pridelor.api;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.Comment;
import ru.pridelor.api.classes.VideoNewsListItem;
import ru.pridelor.api.classes.VideoNewsListPage;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.common.HtmlBuildUtils;
import ru.pridelor.common.exceptions.NotReportException;
import ru.pridelor.http.HttpClient;

public class VideoNewsApi {

    public static List<VideoNewsListItem> loadList(Context context, int page) throws Exception {
        JSONObject resObj = AppJSONObject.create(HttpClient.getInstance(context).performGet(
                "https://www.autoportal.example/api/videonews.php?token=" + Security.getToken() + "&page=" + page));
        List<VideoNewsListItem> items = new ArrayList<>();
        JSONArray arr = resObj.optJSONArray("videonews");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                items.add(parseItem(arr.getJSONObject(i)));
            }
        }
        return items;
    }

    private static VideoNewsListItem parseItem(JSONObject obj) throws Exception {
        VideoNewsListItem item = new VideoNewsListItem();
        // id is required and throws when missing. Counts default to "0" and other fields to "".
        item.id = obj.getString("id");
        item.userId = obj.optString("user_id");
        item.userName = obj.optString("user_name");
        item.userAvatarUrl = obj.optString("user_avatar");
        item.icon = obj.optString("icon");
        item.date = obj.optString("date");
        item.likesCount = obj.optString("likes", "0");
        item.likesRel = obj.optString("likes_rel");
        item.title = obj.optString("title");
        item.commentsCount = obj.optString("comments", "0");
        item.videoUrl = obj.optString("video_url");
        item.description = obj.optString("description");
        item.viewsCount = obj.optString("views", "0");
        // The link is built from the id, e.g. id "42" gives .../view-42, the same form that load
        // parses back.
        item.url = "https://www.autoportal.example/content/videonews/view-" + item.id;
        return item;
    }

    /**
     * url is the page link (view-<id>); the page id is the server's, whatever the caller passed.
     */
    public static VideoNewsListPage load(Context context, String url) throws Exception {
        // find takes the first match anywhere and ignores case, e.g. ".../VIEW-17?x=1" gives "17".
        // A link with no view-<digits> throws with the link in the message.
        Matcher matcher = Pattern.compile("view-(\\d+)", Pattern.CASE_INSENSITIVE).matcher(url);
        if (!matcher.find())
            throw new Exception("Не могу получить идентификатор видеоновости: " + url);
        JSONObject resObj = AppJSONObject.create(HttpClient.getInstance(context).performGet(
                "https://www.autoportal.example/api/videonews.php?id=" + matcher.group(1) + "&token=" + Security.getToken()));
        // The "videonews" object is required; getJSONObject throws without it.
        JSONObject obj = resObj.getJSONObject("videonews");
        VideoNewsListPage page = new VideoNewsListPage();
        page.item = parseItem(obj);
        // The page keeps the caller's url, but the id and title come from the parsed item.
        page.setUrl(url);
        page.setId(page.item.id);
        page.setTitle(page.item.title);
        page.setText(obj.optString("text"));
        // Without a "comments" array the page simply has no comments.
        JSONArray comments = resObj.optJSONArray("comments");
        if (comments != null) {
            for (int i = 0; i < comments.length(); i++) {
                JSONObject c = comments.getJSONObject(i);
                Comment comment = new Comment();
                comment.id = c.getString("id");
                comment.user_id = c.optString("user_id");
                comment.user_nick = c.optString("user");
                comment.user_avatar = c.optString("user_avatar");
                comment.date = c.optString("date");
                comment.text = c.optString("text");
                // A comment's like count goes into popular and defaults to "0".
                comment.popular = c.optString("likes", "0");
                page.comments.add(comment);
            }
        }
        return page;
    }

    /**
     * Ids on the page are those VideoNewsOut updates: news_<id>/newsprogress_<id> for the news
     * likes, comment_<id>/progress_<id> for each comment's.
     */
    public static String createHtml(VideoNewsListPage page, String pathToCss) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!doctype html>\n<html>\n<head>\n");
        sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">\n");
        // When pathToCss equals TopicApi.CSS_DEVELOPER, no stylesheet link is written and
        // less-dev.js is loaded in the body instead.
        Boolean isDeveloper = TopicApi.CSS_DEVELOPER.equals(pathToCss);
        if (!isDeveloper)
            sb.append("<link href=\"file://").append(pathToCss).append("\" type=\"text/css\" rel=\"stylesheet\" />\n");
        sb.append("<script type=\"text/javascript\" src=\"file://").append(AppAssetsManager.getAssetsPath()).append("forum/js/topic_page.js\"></script>\n");
        // Both helpers do nothing for an id missing from the page, so script calls for absent
        // elements fail quietly.
        sb.append("<script type=\"text/javascript\">" +
                "function setElementDisplay(id,v){var e=document.getElementById(id);if(e)e.style.display=v;}" +
                "function setElementInnerHTML(id,h){var e=document.getElementById(id);if(e)e.innerHTML=h;}</script>\n");
        sb.append("</head>\n<body>\n<div style=\"margin-top: 54pt\"></div>\n");
        if (isDeveloper)
            sb.append("<script type=\"text/javascript\" src=\"file://").append(AppAssetsManager.getAssetsPath()).append("forum/js/less-dev.js\"></script>\n");

        VideoNewsListItem item = page.item;
        // String.valueOf turns a null into "null" before encoding, so a missing id, url or title
        // still renders.
        String id = TextUtils.htmlEncode(String.valueOf(page.getId()));
        sb.append("<div class=\"topic_title_post\"><a href=\"").append(TextUtils.htmlEncode(String.valueOf(page.getUrl()))).append("\">")
                .append(TextUtils.htmlEncode(String.valueOf(page.getTitle()))).append("</a></div>\n");
        // Without an item, the title, text and comments still render, but not the author line, the
        // thumbnail or the news likes.
        if (item != null) {
            // The date and views are encoded here because appendAuthor writes dateHtml as it is.
            appendAuthor(sb, item.userAvatarUrl, item.userName, TextUtils.htmlEncode(item.date) + " &middot; просмотров: " + TextUtils.htmlEncode(item.viewsCount));
            sb.append("<a class=\"video-thumb-wrapper\" href=\"").append(TextUtils.htmlEncode(item.videoUrl))
                    .append("\"><img class=\"video-thumb\" width=\"100%\" src=\"").append(TextUtils.htmlEncode(item.icon)).append("\"/></a>\n");
        }
        // Page and comment text are written as HTML, without encoding.
        sb.append("<div class=\"post_body\">").append(page.getText()).append("</div>\n");
        if (item != null)
            appendLikes(sb, HtmlBuildUtils.getHtmlout(true, "minus"), HtmlBuildUtils.getHtmlout(true, "plus"),
                    "news_" + id, "newsprogress_" + id, item.likesCount);

        sb.append("<div class=\"comments\">\n");
        for (Comment comment : page.comments) {
            String commentId = TextUtils.htmlEncode(comment.id);
            // The wrapper id is "c" plus the encoded comment id, e.g. c7.
            sb.append("<div class=\"comment\" id=\"c").append(commentId).append("\">\n");
            appendAuthor(sb, comment.user_avatar, comment.user_nick, TextUtils.htmlEncode(comment.date));
            sb.append("<div class=\"post_body\">").append(comment.text).append("</div>\n");
            appendLikes(sb, HtmlBuildUtils.getHtmlout(true, "likeMinus", comment.id), HtmlBuildUtils.getHtmlout(true, "likePlus", comment.id),
                    "comment_" + commentId, "progress_" + commentId, comment.popular);
            sb.append("</div>\n");
        }
        sb.append("</div>\n<div style=\"margin-top: 54pt\"></div>\n</body>\n</html>");
        return sb.toString();
    }

    /**
     * The avatar URL and the name are encoded, but dateHtml is appended as it is, so callers must
     * encode it.
     */
    private static void appendAuthor(StringBuilder sb, String avatarUrl, String name, String dateHtml) {
        sb.append("<div class=\"author\"><img class=\"avatar\" src=\"").append(TextUtils.htmlEncode(avatarUrl))
                .append("\"/> <b>").append(TextUtils.htmlEncode(name)).append("</b> <span class=\"date\">")
                .append(dateHtml).append("</span></div>\n");
    }

    /**
     * minus and plus are attribute text placed inside the <a> tag as they are. Only count is
     * encoded, and the progress span starts hidden.
     */
    private static void appendLikes(StringBuilder sb, String minus, String plus, String countId, String progressId, String count) {
        sb.append("<div class=\"likes\"><a ").append(minus).append(" class=\"href_button\">&minus;</a> <b id=\"").append(countId)
                .append("\">").append(TextUtils.htmlEncode(count)).append("</b><span id=\"").append(progressId)
                .append("\" style=\"display:none\"> &hellip;</span> <a ").append(plus).append(" class=\"href_button\">+</a></div>\n");
    }

    /**
     * Returns the new count from "likes". A response without it throws. type is passed through
     * unchanged.
     */
    public static int newsLike(Context context, String newsId, String type) throws Exception {
        return AppJSONObject.create(HttpClient.getInstance(context).performGet(
                "https://www.autoportal.example/api/videonews-like.php?token=" + Security.getToken() + "&id=" + newsId + "&type=" + type))
                .getInt("likes");
    }

    public static int commentLike(Context context, String commentId, String type) throws Exception {
        return AppJSONObject.create(HttpClient.getInstance(context).performGet(
                "https://www.autoportal.example/api/videonews-comment-like.php?token=" + Security.getToken() + "&id=" + commentId + "&type=" + type))
                .getInt("likes");
    }

    /**
     * The four fields are posted as form parameters in this order.
     */
    public static Boolean send(Context context, String title, String url, String description, String placement) throws Exception {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("title", title));
        params.add(new Pair<>("url", url));
        params.add(new Pair<>("description", description));
        params.add(new Pair<>("placement", placement));
        return post(context, "https://www.autoportal.example/api/videonews-add.php?token=" + Security.getToken(), params);
    }

    public static Boolean sendComment(Context context, String newsId, String text) throws Exception {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("id", newsId));
        params.add(new Pair<>("text", text));
        return post(context, "https://www.autoportal.example/api/videonews-comment.php?token=" + Security.getToken(), params);
    }

    /**
     * Returns true or throws; it never returns false.
     */
    private static Boolean post(Context context, String url, List<Pair<String, String>> params) throws Exception {
        JSONObject resObj = AppJSONObject.create(HttpClient.getInstance(context).performPost(url, params));
        // success must be exactly 1; a missing "success" throws a JSONException. The server's
        // message is used when present, otherwise a fixed one.
        if (resObj.getInt("success") != 1) {
            if (resObj.has("message"))
                throw new NotReportException(resObj.getString("message"));
            throw new NotReportException("Отправка не удалась");
        }
        return true;
    }
}
