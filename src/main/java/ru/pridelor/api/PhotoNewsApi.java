/*
 * Uploads photo-news images one at a time, then submits a news item that refers to them by file
 * id. Both calls read success from the JSON reply. When it is not 1, they throw NotReportException
 * with the server's message or a fixed text.
 */
package ru.pridelor.api;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.UploadResult;
import ru.pridelor.common.exceptions.NotReportException;
import ru.pridelor.http.HttpClient;

public class PhotoNewsApi {
    public static UploadResult uploadFile(Context context, String filePath) throws Exception {
        String url = "https://www.autoportal.example/api/photonews-upload-photo.php?token=" + Security.getToken();
        // Sends the file as a multipart field named file; the result pairs the server id with the
        // local path, so callers can match uploads to their files.
        JSONObject resObj = AppJSONObject.create(HttpClient.getInstance(context).uploadFile(url, "file", filePath, null, null));
        if(resObj.getInt("success") != 1) {
            if (resObj.has("message"))
                throw new NotReportException(resObj.getString("message"));
            else
                throw new NotReportException("Загрузка не удалась");
        } else {
            UploadResult result = new UploadResult(resObj.getString("id"));
            result.setFilePath(filePath);
            return result;
        }
    }

    public static Boolean send(Context context, String title, String text, String address, List<String> filesIds) throws Exception {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("title", title));
        params.add(new Pair<String, String>("text", text));
        params.add(new Pair<String, String>("map_addr", address));
        for(String fileId : filesIds) {
            // Each id goes as a separate files[] entry, the bracket naming that PHP reads as an
            // array; an empty list sends no file entries.
            params.add(new Pair<String, String>("files[]", fileId));
        }


        String url = "https://www.autoportal.example/api/photonews.php?token=" + Security.getToken();
        JSONObject resObj = AppJSONObject.create(HttpClient.getInstance(context).performPost(url, params));
        if(resObj.getInt("success") != 1) {
            if (resObj.has("message"))
                throw new NotReportException(resObj.getString("message"));
            else
                throw new NotReportException("Отправка не удалась");
        } else {
            return true;
        }
    }
}
