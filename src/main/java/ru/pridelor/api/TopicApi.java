/*
 * Turns forum topic addresses into HTML pages for display. load() reads the topic or post id from
 * a URL and fetches the messages as JSON from the forum API. createTopicPage() then fills an asset
 * post template once per message, puts an optional poll block first, and swaps video embeds for
 * thumbnail links; parseTopic() builds the same kind of page by matching regular expressions
 * against a forum HTML page. createHtml() wraps the resulting TopicPage in a full document with
 * title blocks and page navigation. The rest covers voting, listing attached photos and uploading
 * a photo; every API request adds the token from Security as a query parameter.
 */
package ru.pridelor.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.Attach;
import ru.pridelor.api.classes.AttachsList;
import ru.pridelor.api.classes.TopicPage;
import ru.pridelor.api.classes.UploadResult;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.common.FileUtils;
import ru.pridelor.common.HtmlBuildUtils;
import ru.pridelor.common.exceptions.NotReportException;
import ru.pridelor.http.HttpClient;

public class TopicApi {

    public static final String STANDARD_POST_TEMPLATE = "STANDART_POST_TEMPLATE";
    /**
     * Sentinel value for createHtml's pathToCss: when passed, no stylesheet link is written and
     * the less-dev.js script is loaded after the top spacer instead.
     */
    public static final String CSS_DEVELOPER = "CSS_DEVELOPER";

    /**
     * Lowercases the whole URL before parsing, so parameter names and values such as "viewtopic"
     * are matched without regard to case; a null url throws NullPointerException.
     */
    public static boolean isTopicUrl(String url) {
        return isTopicUrl(Uri.parse(url.toLowerCase()));
    }

    public static boolean isTopicUrl(Uri uri) {
        // Accepts two address forms on the forum host: the module form
        // (name=forums&file=viewtopic) and a plain viewtopic.php path. Either form needs a t
        // (topic) or p (post) parameter.
        if (uri.getHost() != null && uri.getHost().contains("autoforum")) {
            if ("forums".equals(uri.getQueryParameter("name")) && "viewtopic".equals(uri.getQueryParameter("file"))) {
                if (uri.getQueryParameter("p") != null || uri.getQueryParameter("t") != null) {
                    return true;
                }
            }

            if ("viewtopic.php".equals(uri.getLastPathSegment())) {
                if (uri.getQueryParameter("t") != null || uri.getQueryParameter("p") != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same lowercasing as isTopicUrl; a poll address is any forum-host URL with mode=vote,
     * whatever its other parameters.
     */
    public static boolean isPollUrl(String url) {
        return isPoll(Uri.parse(url.toLowerCase()));
    }

    public static boolean isPoll(Uri uri) {
        if (uri.getHost() != null && uri.getHost().contains("autoforum")) {
            if ("vote".equals(uri.getQueryParameter("mode"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prefers the topic id t over the post id p. With t, the page number comes from the start
     * offset at 30 posts per page. For example, start=60 gives 1 + 60/30 = 3 and start=45 gives 1
     * + 1 = 2. A non-numeric start throws NumberFormatException; a URL with neither parameter
     * throws an Exception.
     */
    public static TopicPage load(Context context, String url) throws Exception {
        Uri uri = Uri.parse(url);

        if (uri.getQueryParameter("t") != null) {
            String stringStart = uri.getQueryParameter("start");
            int page = 1;

            if (stringStart != null) {
                int postStart = Integer.parseInt(stringStart);
                page += postStart / 30;
            }

            return jsonParseTopic(context, uri.getQueryParameter("t"), page, uri);
        } else if (uri.getQueryParameter("p") != null) {
            return jsonParseTopic(context, uri.getQueryParameter("p"), uri);
        } else {
            throw new Exception("Ссылка не распознана как ссылка на топик! " + url);
        }
    }


    /**
     * Requests the page that holds the given post; the uri is passed on so createPopicPage can
     * keep the address and read the poll's vote parameter.
     */
    private static TopicPage jsonParseTopic(Context context, String postId, Uri uri) throws Exception {
        JSONObject topicJsonObject = AppJSONObject.create(HttpClient.getInstance(context)
                .performGet("https://www.autoforum.example/api/forum/forum-messages.php?" +
                        "post_id=" + postId + "&token=" + Security.getToken())
        );

        return createTopicPage(context, topicJsonObject, uri);
    }

    /**
     * Package-visible request for one page of a topic's messages; the page is 1-based, as computed
     * in load().
     */
    static JSONObject getTopicJsonObject(Context context, String topicId, int page) throws Exception {
        return AppJSONObject.create(HttpClient.getInstance(context)
                .performGet("https://www.autoforum.example/api/forum/forum-messages.php?" +
                        "topic_id=" + topicId + "&page=" + page + "&token=" + Security.getToken())
        );
    }

    private static TopicPage jsonParseTopic(Context context, String topicId, int page, Uri uri) throws Exception {
        return createTopicPage(context, getTopicJsonObject(context, topicId, page), uri);
    }

    /**
     * Needs a "topic" object with page, forum_id, id and title, plus a top-level "pages" count;
     * getInt/getString throw JSONException if any is missing. Messages are optional. The body set
     * here to the raw JSON is overwritten at the end by the built HTML.
     */
    private static TopicPage createTopicPage(Context context, JSONObject topicJsonObject, Uri uri) throws JSONException {
        JSONObject topic = topicJsonObject.getJSONObject("topic");
        int currentPage = topic.getInt("page");

        TopicPage topicPage = new TopicPage();
        topicPage.setUrl(uri.toString());
        topicPage.setBody(topicJsonObject.toString());
        topicPage.setForumId(topic.getString("forum_id"));
        topicPage.setTopicId(topic.getString("id"));
        topicPage.setTopicTitle(topic.getString("title"));
        topicPage.setCurrentPage(currentPage);
        topicPage.setPagesCount(topicJsonObject.getInt("pages"));

        // Reads the post template once and reuses it for every message; each %%name%% placeholder
        // is replaced below.
        String postTemplate = FileUtils.readAssetsOrFileText(context, AppAssetsManager.getAssetsPath() + "forum/html/topic_post.html");

        StringBuilder builder = new StringBuilder();

        // The poll HTML goes in front of all messages. It is expanded only when the URL asks for
        // vote=viewresult and collapsed otherwise.
        if (topic.has("poll")) {
            StringBuilder pollBuilder = new StringBuilder();

            addPoll(pollBuilder, topic.getJSONObject("poll"), topicPage.getTopicId().toString(), uri);

            Boolean isViewResult = (uri.getQueryParameter("vote") != null && "viewresult".equals(uri.getQueryParameter("vote")));

            builder.append(getPoll(pollBuilder.toString(), isViewResult));
        }

        // An absent or non-array "message" yields a page with only the poll, or an empty body.
        JSONArray posts = topicJsonObject.optJSONArray("message");
        if (posts != null) {
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);

                // Only user_id, edit and remove have defaults: "-1", and "0" for both flags. The
                // other fields are required and throw JSONException if missing. A flag counts as
                // set only when its value is exactly "1".
                String userId = post.optString("user_id", "-1");
                String postId = post.getString("id");
                Boolean isEdit = ("1".equals(post.optString("edit", "0")));
                Boolean isDelete = ("1".equals(post.optString("remove", "0")));
                String authorName = post.getString("poster");
                String avatarUrl = post.getString("poster_avatar");

                // An empty avatar falls back to a local blank image so the template's img tag
                // still has a source.
                if (TextUtils.isEmpty(avatarUrl)) {
                    avatarUrl = "img/blank.gif";
                }

                // Removes every "00:00" from the registration date, so a date stamped at midnight
                // shows without its time part.
                String regDate = post.optString("poster_regdate", "").replace("00:00", "");
                String msgCount = post.getString("poster_messages");
                String postDate = post.getString("date");
                String body = post.getString("text");

                // The author link inserts "[b]name[/b], " into the reply text. The menu gets the
                // post id and the edit/delete flags as "1"/"0" strings, and the quote link gets
                // the post id and author.
                String insertNameUrl = HtmlBuildUtils.getHtmlout(true, "insertTextToPost", String.format("[b]%s[/b], ", authorName));
                String postMenuUrl = HtmlBuildUtils.getHtmlout(true, "showPostMenu", new String[]{postId, isEdit?"1":"0", isDelete?"1":"0"});
                String quoteUrl = HtmlBuildUtils.getHtmlout(true, "quote", postId, authorName);

                // The author name is HTML-encoded, but the post body and the dates go in as
                // received, so the body's markup is rendered.
                String postHtml = postTemplate
                        .replace("%%user_url%%", HtmlBuildUtils.getHtmlout(true, "showUserMenu", userId, authorName))
                        .replace("%%user_name%%", TextUtils.htmlEncode(authorName))
                        .replace("%%avatar_url%%", avatarUrl)
                        .replace("%%user_reg_date%%", regDate)
                        .replace("%%post_date%%", postDate)
                        .replace("%%user_msg_count%%", msgCount)
                        .replace("%%post_url%%", String.format("forum/viewtopic.php?p=%s#%s", postId, postId))
                        .replace("%%post_num%%", postId)
                        .replace("%%post_body%%", body)
                        .replace("%%insert_name_url%%", insertNameUrl)
                        .replace("%%post_menu%%", postMenuUrl)
                        .replace("%%quote_url%%", quoteUrl);

                builder.append(postHtml);
            }
        }

        // Thumbnail substitution runs over the whole assembled body, poll included, after all
        // posts are joined.
        topicPage.setBody(modifyYoutube(builder.toString()));

        return topicPage;
    }

    /**
     * Добавить опрос
     *
     * @param poll   - JSONObject опроса из JSON
     * @param topicId - ID топика
     */
    private static void addPoll(StringBuilder sbBody, JSONObject poll, String topicId, Uri uri) throws JSONException {
        // The URL's vote=viewresult parameter and the poll's own "voted" flag decide between two
        // layouts: a voting form with radio buttons when neither is set, and a results table with
        // bars otherwise.
        Boolean isViewResult = (uri.getQueryParameter("vote") != null && "viewresult".equals(uri.getQueryParameter("vote")));
        Boolean isVoted = poll.has("voted") && "1".equals(poll.getString("voted"));

        int totalVotes = 0;

        // A poll without a "title" key gets a fixed placeholder title; a present title is
        // HTML-encoded.
        String pollTitle = (poll.has("title")) ? TextUtils.htmlEncode(poll.getString("title")) : "Без названия";

        // Only the form layout opens a <form>; it is closed after the hidden fields at the end of
        // the form branch.
        if (!isViewResult && !isVoted) {
            // Form part
            sbBody.append("<form action=\"modules.php\" method=\"get\">");

            // Table header
            sbBody.append("<table cellspacing=\"0\" cellpadding=\"4\" border=\"0\" align=\"center\">\n");
        }
        else {
            sbBody.append("<table class=\"poll_table\">");
        }

        sbBody.append("<tbody>");

        // Poll title
        sbBody.append("<tr>\n");
        sbBody.append("<td align=\"center\"><span class=\"gen\"><b>");
        sbBody.append(pollTitle);
        sbBody.append("</b></span></td>\n");
        sbBody.append("</tr>\n");

        sbBody.append("<tr>\n");
        sbBody.append("<td align=\"center\"><table cellspacing=\"0\" cellpadding=\"2\" border=\"0\">\n");

        sbBody.append("<tbody>");
        JSONArray votes = poll.optJSONArray("votes");

        // Totals are summed only for the results layout. If "votes" is missing, the total stays 0
        // and every option shows 0.
        if ((isViewResult || isVoted) && votes != null) {
            // Get total number of votes
            for (int i = 0; i < votes.length(); i++) {
                totalVotes += votes.getInt(i);
            }
        }

        // Options come from the "option" array in order. In the form they are submitted as 1-based
        // vote_id values (first option is 1). In the results layout each option i reads votes[i],
        // and getInt throws JSONException if votes is shorter than options.
        JSONArray options = poll.optJSONArray("option");
        if (options != null) {
            for (int i = 0; i < options.length(); i++)
            {
                String option = TextUtils.htmlEncode(options.getString(i));

                if (!isViewResult && !isVoted) {
                    sbBody.append(
                            String.format("<tr>" +
                                    "<td><input type=\"radio\" name=\"vote_id\" value=\"%d\">&nbsp;</td>" +
                                    "<td><span class=\"gen\">%s</span></td>" +
                                    "</tr>", i + 1, option)
                    );
                } else {
                    /**
                     * Если уже проголосовали или необходимо просмотреть результат
                     */
                    int numVotes = (votes == null) ? 0 : votes.getInt(i);
                    // With no votes at all this is NaN, which rounds to 0
                    double optionPercent = numVotes * 100.0 / totalVotes;

                    // Example: votes [3, 1] give a total of 4. The first option is 3*100/4 = 75%,
                    // drawn 76 px wide; the second is 25%, drawn 26 px wide. The percentage fills
                    // both the bar's alt text and the centre column.
                    long votePercent = Math.round(optionPercent);
                    long voteWidth = Math.round(votePercent + 1);// 1 px extra so that 0% still shows the bar

                    sbBody.append(String.format(
                                    "<tr>\n" +
                                    "  <td><span class=\"gen\">%s</span></td>\n" +
                                    "  <td>\n<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\n  <tbody><tr>\n" +
                                    "<td><img src=\"themes/autoportal/forums/images/vote_lcap.gif\" width=\"4\" alt=\"\" height=\"12\"></td>\n" +
                                    "<td><img src=\"themes/autoportal/forums/images/voting_bar.gif\" width=\"%d\" height=\"12\" alt=\"%s\"></td>\n" +
                                    "<td><img src=\"themes/autoportal/forums/images/vote_rcap.gif\" width=\"4\" alt=\"\" height=\"12\"></td>\n" +
                                    "  </tr>\n</tbody></table>\n" +
                                    "  </td>\n" +
                                    "  <td align=\"center\"><b><span class=\"gen\">&nbsp;%s&nbsp;</span></b></td>\n" +
                                    "  <td align=\"center\"><span class=\"gen\">[ %d ]</span></td>\n</tr>",
                            option, voteWidth, votePercent + "%", votePercent + "%", numVotes)
                    );
                }
            }
        }

        sbBody.append("</tbody>");
        sbBody.append("</table></td>\n");
        sbBody.append("</tr>");

        // Form-only rows: an empty spacer table, the submit button, and a link that reopens this
        // topic with vote=viewresult. The hidden topic_id and mode=vote fields tell the form's GET
        // target which poll and action are meant.
        if (!isViewResult && !isVoted) {
            /**
             * Если еще не голосовали и нет задачи просмотреть результат
             */
            sbBody.append("<tr>\n");
            sbBody.append("<td align=\"center\"><table cellspacing=\"0\" cellpadding=\"2\" border=\"0\">\n");
            sbBody.append("</table></td>\n");
            sbBody.append("</tr>\n");

                sbBody.append("<tr>\n");
                sbBody.append("<td align=\"center\">\n");
                sbBody.append("<input type=\"submit\" name=\"submit\" value=\"Проголосовать\" class=\"liteoption\">\n");
                sbBody.append("</td>\n");
                sbBody.append("</tr>\n");

            sbBody.append("<tr>\n");
            sbBody.append("\n");
            sbBody.append("<td align=\"center\"><span class=\"gensmall\"><b>" +
                    "<a href=\"modules.php?name=Forums&file=viewtopic&t=");
            sbBody.append(topicId);
            sbBody.append("&postdays=0&postorder=asc&vote=viewresult\" class=\"gensmall\">Результаты</a>" +
                    "</b></span></td>\n");
            sbBody.append("</tr>\n");

            sbBody.append("</tbody></table>");

            sbBody.append("<input type=\"hidden\" name=\"topic_id\" value=\"");
            sbBody.append(topicId);
            sbBody.append("\">");

            sbBody.append("<input type=\"hidden\" name=\"mode\" value=\"vote\">");

            sbBody.append("<input type=\"hidden\" name=\"mode\" value=\"vote\" /></form>");
        } else {
            // The results layout ends with the total vote count from the sum above.
            sbBody.append("<tr><td colspan=\"4\" align=\"center\"><span class=\"gen\"><b>Всего проголосовало : ");
            sbBody.append(totalVotes);
            sbBody.append("</b></span>" +
                    "</td></tr>");

            // The "Голосовать" (vote) link appears only when results are being viewed before
            // voting. It points back to the same URL with "vote=viewresult" removed, so reloading
            // shows the form again.
            String revoke = (isViewResult && !isVoted) ? String.format(
                "<tr><td align=\"center\"><span class=\"gensmall\"><b>" +
                        "<a href=\"%s\" class=\"gensmall\">Голосовать</a></b></span></td></tr>",
                uri.toString().replace("vote=viewresult", "")) : "";

            sbBody.append(revoke);

            sbBody.append("</tbody></table></table>");
        }
    }

    /**
     * Builds a TopicPage from a forum HTML page instead of the JSON API. One large match splits
     * the page into four groups: (1) everything before the forumline table, used for the title and
     * page numbers; (2) an optional row after the header, checked for a poll; (3) the post rows
     * after the "Автор/Сообщение" header; and (4) the rest after the closing marker.
     */
    private static TopicPage parseTopic(Context context, String url, String source) throws Exception {
        Pattern topicPattern = Pattern.compile(
                "<body([\\s\\S]*?)" +
                "<table[^>]*class=\"forumline\"[^>]*>\\s*" +
                    "<tr[^>]*>[\\s\\S]*?</tr>\\s*" +
                    "(?:<tr[^>]*>([\\s\\S]*?)</tr>\\s*)?" +
                    "<tr>\\s*" +
                        "<th[^>]*>Автор</th>\\s*" +
                        "<th[^>]*>Сообщение</th>\\s*" +
                    "</tr>([\\s\\S]*?)" +
                    "<!-- topic_up_money_autor -->([\\s\\S]*)",
                Pattern.CASE_INSENSITIVE
        );

        Matcher matcherTopic = topicPattern.matcher(source);
        TopicPage topic = new TopicPage();
        topic.setUrl(url);
        // "Ничего не нашлось" (nothing found) stays as the body when the layout does not match and
        // no error text is found either.
        topic.setBody("Ничего не нашлось");

        if (matcherTopic.find()) {
            Pattern topicIdPattern = Pattern.compile(
                    "<a class=\"maintitle\" href=\"modules.php\\?name=Forums&file=viewtopic&t=(\\d+)[^>]*>([^>]*)</a>"
            );

            // Topic id and title come from the maintitle link before the table; the title's
            // entities are decoded through Html.fromHtml.
            Matcher matcherTopicId = topicIdPattern.matcher(matcherTopic.group(1));

            if (matcherTopicId.find()) {
                topic.setTopicId(matcherTopicId.group(1));
                topic.setTopicTitle(Html.fromHtml(matcherTopicId.group(2)).toString());
            }

            // Матчер на номера страниц
            Pattern pagesPattern = Pattern.compile(
                    "<span class=\"gensmall\"><b>На страницу([\\s\\S]*?)</span>"
            );
            Matcher matcherPages = pagesPattern.matcher(matcherTopic.group(1));

            // The "На страницу" (to page) block marks the current page in bold and links the
            // others. The count starts at the current page and rises to the largest linked number.
            // For example, "<b>2</b> 1 3" gives current page 2 and a count of max(2, 1, 3) = 3.
            // Without this block the page fields keep their TopicPage defaults.
            if (matcherPages.find()) {
                // Матчер на текущую страницу
                Pattern pagePattern = Pattern.compile(
                    "<b>(\\d+)</b>"
                );
                Matcher matcherPage = pagePattern.matcher(matcherPages.group(1));

                if (matcherPage.find()) {
                    topic.setCurrentPage(Integer.parseInt(matcherPage.group(1)));
                    topic.setPagesCount(topic.getCurrentPage());
                }

                // Матчер на номера страниц
                Pattern pageNumPattern = Pattern.compile(
                        "<a href=\"[^\"]*start=\\d+[^\"]*\">(\\d+)</a>"
                );
                Matcher matcherPageNums = pageNumPattern.matcher(matcherPages.group(1));

                while (matcherPageNums.find()) {
                    topic.setPagesCount(
                            Math.max(topic.getPagesCount(),
                            Integer.parseInt(matcherPageNums.group(1)))
                    );
                }
            }

            // One post is two table rows of two row1/row2 cells each. Groups 1 and 2 are the
            // author cell and the post table of the first row; group 4 is the second row's right
            // cell, which holds the profile link.
            Pattern msgPattern = Pattern.compile(
                    "<tr>\\s*" +
                        "<td[^>]*?class=\"row[21]\"[^>]*?>([\\s\\S]*?)</td>\\s*" +
                        "<td[^>]*?class=\"row[21]\"[^>]*?>([\\s\\S]*?</table>)</td>\\s*" +
                    "</tr>\\s*" +
                    "<tr>\\s*" +
                        "<td[^>]*?class=\"row[21]\"[^>]*?>([\\s\\S]*?)</td>\\s*" +
                        "<td[^>]*?class=\"row[21]\"[^>]*?>([\\s\\S]*?</table>)</td>\\s*" +
                    "</tr>",
                    Pattern.CASE_INSENSITIVE
            );

            // Captures, in order: the anchor number, the name inside the emoticon('[b]…[/b], ')
            // link, the text after "Зарегистрирован:" (registered), and the number after
            // "Сообщения:" (messages).
            Pattern userNamePattern = Pattern.compile(
                "<span class=\"name\">\\s*<a name=\"(\\d+)\"></a>" +
                    "<b><a href=\"javascript:emoticon\\('\\[b\\]" +
                   "(.*?)" +
                   "\\[/b\\], '\\)\">[\\s\\S]*?" +
                        "Зарегистрирован:\\s*(.*?)" +
                    "\\s*<br />" +
                    "Сообщения:\\s*(\\d+)<br>",
                Pattern.CASE_INSENSITIVE
            );

            Pattern avatarPattern = Pattern.compile(
                "<img src=\"(modules/Forums/images/avatars/[^\"]*)\"",
                Pattern.CASE_INSENSITIVE
            );

            // The $ anchors to the end of the cell text, because no MULTILINE flag is set. Group 2
            // is the last cell of the post table's second row, which is taken as the post body.
            Pattern bodyPattern = Pattern.compile(
                "<tr>\\s*<td[^>]*>([\\s\\S]*?)</td>[\\s\\S]*?</tr>\\s*" +
                    "<tr>[\\s\\S]*?</tr>[\\s\\S]*?<td[^>]*>([\\s\\S]*?)</td>\\s*</tr>\\s*</table>$",
                Pattern.CASE_INSENSITIVE
            );


            // Reads the post id from the first p= link and the date after "Добавлено:" (added), up
            // to the next tag.
            Pattern updatePostPattern = Pattern.compile(
                "p=(\\d+)[\\s\\S]*?Добавлено:\\s*(.*?)<",
                Pattern.CASE_INSENSITIVE
            );

            Pattern editPattern = Pattern.compile(
                "modules.php[^\"]*mode=editpost",
                Pattern.CASE_INSENSITIVE
            );

            Pattern deletePattern = Pattern.compile(
                "modules.php[^\"]*mode=delete",
                Pattern.CASE_INSENSITIVE
            );

            Pattern userIdPattern = Pattern.compile(
                "modules.php\\?name=Forums&file=profile&mode=viewprofile&amp;u=(\\d+)",
                Pattern.CASE_INSENSITIVE
            );

            StringBuilder builder = new StringBuilder();


            // A poll is recognised by a row2 cell spanning two columns followed by a form or a
            // table. Its inner HTML is rewrapped: in a form with a hidden mode=vote when voting is
            // open, or in a poll_table otherwise.
            if (matcherTopic.group(2) != null) {
                Pattern pollPattern = Pattern.compile(
                        "<td class=\"row2\" colspan=\"2\">\\s*" +
                                "<br clear=\"all\" />\\s*" +
                                "<(form|table)[^>]*>([\\s\\S]*)" +
                                "</(?:form|table)>",
                        Pattern.CASE_INSENSITIVE
                );
                Matcher matchPoll = pollPattern.matcher(matcherTopic.group(2));

                if (matchPoll.find()) {
                    Boolean isViewResult = url.contains("vote=viewresult");

                    String body;
                    if ("form".equals(matchPoll.group(1))) {
                        body = "<form action=\"modules.php\" method=\"get\">" +
                                matchPoll.group(2).concat(
                                "<input type=\"hidden\" name=\"mode\" value=\"vote\" /></form>"
                                );
                    } else {
                        // Mirrors the revoke link in addPoll, but here the only test is the raw
                        // URL text containing vote=viewresult.
                        String revoke = (isViewResult) ? String.format(
                                "<tr><td align=\"center\"><span class=\"gensmall\"><b>" +
                                        "<a href=\"%s\" class=\"gensmall\">Голосовать</a></b></span></td></tr>",
                                url.replace("vote=viewresult", "")) : "";

                        body = "<table class=\"poll_table\">" + matchPoll.group(2).concat(
                                revoke + "</table>"
                        );
                    }

                    builder.append(getPoll(body, isViewResult));
                }
            }

            // Блоки сообщений, разделённые строками spaceRow
            Pattern spaceRowPattern = Pattern.compile(
                    "([\\s\\S]*?)<tr>\\s*<td[^>]*?class=\"spaceRow\"[^>]*?>([\\s\\S]*?)</tr>",
                    Pattern.CASE_INSENSITIVE
            );

            // Each find() takes the text up to the next spaceRow separator row. Posts after the
            // last separator are not read.
            Matcher matcherMsg = spaceRowPattern.matcher(matcherTopic.group(3));

            String postTemplate = FileUtils.readAssetsOrFileText(context, AppAssetsManager.getAssetsPath() + "forum/html/topic_post.html");

            while (matcherMsg.find()) {
                Matcher matcherMsgPart = msgPattern.matcher(matcherMsg.group(1));

                while (matcherMsgPart.find()) {
                    // Placeholder values are kept for any field whose pattern fails, so one
                    // malformed post still renders instead of ending the loop.
                    String id = "-1";
                    Boolean edit = false;
                    Boolean delete = false;
                    String user = "unknown";
                    String avatar = "img/blank.gif";
                    String regDate = "00.00.0000";
                    String msgCount = "0";
                    String postDate = "00.00.0000";
                    String body = "unknown body";

                    Matcher matcherUserName = userNamePattern.matcher(matcherMsgPart.group(1));

                    if (matcherUserName.find()) {
                        id = matcherUserName.group(1);
                        user = matcherUserName.group(2);
                        regDate = matcherUserName.group(3);
                        msgCount = matcherUserName.group(4);
                    }

                    Matcher matcherAvatar = avatarPattern.matcher(matcherMsgPart.group(1));

                    if (matcherAvatar.find()) {
                        avatar = matcherAvatar.group(1);
                    }

                    // The p= id from the post header replaces the anchor number found in the
                    // author cell when both are present.
                    Matcher matcherUpdatePost = updatePostPattern.matcher(matcherMsgPart.group(2));

                    if (matcherUpdatePost.find()) {
                        id = matcherUpdatePost.group(1);
                        postDate = matcherUpdatePost.group(2);
                    }

                    // Any edit or delete link in the post header sets the matching flag; the loops
                    // only need one match.
                    Matcher matcherEdit = editPattern.matcher(matcherMsgPart.group(2));

                    while (matcherEdit.find()) {
                        edit = true;
                    }

                    Matcher matcherDelete = deletePattern.matcher(matcherMsgPart.group(2));

                    while (matcherDelete.find()) {
                        delete = true;
                    }

                    Matcher matcherBody = bodyPattern.matcher(matcherMsgPart.group(2));

                    if (matcherBody.find()) {
                        body = matcherBody.group(2);
                    }

                    // The user id is read from the second row's profile link; "-1" is kept when
                    // that link is absent.
                    Matcher matcherUserId = userIdPattern.matcher(matcherMsgPart.group(4));

                    String userId = "-1";
                    if (matcherUserId.find()) {
                        userId = matcherUserId.group(1);
                    }

                    String insertNameUrl = HtmlBuildUtils.getHtmlout(true, "insertTextToPost", String.format("[b]%s[/b], ", user));
                    String postMenuUrl = HtmlBuildUtils.getHtmlout(true, "showPostMenu", new String[]{id, edit?"1":"0", delete?"1":"0"});
                    String quoteUrl = HtmlBuildUtils.getHtmlout(true, "quote", id, user);

                    // Same placeholder fill as the JSON path. Here the user name is inserted as
                    // captured, with no HTML encoding.
                    String postHtml = postTemplate
                            .replace("%%user_url%%", HtmlBuildUtils.getHtmlout(true, "showUserMenu", userId, user))
                            .replace("%%user_name%%", user)
                            .replace("%%avatar_url%%", avatar)
                            .replace("%%user_reg_date%%", regDate)
                            .replace("%%post_date%%", postDate)
                            .replace("%%user_msg_count%%", msgCount)
                            .replace("%%post_url%%", String.format("forum/viewtopic.php?p=%s#%s", id, id))
                            .replace("%%post_num%%", id)
                            .replace("%%post_body%%", body)
                            .replace("%%insert_name_url%%", insertNameUrl)
                            .replace("%%post_menu%%", postMenuUrl)
                            .replace("%%quote_url%%", quoteUrl);

                    builder.append(postHtml);
                }
            }

            topic.setBody(modifyYoutube(builder.toString()));
        } else {
            // Страница с сообщением об ошибке вместо топика
            Matcher matcherError = Pattern.compile("<span class=\"gen\">(.*?)</span>", Pattern.CASE_INSENSITIVE)
                    .matcher(source);

            // When the topic layout is missing, the first "gen" span is taken as the forum's error
            // message and thrown as NotReportException. Without such a span, the page is returned
            // with the placeholder body.
            if (matcherError.find()) {
                throw new NotReportException(matcherError.group(1));
            }
        }

        return topic;
    }

    /**
     * The poll is wrapped in a collapsible block titled "Опрос" (poll); it starts expanded only
     * when results are being viewed.
     */
    private static String getPoll(String pollBody, boolean isViewResult) {
        return "<div class=\"poll\">" + getSpoiler("<b>Опрос</b>", pollBody, isViewResult) + "</div>";
    }

    /**
     * Replaces each embedded video iframe with a linked thumbnail, keeping the id captured after
     * /embed/. For example, src ".../youtube.com/embed/abc123" becomes a link to watch?v=abc123
     * showing img.youtube.com/vi/abc123/0.jpg.
     */
    private static String modifyYoutube(String source) {
        Pattern pattern = Pattern.compile(
                "<iframe[^>]*src=\"[^\"]*youtube.com/embed/([^/\"]*)\"[^>]*></iframe>",
                Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(source);

        String template =
                "<a class=\"video-thumb-wrapper\" href=\"https://www.youtube.com/watch?v=$1\">" +
                            "<img class=\"video-thumb\" width=\"480\" height=\"320\" src=\"https://img.youtube.com/vi/$1/0.jpg\"/>" +
                        "</a>";

        return matcher.replaceAll(template);
    }

    /**
     * Builds the full document around the page body. The title block and navigation come both
     * above and below the body; the top navigation has id top_navi and the bottom one bottom_navi.
     * Stylesheets and scripts are loaded from local file: URLs under the assets path.
     */
    public static String createHtml(TopicPage topicPage, String pathToCss) {
        StringBuilder sbBody = new StringBuilder();

        sbBody.append("<!doctype html>\n");
        sbBody.append("<html xml:lang=\"en\" lang=\"en\" xmlns=\"http://www.w3.org/1999/xhtml\">\n");
        sbBody.append("<head>\n");
        sbBody.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=windows-1251\" />\n");
        sbBody.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">\n");

        Boolean isDeveloper = CSS_DEVELOPER.equals(pathToCss);

        if (!isDeveloper) {
            sbBody.append("<link href=\"file:///");
            sbBody.append(pathToCss);
            sbBody.append("\" type=\"text/css\" rel=\"stylesheet\" />\n");
        }

        sbBody.append("<script type=\"text/javascript\" src=\"file://");
        sbBody.append(AppAssetsManager.getAssetsPath());
        sbBody.append("forum/js/topic_page.js\"></script>\n");

        sbBody.append("</head>\n");
        sbBody.append("<body>");

        sbBody.append("<div style=\"margin-top: 54pt\"></div>");

        if (isDeveloper) {
            sbBody.append("<script type=\"text/javascript\" src=\"file://");
            sbBody.append(AppAssetsManager.getAssetsPath());
            sbBody.append("forum/js/less-dev.js\"/></script>\n");
        }

        sbBody.append(getTitleBlock(topicPage));

        // Navigation is always built enabled and without page numbers, so the middle button reads
        // "Выбор" (choose) instead of "current/total".
        addButtons(sbBody, topicPage.getCurrentPage(), topicPage.getPagesCount(), true, false, true);
        sbBody.append(topicPage.getBody());
        addButtons(sbBody, topicPage.getCurrentPage(), topicPage.getPagesCount(), true, false, false);

        sbBody.append(getTitleBlock(topicPage));

        sbBody.append("<div style=\"margin-top: 54pt\"></div>");
        sbBody.append("</body>");


        sbBody.append("</html>");

        return sbBody.toString();
    }

    /**
     * The onclick handler toggles the second div under the spoiler's parent node. This works while
     * the title holds no div, so that index 0 is the title div and index 1 is the content div;
     * getPoll supplies that parent. The content starts hidden unless isVisible is true.
     */
    private static String getSpoiler(String title, String content, Boolean isVisible) {
        return "<div class='hidetop' style='cursor:pointer;' onclick=\"var _n=this.parentNode.getElementsByTagName('div')[1];" +
                    "if(_n.style.display=='none'){_n.style.display='';}else{_n.style.display='none';}\">" +
                    "".concat(title).concat("</div><div class='hidemain'").concat((isVisible) ? " " : " style=\"display:none\"")
                       .concat(">")
                       .concat(content)
                       .concat("</div>");

    }

    /**
     * String.valueOf turns a null URL or title into the text "null" before HTML encoding, so the
     * block is always built.
     */
    private static String getTitleBlock(TopicPage topicPage) {
        return "<div class=\"topic_title_post\">" +
                "<a href=\"" + TextUtils.htmlEncode(String.valueOf(topicPage.getUrl())) + "\">" +
                TextUtils.htmlEncode(String.valueOf(topicPage.getTopicTitle())) + "</a>" +
                "</div>\n";
    }

    /**
     * Prints nothing for a single-page topic. For example, with currentPage=1 and
     * countPagesTopic=5, first and prev get "#" and the _disable class, while next and last get
     * their actions. When currentPage equals the count, next and last are disabled instead.
     */
    private static void addButtons(StringBuilder sbBody, int currentPage, int countPagesTopic, 
                                   Boolean isEnabled, Boolean withNumbers, Boolean isTop) {
        if (countPagesTopic == 1) {
            return;
        }

        Boolean isFirstPage = (currentPage == 1);
        Boolean isLastPage = (currentPage == countPagesTopic);

        String strCurrentPage = (withNumbers) ? (currentPage + "/" + countPagesTopic) : "Выбор";

        sbBody.append("<div class=\"navi\" id=\"");
        sbBody.append(isTop ? "top_navi" : "bottom_navi");
        sbBody.append("\">\n");
        sbBody.append("<div class=\"first\"><a ");
        sbBody.append(isFirstPage ? "#" : HtmlBuildUtils.getHtmlout(isEnabled, "firstPage"));
        sbBody.append(" class=\"href_button");
        sbBody.append(isFirstPage ? "_disable" : "");
        sbBody.append("\">&lt;&lt;</a></div>\n");
        sbBody.append("<div class=\"prev\"><a ");
        sbBody.append(isFirstPage ? "#" : HtmlBuildUtils.getHtmlout(isEnabled, "prevPage"));
        sbBody.append(" class=\"href_button");
        sbBody.append(isFirstPage ? "_disable" : "");
        sbBody.append("\">  &lt;  </a></div>\n");
        sbBody.append("<div class=\"page\"><a ");
        sbBody.append(HtmlBuildUtils.getHtmlout(isEnabled, "jumpToPage"));
        sbBody.append(" class=\"href_button\">");
        sbBody.append(strCurrentPage);
        sbBody.append("</a></div>\n");
        sbBody.append("<div class=\"next\"><a ");
        sbBody.append(isLastPage ? "#" : HtmlBuildUtils.getHtmlout(isEnabled, "nextPage"));
        sbBody.append(" class=\"href_button");
        sbBody.append(isLastPage ? "_disable" : "");
        sbBody.append("\">  &gt;  </a></div>\n");
        sbBody.append("<div class=\"last\"><a ");
        sbBody.append(isLastPage ? "#" : HtmlBuildUtils.getHtmlout(isEnabled, "lastPage"));
        sbBody.append(" class=\"href_button");
        sbBody.append(isLastPage ? "_disable" : "");
        sbBody.append("\">&gt;&gt;</a></div>\n");
        sbBody.append("</div>\n");
    }

    /**
     * Bundle values are sent as strings; Bundle.getString returns null for a value of another
     * type. After the POST to topicUrl, the topic is reloaded from returnUrl, so that URL must
     * carry t or p or load() throws.
     */
    public static TopicPage postVote(Context context, String topicUrl, Bundle params, String returnUrl) throws Exception {
        List<Pair<String, String>> data = new ArrayList<>();

        for (String key : params.keySet()) {
            data.add(new Pair<>(key, params.getString(key)));
        }

        HttpClient.getInstance(context).performPost(topicUrl, data);
        return load(context, returnUrl);
    }

    public static AttachsList getAttachs(Context context) throws Exception {
        JSONObject attachsJsonObject =  AppJSONObject.create(
                HttpClient.getInstance(context).performGet("https://www.autoforum.example/api/forum/forum-photos.php?token=" + Security.getToken())
        );

        AttachsList attachsList = new AttachsList();

        // A missing or non-array "photos" returns an empty list. Each photo needs "little", "big"
        // and "bb_code", or getString throws JSONException.
        if(!attachsJsonObject.has("photos")) {
            return attachsList;
        }

        JSONArray attachs = attachsJsonObject.optJSONArray("photos");

        if (attachs != null) {
            for (int i = 0; i < attachs.length(); i++) {
                JSONObject attachJsonObject = attachs.getJSONObject(i);

                Attach attach = new Attach();
                attach.setLittleSrc(attachJsonObject.getString("little"));
                attach.setBigSrc(attachJsonObject.getString("big"));
                attach.setBbCode(attachJsonObject.getString("bb_code"));

                attachsList.getAttachs().add(attach);
            }
        }

        return attachsList;
    }

    /**
     * Sends the file under the form field "file". The response must hold "bb_code" or getString
     * throws JSONException; the local path is stored with the result.
     */
    public static UploadResult uploadAttach(Context context, String filePath) throws Exception {
        JSONObject uploadResponseJsonObject = AppJSONObject.create(
                HttpClient.getInstance(context).uploadFile("https://www.autoforum.example/api/forum-upload-photo.php?token=" + Security.getToken(),
                        "file", filePath, null, null)
        );

        UploadResult uploadResult = new UploadResult(uploadResponseJsonObject.getString("bb_code"));
        uploadResult.setFilePath(filePath);

        return uploadResult;
    }

    /**
     * The fragment repeats the post id so the browser scrolls to that post's anchor.
     */
    public static String getPostUrl(String postId) {
        return "https://www.autoforum.example/forum/viewtopic.php?p=" + postId + "#" + postId;
    }
}
