// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/** A drawable pinned to a point; its bottom centre, moved by the offsets, sits on the point. */
public class OverlayItem {
    protected GeoPoint geoPoint;
    private final Drawable drawable;
    private BalloonItem balloonItem;
    private int offsetX;
    private int offsetY;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
