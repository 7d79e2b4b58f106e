// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit.map;

public class MapEvent {
    public static final int MSG_LONG_PRESS = 10;

    private final int msg;
    private final float x;
    private final float y;

    public MapEvent(int msg, float x, float y) {
        this.msg = msg;
        this.x = x;
        this.y = y;
    }

    public int getMsg() {
        return msg;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
