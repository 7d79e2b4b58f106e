// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Keeps the map centre, zoom and layer. At zoom z the whole world is 256 * 2^z pixels wide;
 * screen points map to coordinates linearly around the centre of the view.
 */
public class MapController {
    private static final float MIN_ZOOM = 0;
    private static final float MAX_ZOOM = 17;

    private final MapView mapView;
    private final OverlayManager overlayManager = new OverlayManager();
    private final List<MapLayer> layers = Collections.singletonList(new MapLayer("map"));
    private final List<OnMapListener> listeners = new ArrayList<>();
    private MapLayer currentLayer = layers.get(0);
    private GeoPoint center = new GeoPoint(0, 0);
    private float zoom = 10;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public List<MapLayer> getListMapLayer() {
        return layers;
    }

    public void setCurrentMapLayer(MapLayer layer) {
        currentLayer = layer;
        mapView.invalidate();
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        mapView.invalidate();
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public void zoomIn() {
        setZoomCurrent(zoom + 1);
    }

    public void zoomOut() {
        setZoomCurrent(zoom - 1);
    }

    /**
     * Moves the centre at once, with no animation, in this stub, unlike Yandex MapKit, which
     * animates the move.
     */
    public void setPositionAnimationTo(GeoPoint point) {
        setPositionNoAnimationTo(point);
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        center = point;
        mapView.invalidate();
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public void addMapListener(OnMapListener listener) {
        listeners.add(listener);
    }

    void notifyListeners(MapEvent event) {
        for (OnMapListener listener : new ArrayList<>(listeners))
            listener.onMapActionEvent(event);
    }

    private double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, zoom));
    }

    /**
     * Latitude here is linear in screen y, unlike Yandex MapKit's Mercator projection, so away
     * from the equator points land elsewhere than MapKit would place them.
     */
    public GeoPoint getGeoPoint(ScreenPoint point) {
        double dpp = degreesPerPixel();
        return new GeoPoint(center.getLat() - (point.getY() - mapView.getHeight() / 2f) * dpp,
                center.getLon() + (point.getX() - mapView.getWidth() / 2f) * dpp);
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double dpp = degreesPerPixel();
        return new ScreenPoint((float) (mapView.getWidth() / 2f + (point.getLon() - center.getLon()) / dpp),
                (float) (mapView.getHeight() / 2f - (point.getLat() - center.getLat()) / dpp));
    }
}
