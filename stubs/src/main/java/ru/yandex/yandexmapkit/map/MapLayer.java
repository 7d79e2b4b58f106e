// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit.map;

/** A base map layer, known by its name. */
public class MapLayer {
    public final String name;

    public MapLayer(String name) {
        this.name = name;
    }
}
