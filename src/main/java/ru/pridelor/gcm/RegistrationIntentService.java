package ru.pridelor.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import ru.pridelor.R;
import ru.pridelor.api.ProfileApi;

/**
 * Gets the push registration token and subscribes it on the site. The subscribed token is kept,
 * so logout can unsubscribe it.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TOKEN_KEY = "Gcm.Token";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    /**
     * Null while no token is subscribed.
     */
    public static String getPushToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(TOKEN_KEY, null);
    }

    public static void setPushToken(Context context, String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TOKEN_KEY, token).apply();
    }

    /**
     * A failed registration only prints its stack trace; the next login tries again.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            ProfileApi.pushSubscribe(this, token);
            setPushToken(this, token);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
