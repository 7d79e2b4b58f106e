/*
 * Lets the user pick a point on a Yandex map and returns its latitude and longitude to the caller
 * as the activity result. A long press places a draggable flag, and the select button returns the
 * flag's current position. Device position comes from the map kit's my-location listeners and from
 * Android LocationManager updates, which start once location permission is available. Every update
 * goes through setLocation, which stores the point in mLocation and redraws a separate
 * service-position pin. The map is centred on the device only at the first fix.
 */
package ru.pridelor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropItem;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropOverlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class YandexMapActivity extends BaseActivity implements OnMyLocationListener {
    private MapView mMapView;
    private MapController mMapController;
    private OverlayManager mOverlayManager;
    /**
     * Latest device position from any source; null until the first fix, which is what lets
     * setLocation centre the map only once.
     */
    private GeoPoint mLocation;
    /**
     * Overlays are created lazily on first refresh and reused, so each refresh only swaps their
     * items.
     */
    private Overlay mServicePositionOverlay = null;
    private Overlay mClickPositionOverlay = null;
    /**
     * Draggable marker for the chosen point; after a drag its position can differ from
     * mClickLocation, so readers should prefer it.
     */
    private DragAndDropItem mClickItem = null;
    /**
     * Point set by the last long press; null means nothing chosen yet, which keeps the select
     * button disabled.
     */
    private GeoPoint mClickLocation = null;
    /**
     * Request code matched in onRequestPermissionsResult to tell this permission reply apart from
     * others.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 3451;
    private LocationListener mLocationListener;

    /**
     * Created during activity construction, so posted runnables run on the thread that built the
     * activity.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yandex_map);

        findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Reads the marker's position at click time so that a point moved by dragging is
                // returned, not the original long-press point.
                if(mClickItem != null)
                    mClickLocation = mClickItem.getGeoPoint();
                if(mClickLocation == null)
                    return;
                // Latitude goes under "X" and longitude under "Y"; callers must read the extras
                // with that mapping.
                intent.putExtra("X", mClickLocation.getLat());
                intent.putExtra("Y", mClickLocation.getLon());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any fix there is nothing to animate to, so the user gets a toast instead.
                if(mLocation == null || mMapController == null) {
                    Toast.makeText(
                            YandexMapActivity.this,
                            "Местоположение ещё не определено",
                            Toast.LENGTH_SHORT)
                            .show();
                } else
                    mMapController.setPositionAnimationTo(mLocation);
            }
        });
        findViewById(R.id.zoom_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapController.zoomIn();
            }
        });
        findViewById(R.id.zoom_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapController.zoomOut();
            }
        });

        mMapView = findViewById(R.id.map);
        mMapController = mMapView.getMapController();
        mMapController.getOverlayManager().getMyLocation().addMyLocationListener(new OnMyLocationListener() {
            @Override
            public void onMyLocationChange(MyLocationItem item) {
                // This and the activity's own onMyLocationChange both route to setLocation, so a
                // fix is stored and drawn the same way whichever listener reports it.
                setLocation(item.getGeoPoint());
            }
        });
        mMapController.setZoomCurrent(15);

        //добавления обработчика изменения местоположения
        mMapController.getOverlayManager().getMyLocation().addMyLocationListener(this);

        mOverlayManager = mMapController.getOverlayManager();
        // The kit's built-in my-location marker is switched off; the position is shown by the pin
        // that refreshServicePosition draws.
        mOverlayManager.getMyLocation().setEnabled(false);

        //отрисовка слоя карты
        List<MapLayer> listMapLayer = mMapController.getListMapLayer();
        // The first layer returned by the kit becomes the displayed map type.
        mMapController.setCurrentMapLayer(listMapLayer.get(0));
        //задан гео-центр, где изначально находится карта при первом открытии
        mMapController.setPositionAnimationTo(new GeoPoint(57.13726821, 65.5449955));

        mMapController.addMapListener(new OnMapListener() {
            @Override
            public void onMapActionEvent(MapEvent mapEvent) {
                switch (mapEvent.getMsg()) {
                    // long press on the map
                    case MapEvent.MSG_LONG_PRESS:
                        // Must be computed before mClickLocation is overwritten below; otherwise
                        // the hint would never show.
                        boolean isFirstClick = mClickLocation == null;
                        // Converts the press point from screen pixels to map coordinates,
                        // replacing any earlier choice.
                        mClickLocation = mMapController.getGeoPoint(
                                new ScreenPoint(mapEvent.getX(), mapEvent.getY()));
                        refreshClickPosition();
                        if(isFirstClick)
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(YandexMapActivity.this, "Вы можете передвигать точку", Toast.LENGTH_SHORT).show();
                                }
                            });
                        break;
                    default:
                        break;
                }
            }
        });
        // Runs after the map is set up, because a location callback calls setLocation, which uses
        // mMapController and mOverlayManager.
        startRegisterLocationListener();
        // With no point chosen yet, this only clears the flag overlay and disables the select
        // button.
        refreshClickPosition();

        Toast.makeText(this, "Долгий тап для указания места нарушения", Toast.LENGTH_LONG).show();
    }

    private void startRegisterLocationListener() {
        // Permission is requested only when neither fine nor coarse location is granted; either
        // one alone is enough to register.
        boolean permissionNotGranted = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        permissionNotGranted = permissionNotGranted && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (permissionNotGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        } else
            registerLocationListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first result, which is the fine-location entry of the request, is checked.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            registerLocationListener();
    }


    private void registerLocationListener() {
        // Acquire a reference to the system Location Manager
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        mLocationListener = new LocationListener() {
            public void onLocationChanged(Location locationDevice) {
                setLocation(new GeoPoint(locationDevice.getLatitude(), locationDevice.getLongitude()));
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            // Shows the provider's cached last position right away instead of waiting for its next
            // update; a null cache is skipped.
            public void onProviderEnabled(String provider) {
                final Location locationDevice = locationManager.getLastKnownLocation(provider);
                if (locationDevice == null)
                    return;
                setLocation(new GeoPoint(locationDevice.getLatitude(), locationDevice.getLongitude()));
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, mLocationListener);
        // Updates come at most every 1000 ms and only after at least 100 m of movement. GPS needs
        // fine location; with coarse alone only the network reports.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, mLocationListener);
    }

    @Override
    protected void onDestroy() {
        // The listener is set only after permission was granted, so it may be null here.
        if (mLocationListener != null)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        super.onDestroy();
    }

    @Override
    public void onMyLocationChange(MyLocationItem item) {
        setLocation(item.getGeoPoint());
    }

    /**
     * Clears the pin first, so with no known location the overlay stays empty rather than showing
     * a stale point.
     */
    public void refreshServicePosition() {

        if(mServicePositionOverlay == null)
            mServicePositionOverlay = new Overlay(mMapController);
        mServicePositionOverlay.clearOverlayItems();

        if(mLocation == null)
            return;
        //OverlayItem location pin
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.location)).getBitmap();
        // The location icon is scaled to a fixed 50×50 pixel bitmap, whatever the screen density.
        Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));

        OverlayItem pin = new OverlayItem(mLocation, drawable);
        //создаем баллун и привязываем к нему pin
        BalloonItem balloon = new BalloonItem(this, pin.getGeoPoint());
        //текст в баллуне
        balloon.setText("Положение от сервиса");
        //устанавливаем баллун
        pin.setBalloonItem(balloon);

        //и добавляем их в список
        mServicePositionOverlay.addOverlayItem(pin);

        // The overlay is added to the manager only on the first refresh; later refreshes reuse it
        // and must not register it twice.
        if(!mOverlayManager.getOverlays().contains(mServicePositionOverlay))
            mOverlayManager.addOverlay(mServicePositionOverlay);

        // Forces the map to redraw so the new pin appears without waiting for another map event.
        mMapView.invalidate();
    }

    /**
     * Rebuilds the chosen-point marker from mClickLocation and syncs the select button's enabled
     * state with whether a point exists.
     */
    public void refreshClickPosition() {
        if(mClickPositionOverlay == null)
            mClickPositionOverlay = new DragAndDropOverlay(mMapController);
        mClickPositionOverlay.clearOverlayItems();
        //set button enabled if location are not null
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.selectButton).setEnabled(mClickLocation != null);
            }
        });
        if(mClickLocation == null)
            return;
        //OverlayItem location pin
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.flag_mark_red)).getBitmap();
        Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 70, 70, true));

        // Builds a new draggable item on each refresh, so any earlier drag offset is dropped in
        // favour of mClickLocation.
        mClickItem = new DragAndDropItem(mClickLocation, drawable);
        //создаем баллун и привязываем к нему pin
        BalloonItem balloon = new BalloonItem(this, mClickItem.getGeoPoint());
        //текст в баллуне
        balloon.setText("Зафиксировано здесь");
        //ставим баллун сразу видимым
        balloon.setVisible(true);
        //ставим перемещаемость для пина
        mClickItem.setDragable(true);

        // The offsets are given in dp and converted to pixels; at density 2.0 the flag shifts by
        // −10 px in x and +10 px in y.
        final float density = getResources().getDisplayMetrics().density;
        mClickItem.setOffsetX((int)(-5 * density));
        mClickItem.setOffsetY((int)(5 * density));
        //устанавливаем баллун
        mClickItem.setBalloonItem(balloon);

        //и добавляем их в список
        mClickPositionOverlay.addOverlayItem(mClickItem);

        if(!mOverlayManager.getOverlays().contains(mClickPositionOverlay))
            mOverlayManager.addOverlay(mClickPositionOverlay);

        mMapView.invalidate();
    }

    /**
     * The map is centred only when there was no previous fix; later fixes move the pin without
     * moving the view.
     */
    private void setLocation(GeoPoint location) {
        setLocation(location, mLocation == null);
    }
    private void setLocation(GeoPoint location, Boolean changeCurrentCenter) {
        // Null points are ignored, so mLocation never goes back to null once it is set.
        if(location == null)
            return;
        if(changeCurrentCenter)
            mMapController.setPositionNoAnimationTo(location);
        this.mLocation = location;
        refreshServicePosition();
    }
}
