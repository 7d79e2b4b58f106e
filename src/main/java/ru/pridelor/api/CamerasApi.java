/*
 * Fetches the camera list from the site's API and turns each JSON entry into a CameraItem.
 */
package ru.pridelor.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.CameraItem;
import ru.pridelor.http.HttpClient;

public class CamerasApi {

    /**
     * "video" is the stream URL, "url" the full snapshot and "small" its thumbnail.
     */
    public static List<CameraItem> loadCameras(Context context) throws Exception {
        JSONObject response = AppJSONObject.create(HttpClient.getInstance(context).performGet(
                "https://www.autosite.example/api/cameras.php?token=" + Security.getToken()));
        List<CameraItem> items = new ArrayList<>();
        // A response without a "cameras" array yields an empty list, not an error.
        JSONArray cameras = response.optJSONArray("cameras");
        if (cameras != null) {
            for (int i = 0; i < cameras.length(); i++) {
                JSONObject camera = cameras.getJSONObject(i);
                CameraItem item = new CameraItem();
                // id is required: getString throws if it is missing, which fails the whole load.
                // The other fields fall back to "" through optString.
                item.id = camera.getString("id");
                item.title = camera.optString("title");
                item.video = camera.optString("video");
                item.url = camera.optString("url");
                item.smallUrl = camera.optString("small");
                items.add(item);
            }
        }
        return items;
    }
}
