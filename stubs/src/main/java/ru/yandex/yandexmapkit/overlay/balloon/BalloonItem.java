// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/** The text shown above an item while visible. */
public class BalloonItem {
    private final GeoPoint geoPoint;
    private String text;
    private boolean visible;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
