// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit.overlay.location;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/** The device position layer: while enabled, a new position is handed to the listeners. */
public class MyLocationOverlay {
    private final List<OnMyLocationListener> listeners = new ArrayList<>();
    private boolean enabled = true;

    public void addMyLocationListener(OnMyLocationListener listener) {
        listeners.add(listener);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMyLocation(GeoPoint point) {
        if (!enabled)
            return;
        for (OnMyLocationListener listener : listeners)
            listener.onMyLocationChange(new MyLocationItem(point));
    }
}
