// Stand-in for Google Maps' GoogleMap: keeps what the app puts on the map (markers, circles, camera, type, style, padding) and calls its listeners; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    /** Web map tiles are 256 dp wide at zoom 0. */
    private static final double TILE_SIZE = 256;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private final int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCircleClickListener onCircleClickListener;
    private OnCameraMoveListener onCameraMoveListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker and circle. */
    public void clear() {
        markers.clear();
        circles.clear();
        infoWindowMarker = null;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.move.from(this);
        cameraPosition = new CameraPosition(moved.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom)), moved.tilt, moved.bearing);
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
    }

    /** Nothing is drawn, so the animation ends where it starts: the camera is moved at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        double scale = TILE_SIZE * view.getResources().getDisplayMetrics().density * Math.pow(2, cameraPosition.zoom);
        double halfLng = view.getWidth() / 2.0 / scale * 360;
        double halfY = view.getHeight() / 2.0 / scale * 2 * Math.PI;
        double y = mercatorY(cameraPosition.target.latitude);
        LatLng target = cameraPosition.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(latitude(y - halfY), target.longitude - halfLng),
                new LatLng(latitude(y + halfY), target.longitude + halfLng))));
    }

    /** The camera that shows the bounds in the map view less the map padding and the given padding. */
    CameraPosition fit(LatLngBounds bounds, int boundsPadding) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("The map view has no size yet: bounds can't be fitted before layout");
        }
        double tile = TILE_SIZE * view.getResources().getDisplayMetrics().density;
        int width = Math.max(1, view.getWidth() - padding[0] - padding[2] - 2 * boundsPadding);
        int height = Math.max(1, view.getHeight() - padding[1] - padding[3] - 2 * boundsPadding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) lngSpan += 360;
        double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoom = Math.min(log2(width / tile * 360 / lngSpan), log2(height / tile * 2 * Math.PI / ySpan));
        return new CameraPosition(bounds.getCenter(), (float) zoom, 0, 0);
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapStyle(MapStyleOptions style) {
        mapStyle = style;
    }

    /** The style last set, for callers checking the map (the real map keeps it to itself). */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        onCircleClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    /** The markers on the map, for callers checking the map. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The circles on the map, for callers checking the map. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** Opens the marker's info window (one at a time), asking the adapter for its view. Called by Marker. */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) return;
        infoWindowMarker = marker;
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** A tap on the map outside markers and clickable circles: closes the info window, then tells the listener. */
    public void clickMap(LatLng point) {
        infoWindowMarker = null;
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    /** A tap on a marker: unless the listener consumes it, the info window opens and the camera centres on the marker. */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** A tap on a circle: a clickable one goes to the circle listener, any other counts as a tap on the map. */
    public void clickCircle(Circle circle) {
        if (circle.isClickable()) {
            if (onCircleClickListener != null) onCircleClickListener.onCircleClick(circle);
        } else {
            clickMap(circle.getCenter());
        }
    }
}
