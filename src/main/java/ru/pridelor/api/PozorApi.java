/*
 * Wraps the site's "pozor" JSON endpoints: listing and searching entries, loading the make, model,
 * region and category lookup lists, uploading photos, posting new entries and comments, and
 * rendering one entry as HTML. Every request carries the token from Security and goes through the
 * shared HttpClient instance. Each response is parsed with AppJSONObject into the api.classes
 * models. Server-side refusals become NotReportException, carrying the server's "message" when one
 * is sent. load makes a second request through loadComments and passes the combined data to the
 * "pozor#main" Chunk template.
 */
package ru.pridelor.api;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.x5.template.Chunk;
import com.x5.template.Theme;
import com.x5.template.providers.AndroidTemplates;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.Comment;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.Photo;
import ru.pridelor.api.classes.PozorListData;
import ru.pridelor.api.classes.PozorListItem;
import ru.pridelor.api.classes.PozorPage;
import ru.pridelor.api.classes.StringPairListItem;
import ru.pridelor.api.classes.UploadResult;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.common.exceptions.AppJsonException;
import ru.pridelor.common.exceptions.NotReportException;
import ru.pridelor.http.HttpClient;

public class PozorApi {

    /**
     * Returns the digits after the first "view-" in the string, matched case-insensitively, for
     * example "…/view-4521" gives "4521"; returns null when there is no such part.
     */
    public static String getId(String url) {
        Pattern pattern = Pattern.compile("view-(\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * A null or empty string is rejected before parsing. The rest is lowercased first, so the host
     * test in the Uri overload also works on mixed-case input.
     */
    public static boolean isPozorUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        return isPozorUri(Uri.parse(url.toLowerCase()));
    }

    /**
     * Both conditions must hold: the host contains "autosite", and somewhere in the full URI
     * string there is "content/pozor/view-" followed by at least one digit. The path test uses
     * find, so it may match anywhere in the string, including the query.
     */
    public static boolean isPozorUri(Uri uri) {
        if (uri.getHost() != null && uri.getHost().contains("autosite")) {
            Pattern pattern = Pattern.compile("content/pozor/view-\\d+", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(uri.toString());
            return matcher.find();
        }
        return false;
    }

    /**
     * The five plate parts are joined with no separators into a single "number" parameter. Every
     * item field is read with getString, so one entry that lacks any of the nine keys throws
     * JSONException and the whole page is lost. loadList instead uses optString, which gives empty
     * strings.
     */
    public static PozorListData search(
            Context context,
            String letter, String number1, String letter2, String number2, String letter3, int page) throws Exception {

        Uri.Builder builder = Uri.parse("https://www.autosite.example/api/pozor/list.php").buildUpon();

        String numberStr = letter + number1 + letter2 + number2 + letter3;

        builder.appendQueryParameter("token", Security.getToken());
        builder.appendQueryParameter("number", numberStr);
        builder.appendQueryParameter("page", String.valueOf(page));

        String content = HttpClient.getInstance(context).performGet(builder.build().toString());

        JSONObject jsonObject = AppJSONObject.create(content);

        PozorListData pozor = new PozorListData();

        // A missing "pages" defaults to 1 here, while loadList requires it.
        pozor.setPagesCount(jsonObject.optInt("pages", 1));
        pozor.setCurrentPage(page);

        // When the "pozor" array is missing, the result is an empty list that still has its page
        // count set, not an error.
        JSONArray jsonArray = jsonObject.optJSONArray("pozor");
        if (jsonArray != null) {
            for (int i=0; i <jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                PozorListItem item = new PozorListItem();
                item.id = jObject.getString("id");
                item.title = jObject.getString("title");
                item.photoUrl = jObject.getString("photo");
                item.number = jObject.getString("number");
                item.date = jObject.getString("date");
                item.convicted = jObject.getString("convicted");
                item.justified = jObject.getString("justified");
                item.see = jObject.getString("see");
                item.comment_count = jObject.getString("comment_count");

                pozor.getItems().add(item);
            }
        }

        return pozor;
    }

    /**
     * Unlike search, this sends no number. It also requires "pages", because getInt throws when
     * the key is missing. Item fields use optString, so missing keys become empty strings. It also
     * fills map_xy, video and text, which search leaves unset.
     */
    public static PozorListData loadList(
            Context context, String category, int page) throws Exception {

        Uri.Builder builder = Uri.parse("https://www.autosite.example/api/pozor/list.php").buildUpon();

        builder.appendQueryParameter("token", Security.getToken());
        builder.appendQueryParameter("page", String.valueOf(page));

        // The "cat" parameter is left off entirely for a null or empty category, rather than being
        // sent empty.
        if (!TextUtils.isEmpty(category)) {
            builder.appendQueryParameter("cat", category);
        }

        String content = HttpClient.getInstance(context).performGet(builder.build().toString());

        JSONObject jsonObject = AppJSONObject.create(content);

        PozorListData pozor = new PozorListData();

        pozor.setPagesCount(jsonObject.getInt("pages"));
        pozor.setCurrentPage(page);

        JSONArray jsonArray = jsonObject.optJSONArray("pozor");
        if (jsonArray != null) {
            for (int i=0; i <jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                PozorListItem item = new PozorListItem();
                item.id = jObject.optString("id");
                item.title = jObject.optString("title");
                item.photoUrl = jObject.optString("photo");
                item.number = jObject.optString("number");
                item.date = jObject.optString("date");
                item.convicted = jObject.optString("convicted");
                item.justified = jObject.optString("justified");
                item.see = jObject.optString("see");
                item.comment_count = jObject.optString("comment_count");
                item.map_xy = jObject.optString("map_xy");
                item.video = jObject.optString("video");
                item.text = jObject.optString("text");

                pozor.getItems().add(item);
            }
        }

        return pozor;
    }

    /**
     * Uses the same parsing as loadAutoModels, loadRegions and loadCategories: a missing array
     * gives an empty list, while an element with no "id" or "title" throws.
     */
    public static ListData loadAutoMarks(Context context) throws Exception {
        String content = HttpClient.getInstance(context).performGet(
                "https://www.autosite.example/api/auto-marka.php?token=" + Security.getToken());

        JSONObject jsonObject = AppJSONObject.create(content);

        ListData list = new ListData();

        JSONArray jsonArray = jsonObject.optJSONArray("auto");
        if (jsonArray != null) {
            for (int i=0; i <jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                StringPairListItem item = new StringPairListItem();
                item.id = jObject.getString("id");
                item.title = jObject.getString("title");

                list.getItems().add(item);
            }
        }

        return list;
    }

    /**
     * markId is concatenated into the URL as it is, without the encoding Uri.Builder applies
     * elsewhere, so it must already be URL-safe, such as a numeric id from loadAutoMarks.
     */
    public static ListData loadAutoModels(Context context, String markId) throws Exception {
        String content = HttpClient.getInstance(context).performGet(
                "https://www.autosite.example/api/auto-model.php?token=" + Security.getToken() + "&id=" + markId);

        JSONObject jsonObject = AppJSONObject.create(content);

        ListData list = new ListData();

        JSONArray jsonArray = jsonObject.optJSONArray("auto");
        if (jsonArray != null) {
            for (int i=0; i <jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                StringPairListItem item = new StringPairListItem();
                item.id = jObject.getString("id");
                item.title = jObject.getString("title");

                list.getItems().add(item);
            }
        }

        return list;
    }

    public static ListData loadRegions(Context context) throws Exception {
        String content = HttpClient.getInstance(context).performGet(
                "https://www.autosite.example/api/pozor/region.php?token=" + Security.getToken());

        JSONObject jsonObject = AppJSONObject.create(content);

        ListData list = new ListData();

        JSONArray jsonArray = jsonObject.optJSONArray("region");
        if (jsonArray != null) {
            for (int i=0; i <jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                StringPairListItem item = new StringPairListItem();
                item.id = jObject.getString("id");
                item.title = jObject.getString("title");

                list.getItems().add(item);
            }
        }

        return list;
    }

    public static ListData loadCategories(Context context) throws Exception {
        Uri.Builder builder = Uri.parse("https://www.autosite.example/api/pozor/cat.php").buildUpon();

        builder.appendQueryParameter("token", Security.getToken());

        String content = HttpClient.getInstance(context).performGet(builder.build().toString());

        JSONObject jsonObject = AppJSONObject.create(content);

        ListData list = new ListData();

        JSONArray jsonArray = jsonObject.optJSONArray("cat");
        if (jsonArray != null) {
            for (int i=0; i <jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                StringPairListItem item = new StringPairListItem();
                item.id = jObject.getString("id");
                item.title = jObject.getString("title");

                list.getItems().add(item);
            }
        }

        return list;
    }

    /**
     * Sends the file under the multipart field name "file". The result pairs the server-assigned
     * "id" with the local path that was passed in. If "success" is missing, getInt throws
     * JSONException instead of NotReportException.
     */
    public static UploadResult uploadFile(
            Context context,
            String filePath) throws Exception {

        String content =
                HttpClient.getInstance(context).uploadFile(
                        "https://www.autosite.example/api/pozor/upload-photo.php?token=" + Security.getToken(),
                        "file",
                        filePath,
                        null,
                        null);

        JSONObject jsonObject = AppJSONObject.create(content);

        if (jsonObject.getInt("success") != 1) {
            if (jsonObject.has("message")) {
                throw new NotReportException(jsonObject.getString("message"));
            }
            throw new NotReportException("Загрузка не удалась");
        }

        UploadResult result = new UploadResult(jsonObject.getString("id"));
        result.setFilePath(filePath);
        return result;
    }

    /**
     * The stored page.url includes the token. The response must contain a nested "pozor" object,
     * otherwise getJSONObject throws before any template work starts.
     */
    public static PozorPage load(Context context, String id, String cssFilePath) throws Exception {
        PozorPage page = new PozorPage();
        page.url = "https://www.autosite.example/api/pozor/view.php?id=" + id + "&token=" + Security.getToken();

        String content  =
                HttpClient.getInstance(context).performGet(page.url);

        JSONObject jsonObject = AppJSONObject.create(content);
        jsonObject = jsonObject.getJSONObject("pozor");

        page.id = jsonObject.optString("id");
        page.title = jsonObject.optString("title");
        page.number = jsonObject.optString("number");

        AndroidTemplates templateProvider = new AndroidTemplates(context);
        Theme theme = new Theme(templateProvider);
        Chunk item = theme.makeChunk("pozor#main");

        // Only an exact match with TopicApi.CSS_DEVELOPER sets the "developer" flag. In every
        // other case the flag is left unset, not set to false.
        if (TopicApi.CSS_DEVELOPER.equals(cssFilePath)) {
            item.set("developer", true);
        }

        item.set("cssFilePath", cssFilePath);
        item.set("assetsPath", AppAssetsManager.getAssetsPath());

        // Number and MapXY are set only when non-empty, so the template can test whether the key
        // is present. The other text keys are always set, as empty strings if the field is
        // missing.
        if (!TextUtils.isEmpty(jsonObject.optString("number"))) {
            item.set("Number", jsonObject.optString("number"));
        }

        item.set("Id", page.id);
        item.set("Title", page.title);
        item.set("PrevId", jsonObject.optString("prev"));
        item.set("NextId", jsonObject.optString("next"));
        item.set("Text", jsonObject.optString("text"));
        // The template keys use different names from the JSON fields: "criticise" feeds Convicted
        // and "acquit" feeds Justifyed. Both are optInt, so they default to 0.
        item.set("Convicted", jsonObject.optInt("criticise"));
        item.set("Justifyed", jsonObject.optInt("acquit"));
        item.set("Date", jsonObject.optString("date"));

        if (!TextUtils.isEmpty(jsonObject.optString("map_xy"))) {
            item.set("MapXY", jsonObject.optString("map_xy"));
        }

        // Only the string "1" marks an entry as anonymous. In that case no author keys are set, so
        // the template never receives the author's id, name or avatar.
        if ("1".equals(jsonObject.optString("anonym"))) {
            item.set("Anonym", true);
        } else {
            item.set("AuthorId", jsonObject.optString("autor_id"));
            item.set("AuthorName", jsonObject.optString("autor_name"));
            item.set("AvatarUrl", jsonObject.optString("autor_avatar"));
        }

        List<Photo> photos = new ArrayList<>();

        // Each photo must have both "big" and "small", otherwise getString throws and the whole
        // page fails to load.
        if (jsonObject.has("photos")) {
            JSONArray photosJsonArray = jsonObject.optJSONArray("photos");
            if (photosJsonArray != null) {
                for (int i = 0; i < photosJsonArray.length(); i++) {
                    JSONObject photoJSONObject = photosJsonArray.getJSONObject(i);
                    Photo photo = new Photo();
                    photo.setBig(photoJSONObject.getString("big"));
                    photo.setSmall(photoJSONObject.getString("small"));
                    photos.add(photo);
                }
            }
        }

        // When there is a video, the first photo becomes its preview image and is removed from the
        // gallery. For example, three photos plus a video give VideoScreenUrl = photos[0].big and
        // a gallery of two. If the video has no photos, there is no preview image.
        if (!TextUtils.isEmpty(jsonObject.optString("video"))) {
            item.set("VideoUrl", jsonObject.optString("video"));
            if (photos.size() > 0) {
                item.set("VideoScreenUrl", photos.get(0).big);
                photos.remove(0);
            }
        }

        if (photos.size() > 0) {
            item.set("photos", photos);
        }

        // Comments come from a second request, so a failure in loadComments makes the whole load
        // fail.
        item.set("comments", loadComments(context, page.id));

        page.body = item.toString();

        return page;
    }

    /**
     * Booleans are unboxed, so each flag picks between two parameter sets. not_auto sends
     * "dontauto" instead of make and model. dont_number sends "dontnumber" instead of the four
     * plate parts, which map in order to prefix1, number, prefix2 and prefix3. Returns true only
     * on success; every failure is thrown.
     */
    public static Boolean send(
            Context context,
            String category,
            List<String> filesList,
            String videoUrl,
            Boolean not_auto,
            String auto,
            String model,
            Boolean dont_number,
            String number3_1,
            String number3_2,
            String number2_4,
            String number4_5,
            String district,
            String text,
            Boolean anonim,
            String map_xy) throws Exception {

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("cat", category));
        params.add(new Pair<String, String>("video", videoUrl));

        if (not_auto) {
            params.add(new Pair<String, String>("dontauto", "1"));
        } else {
            params.add(new Pair<String, String>("marka", auto));
            params.add(new Pair<String, String>("model", model));
        }

        if (dont_number) {
            params.add(new Pair<String, String>("dontnumber", "1"));
        } else {
            params.add(new Pair<String, String>("prefix1", number3_1));
            params.add(new Pair<String, String>("number", number3_2));
            params.add(new Pair<String, String>("prefix2", number2_4));
            params.add(new Pair<String, String>("prefix3",  number4_5));
        }

        params.add(new Pair<String, String>("region", district));
        params.add(new Pair<String, String>("text", text));

        if (anonim) {
            params.add(new Pair<String, String>("anonym", "1"));
        }

        // Each path is added as its own "files[]" pair, so N entries send N repeated parameters in
        // list order. An empty list sends none.
        for (String filePath : filesList) {
            params.add(new Pair<String, String>("files[]", filePath));
        }

        if (!TextUtils.isEmpty(map_xy)) {
            params.add(new Pair<String, String>("map_xy", map_xy));
        }

        String content  =
                HttpClient.getInstance(context).performPost(
                        "https://www.autosite.example/api/pozor/add.php?token=" + Security.getToken(),
                        params);

        JSONObject jsonObject = AppJSONObject.create(content);

        if (jsonObject.getInt("success") != 1) {
            if (jsonObject.has("message")) {
                throw new NotReportException(jsonObject.getString("message"));
            }
            throw new NotReportException("Отправка не удалась");
        }

        return true;
    }

    /**
     * The payload is compared with the exact text "null\n" before parsing, so that reply gives an
     * empty list and is never handed to AppJSONObject. A missing or empty "comments" array also
     * gives an empty list.
     */
    private static List<Comment> loadComments(Context context, String id) throws Exception {
        List<Comment> items = new ArrayList<>();

        String url = "https://www.autosite.example/api/pozor/comments.php?id=" + id + "&token=" + Security.getToken();

        String payload = HttpClient.getInstance(context).performGet(url);

        if ("null\n".equals(payload)) {
            return items;
        }

        JSONObject content = AppJSONObject.create(payload);
        JSONArray comments = content.optJSONArray("comments");

        if (comments == null || comments.length() == 0) {
            return items;
        }

        for (int i = 0; i < comments.length(); i++) {
            Comment comment = new Comment();
            JSONObject object = comments.getJSONObject(i);

            comment.id = object.optString("id");
            comment.user_id = object.optString("user_id");
            comment.popular = object.optString("popular");
            comment.user_nick = object.optString("user");
            comment.user_avatar = object.optString("user_avatar");
            comment.date = object.optString("date");
            comment.text = object.optString("text");

            // Replies are read one level deep from the same object. The reply objects themselves
            // get no replies of their own.
            comment.replies = loadCommentReplies(object);

            items.add(comment);
        }

        return items;
    }

    /**
     * Reads the "replys" key with the same field mapping as top-level comments. A missing key or
     * an empty array gives an empty, non-null list.
     */
    private static List<Comment> loadCommentReplies(JSONObject comment) throws JSONException {
        List<Comment> replyComment = new ArrayList<Comment>();
        JSONArray jsonArray = comment.optJSONArray("replys");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                Comment item = new Comment();
                item.id = jObject.optString("id");
                item.user_id = jObject.optString("user_id");
                item.popular = jObject.optString("popular");
                item.user_nick = jObject.optString("user");
                item.user_avatar = jObject.optString("user_avatar");
                item.date = jObject.optString("date");
                item.text = jObject.optString("text");
                replyComment.add(item);
            }
        }
        return replyComment;
    }

    /**
     * The type parameter is "2" when isOnPage is true and "1" otherwise. The parsed response is
     * returned as it is for the caller to read.
     */
    public static JSONObject popular(Context context, String id, boolean isOnPage) throws Exception {
        Uri.Builder builder = Uri.parse("https://www.autosite.example/api/pozor/popular.php").buildUpon();

        builder.appendQueryParameter("token", Security.getToken());
        builder.appendQueryParameter("id", id);
        builder.appendQueryParameter("type", isOnPage ? "2" : "1");

        String content = HttpClient.getInstance(context).performGet(builder.build().toString());

        return AppJSONObject.create(content);
    }

    /**
     * The id goes both in the query string and as a form field. Outcomes: a JSON "success" equal
     * to "1" returns true; a JSON "message" is thrown; JSON with neither falls through to the
     * generic NotReportException at the end.
     */
    public static Boolean sendComment(Context context, String id, String comment) throws Exception {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("id", id));
        params.add(new Pair<String, String>("text", comment));

        String content  =
                HttpClient.getInstance(context).performPost(
                        "https://www.autosite.example/api/pozor/comments.php?id=" + id + "&token=" + Security.getToken(),
                        params);

        try {
            JSONObject jsonObject = AppJSONObject.create(content);

            if (jsonObject.has("success") && "1".equals(jsonObject.getString("success"))) {
                return true;
            }

            if (jsonObject.has("message")) {
                throw new NotReportException(jsonObject.getString("message"));
            }
        } catch (AppJsonException ex) {
            // ответ не в формате JSON: отправка считается успешной, если ответ содержит текст комментария
            if (content.contains(comment)) {
                return true;
            }

            // If a non-JSON reply does not contain the comment text, the original parse exception
            // is rethrown unchanged.
            throw ex;
        }

        throw new NotReportException("Неизвестная ошибка при отправке");
    }
}
