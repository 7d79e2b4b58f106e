// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit.overlay.drag;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

/** An overlay whose draggable items the map lets the user move. */
public class DragAndDropOverlay extends Overlay {
    public DragAndDropOverlay(MapController mapController) {
        super(mapController);
    }
}
