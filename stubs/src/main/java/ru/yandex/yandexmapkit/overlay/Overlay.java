// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/** A group of items drawn on the map. */
public class Overlay {
    protected final MapController mapController;
    private final List<OverlayItem> items = new ArrayList<>();

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public void clearOverlayItems() {
        items.clear();
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }
}
