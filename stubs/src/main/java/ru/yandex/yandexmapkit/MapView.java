// Stand-in for Yandex MapKit (not served): only what YandexMapActivity calls.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * A plain map surface: draws the overlay items, pans on scroll, drags draggable items and reports
 * a long press to the map listeners as MapEvent.MSG_LONG_PRESS.
 */
public class MapView extends View {
    private final MapController controller = new MapController(this);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DragAndDropItem dragged;
    private final GestureDetector detector;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        // Only scrolling and long press are handled, so this view has no pinch zoom, unlike Yandex
        // MapKit's map view.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                controller.setPositionNoAnimationTo(controller.getGeoPoint(
                        new ScreenPoint(getWidth() / 2f + dx, getHeight() / 2f + dy)));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                controller.notifyListeners(new MapEvent(MapEvent.MSG_LONG_PRESS, e.getX(), e.getY()));
            }
        });
    }

    public MapController getMapController() {
        return controller;
    }

    private Rect bounds(OverlayItem item) {
        ScreenPoint p = controller.getScreenPoint(item.getGeoPoint());
        Drawable d = item.getDrawable();
        int left = (int) p.getX() - d.getIntrinsicWidth() / 2 + item.getOffsetX();
        int bottom = (int) p.getY() + item.getOffsetY();
        return new Rect(left, bottom - d.getIntrinsicHeight(), left + d.getIntrinsicWidth(), bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragged = null;
            for (Overlay overlay : controller.getOverlayManager().getOverlays())
                for (OverlayItem item : overlay.getOverlayItems())
                    if (item instanceof DragAndDropItem && ((DragAndDropItem) item).isDragable()
                            && bounds(item).contains((int) event.getX(), (int) event.getY()))
                        dragged = (DragAndDropItem) item;
        }
        if (dragged == null)
            return detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
            dragged.setGeoPoint(controller.getGeoPoint(new ScreenPoint(event.getX(), event.getY())));
        else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            dragged = null;
        invalidate();
        return true;
    }

    /**
     * Draws a flat colour under the items and no map at all, unlike Yandex MapKit, which draws map
     * tiles under its overlays.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xD8));
        for (Overlay overlay : controller.getOverlayManager().getOverlays()) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                Rect r = bounds(item);
                item.getDrawable().setBounds(r);
                item.getDrawable().draw(canvas);
                if (item.getBalloonItem() != null && item.getBalloonItem().isVisible()
                        && item.getBalloonItem().getText() != null)
                    canvas.drawText(item.getBalloonItem().getText(), r.left, r.top - 4, textPaint);
            }
        }
    }
}
