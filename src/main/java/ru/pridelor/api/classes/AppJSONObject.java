/*
 * Parses a raw server response into a JSON object and accepts it only if it parses and does not
 * report failure. create rejects an empty body and the exact text null followed by a newline, then
 * parses and calls checkSuccess. Parse errors are logged and rethrown as NotReportException.
 */
package ru.pridelor.api.classes;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pridelor.common.exceptions.LoginException;
import ru.pridelor.common.exceptions.NotReportException;

public class AppJSONObject extends JSONObject {
    private static final String TAG = AppJSONObject.class.getName();

    public AppJSONObject(String json) throws JSONException {
        super(json);
    }

    public AppJSONObject() {

    }

    public static AppJSONObject create(String json) throws Exception {
        if(TextUtils.isEmpty(json)) throw new NotReportException("Сервер вернул пустой ответ");

        if("null\n".equals(json)) throw new NotReportException("Сервер вернул null");

        try {
            AppJSONObject result = new AppJSONObject(json);
            checkSuccess(result);
            return result;
        } catch(JSONException e) {
            Log.e(TAG, e.toString());
            throw new NotReportException("Сервер вернул неверный ответ");
        }
    }

    private static void checkSuccess(JSONObject result) throws NotReportException, JSONException, LoginException {
        // A missing success key defaults to 1, so only an explicit other value, such as 0, counts
        // as failure.
        if(result.optInt("success", 1) != 1) {
            if(!result.has("message"))
                throw new NotReportException("Сервер вернул ошибку без описания");

            // An empty message or either of the two fixed texts becomes LoginException. Any other
            // message becomes NotReportException carrying that text.
            switch (result.getString("message")) {
                case "":
                case "Неверный логин или пароль":
                case "Введите логин и пароль":
                    throw new LoginException(result.getString("message"));
                default:
                    throw new NotReportException(result.optString("message", "Сервер вернул ошибку без описания"));
            }
        }
    }
}
