// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/** The overlays drawn over the map, in the order they were added, and the device position layer. */
public class OverlayManager {
    private final List<Overlay> overlays = new ArrayList<>();
    private final MyLocationOverlay myLocation = new MyLocationOverlay();

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }
}
