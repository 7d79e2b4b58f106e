/*
 * Manages the login session through HttpClient's cookie store. Login and logout are judged by
 * whether a cookie named "username" is present, not by the JSON reply. login clears cookies, posts
 * the credentials, then checks for that cookie before building a Profile. logout removes the push
 * token first, then calls the logout endpoint and clears cookies locally.
 */
package ru.pridelor.api;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;

import org.json.JSONObject;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.api.classes.Profile;
import ru.pridelor.common.exceptions.LoginException;
import ru.pridelor.http.HttpClient;

public class ProfileApi {

    public static Profile login(Context context, String username, String password) throws Exception {
        HttpClient client = HttpClient.getInstance(context);
        // Cookies are cleared first, so a "username" cookie left from an earlier session cannot
        // make a failed login pass the check below.
        client.clearCookies();

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("username", username));
        params.add(new Pair<>("password", password));

        String content =
                client.performPost(
                        "https://www.autosite.example/api/authorization.php?token=" + Security.getToken(),
                        params);

        // The reply is parsed before the cookie check, so a non-JSON reply fails with a parse
        // error rather than LoginException.
        JSONObject jsonObject = AppJSONObject.create(content);

        if (!checkLoginByCookies(context)) {
            throw new LoginException("profile cookies not found!");
        }

        Profile profile = new Profile();
        // The name stored is the username that was typed in, not a value from the server.
        // "user_id" and "user_avatar" are required keys, and an empty avatar is replaced with the
        // site's blank image.
        profile.setName(username);
        profile.setId(jsonObject.getString("user_id"));
        profile.setAvatarUrl(jsonObject.getString("user_avatar"));
        if (TextUtils.isEmpty(profile.getAvatarUrl())) {
            profile.setAvatarUrl("https://www.autosite.example/img/blank.gif");
        }

        return profile;
    }

    /**
     * The parsed reply is discarded, so any failure surfaces only as an exception from
     * AppJSONObject.create. putToken is appended to the URL without encoding.
     */
    public static void pushSubscribe(Context context, String putToken) throws Exception {
        String content =
                HttpClient.getInstance(context).performGet(
                        "https://www.autosite.example/api/push/put-token.php?put_token=" +
                                putToken + "&token=" + Security.getToken());

        AppJSONObject.create(content);
    }

    private static void pushUnsubscribe(Context context, String putToken) throws Exception {
        String content =
                HttpClient.getInstance(context).performGet(
                        "https://www.autosite.example/api/push/remove-token.php?put_token=" +
                                putToken + "&token=" + Security.getToken());

        AppJSONObject.create(content);
    }

    /**
     * Only the cookie name is checked, not its value.
     */
    public static Boolean checkLoginByCookies(Context context) {
        HttpClient client = HttpClient.getInstance(context);
        for (Cookie cookie : client.getSavedCookieStore()) {
            if ("username".equals(cookie.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null putToken skips the unsubscribe step. If unsubscribing throws, the logout request and
     * the cookie clearing never run. Returns true when no "username" cookie remains.
     */
    public static Boolean logout(Context context, String putToken) throws Exception {
        HttpClient client = HttpClient.getInstance(context);
        if (putToken != null) {
            pushUnsubscribe(context, putToken);
        }
        client.performGet("https://www.autosite.example/api/logout.php");
        client.clearCookies();

        return !checkLoginByCookies(context);
    }

    /**
     * Clears cookies locally without any request to the server.
     */
    public static void clearCookies(Context context) {
        HttpClient client = HttpClient.getInstance(context);
        client.clearCookies();
    }
}
