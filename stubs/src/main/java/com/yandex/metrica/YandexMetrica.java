package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Yandex Metrica (analytics), which is not rebuilt: it keeps the configuration the app
 * activates it with and sends nothing anywhere.
 */
public final class YandexMetrica {
    private static YandexMetricaConfig config;
    private static boolean activityAutoTracking;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        YandexMetrica.config = config;
    }

    public static void enableActivityAutoTracking(Application application) {
        activityAutoTracking = config != null;
    }
}
