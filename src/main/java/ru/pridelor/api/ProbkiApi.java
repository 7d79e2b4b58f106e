/*
 * Backs a paged message feed from chat.php. On the first page it also loads a header icon and
 * point from probki.php and weather data from weather.php. Feed items are converted into
 * ProbkaListItem objects and sorted newest id first. send posts text with photo entries, and
 * uploadFile sends one file to chat-upload-photo.php. Both report server refusals as
 * NotReportException.
 */
package ru.pridelor.api;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.ProbkaListItem;
import ru.pridelor.api.classes.ProbkiListData;
import ru.pridelor.api.classes.UploadResult;
import ru.pridelor.api.interfaces.IListItem;
import ru.pridelor.common.exceptions.NotReportException;
import ru.pridelor.http.HttpClient;

public class ProbkiApi {

    /**
     * Lowercases the URL before parsing, so the host test in the Uri overload ignores case.
     */
    public static boolean isProbkiUrl(String url) {
        return isProbkiUrl(Uri.parse(url.toLowerCase()));
    }

    /**
     * The host must contain "autosite", and "autosite.example/probki.php" must appear somewhere in
     * the full URI string.
     */
    public static boolean isProbkiUrl(Uri uri) {
        if (uri.getHost() != null && uri.getHost().contains("autosite")) {
            Pattern pattern = Pattern.compile("autosite.example/probki.php", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(uri.toString());
            return matcher.find();
        }
        return false;
    }

    public static ProbkiListData getList(Context context, int page) throws Exception {
        ProbkiListData probkiListData = new ProbkiListData();

        // Only page 1 makes the two extra requests, so the first page costs three round trips and
        // later pages cost one. A missing icon, point or weather field throws and loses the whole
        // page.
        if (page == 1) {
            JSONObject jsonObject = AppJSONObject.create(
                    HttpClient.getInstance(context).performGet("https://www.autosite.example/api/probki.php?token=" + Security.getToken()));

            probkiListData.setIcon(jsonObject.getString("icon"));
            probkiListData.setPoint(jsonObject.getString("point"));

            jsonObject = AppJSONObject.create(
                    HttpClient.getInstance(context).performGet("https://www.autosite.example/api/weather.php?get=1&token=" + Security.getToken()));

            jsonObject = jsonObject.getJSONObject("weather");
            probkiListData.setWeatherIcon(jsonObject.getString("icon"));
            probkiListData.setWeatherTemperature(jsonObject.getString("temperature"));
        }

        JSONObject jsonObject =
                AppJSONObject.create(
                        HttpClient.getInstance(context).performGet("https://www.autosite.example/api/chat.php?token=" + Security.getToken() + "&page=" + page));

        // Splits a date into the text before the time and hh:mm, dropping the seconds. For
        // example, "today 14:30:15 " becomes "<u>today</u>&nbsp;<b>14:30</b>". Dates that do not
        // match are kept unchanged.
        String dateSpanPattern = "(.*?)\\s*(\\d{2}:\\d{2}):\\d{2}\\s*$";
        Pattern pattern = Pattern.compile(dateSpanPattern, Pattern.CASE_INSENSITIVE);

        probkiListData.setPagesCount(jsonObject.getInt("pages"));
        probkiListData.setCurrentPage(page);

        JSONArray jsonArray = jsonObject.optJSONArray("probki");

        if (jsonArray != null) {
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);

                ProbkaListItem item = new ProbkaListItem();
                item.setAvatarUrl(jObject.getString("user_avatar"));
                item.setAuthor(jObject.getString("user"));
                // Html.fromHtml turns the server's markup into plain text, so tags are dropped and
                // entities decoded before the message is stored.
                item.setMessage(Html.fromHtml(jObject.getString("text")).toString());

                String dateString = jObject.getString("date");
                Matcher matcher = pattern.matcher(dateString);
                if (matcher.find()) {
                    dateString = String.format("<u>%s</u>&nbsp;<b>%s</b>", matcher.group(1), matcher.group(2));
                }

                item.setDateString(dateString);

                item.setId(jObject.getString("id"));

                if (jObject.has("photos")) {
                    JSONArray photosJsonArray = jObject.getJSONArray("photos");

                    // Big and preview URLs are added in the same loop, so index j in both lists
                    // refers to the same photo. A "photos" value that is not an array throws.
                    for (int j = 0; j < photosJsonArray.length(); j++) {
                        JSONObject photoJSONObject = photosJsonArray.getJSONObject(j);
                        item.getBigPhotos().add(photoJSONObject.getString("big"));
                        item.getPreviewPhotos().add(photoJSONObject.getString("preview"));
                    }
                }

                probkiListData.getItems().add(item);
            }
        }

        // сортировка по id в обратном порядке
        Collections.sort(probkiListData.getItems(), new Comparator<IListItem>() {
            @Override
            public int compare(IListItem lhs, IListItem rhs) {
                // Ids are compared as Long rather than as strings, so "12" sorts before "7": ids
                // 5, 12, 7 end up as 12, 7, 5. A non-numeric id throws NumberFormatException.
                return Long.valueOf(lhs.getId().toString()).compareTo(Long.valueOf(rhs.getId().toString())) * -1;
            }
        });

        return probkiListData;
    }

    public static Boolean send(Context context, String text, List<String> photos) throws Exception {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("text", text));

        for (String photo : photos) {
            params.add(new Pair<String, String>("files[]", photo));
        }

        JSONObject jsonObject =
                AppJSONObject.create(
                        HttpClient.getInstance(context).performPost(
                                "https://www.autosite.example/api/chat.php?utf8=1&token=" + Security.getToken(),
                                params));

        // optInt gives 0 when "success" is missing, so a missing key is reported as a failed send.
        // The uploadFile methods use getInt, where a missing key throws JSONException.
        if (jsonObject.optInt("success") != 1) {
            if (jsonObject.has("message")) {
                throw new NotReportException(jsonObject.getString("message"));
            }

            throw new NotReportException("Отправка не удалась");
        }

        return true;
    }

    /**
     * Follows the same steps as PozorApi.uploadFile but posts to the chat upload endpoint. The
     * result pairs the server id with the local path.
     */
    public static UploadResult uploadFile(
            Context context,
            String filePath) throws Exception {

        String content =
                HttpClient.getInstance(context).uploadFile(
                        "https://www.autosite.example/api/chat-upload-photo.php?token=" + Security.getToken(),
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
}
