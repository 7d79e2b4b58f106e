/*
 * Searches forum users by name through the API and returns them as an ordered id-to-name map.
 */
package ru.pridelor.api;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.http.HttpClient;

public class SearchApi {

    /**
     * Users whose name matches userName, as id -> name in the server's order. Empty when none.
     */
    public static Map<String, String> findUsers(Context context, String userName) throws Exception {
        JSONObject response = AppJSONObject.create(HttpClient.getInstance(context).performGet(
                "https://www.motorforum.example/api/pm/user-search.php?token=" + Security.getToken() + "&username=" + Uri.encode(userName)));
        Map<String, String> users = new LinkedHashMap<>();
        JSONArray array = response.optJSONArray("users");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject user = array.getJSONObject(i);
                // A repeated id overwrites the name but keeps its first position. A missing id or
                // name throws.
                users.put(user.getString("id"), user.getString("name"));
            }
        }
        return users;
    }
}
