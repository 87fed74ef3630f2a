package com.belroNex.Widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.belroNex.DriverMC.R;
import com.belroNex.Util.MapTileProviderOffline;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * The map control
 */
public class MapControl extends MapView{
    belroNexItemizedOverlay mOverlays;
    PathOverlay mPath;

    /**
     * Each pair stays null until its marker is added, and again after reset(). Callers must
     * null-check before unboxing.
     */
    Double mLocationLat;
    Double mLocationLng;
    Double mDestinationLat;
    Double mDestinationLng;
    Double mDriverLat;
    Double mDriverLng;

    /**
     * Construct the control, configure markers and the offline tile provider
     * @param context the hosting context
     */
    public MapControl(Context context) {
        // 256 is the tile size in pixels passed to the osmdroid MapView.
        super(context, 256, new DefaultResourceProxyImpl(context), new MapTileProviderOffline(context));

        Drawable defaultMarker = getResources().getDrawable(R.drawable.me);
        mOverlays = new belroNexItemizedOverlay(defaultMarker, this, getContext());
        mPath = new PathOverlay(Color.BLUE, getContext());
        mPath.getPaint().setStrokeWidth(3);
        // The path goes in before the marker overlay so that the markers draw on top of the route
        // line.
        getOverlays().add(mPath);
        getOverlays().add(this.mOverlays);
        // Zooming in past level 17 is not allowed.
        setMaxZoomLevel(17);
    }

    public void zoomIn(){
        getController().zoomIn();
    }

    public void zoomOut(){
        getController().zoomOut();
    }
    public void fitCustomer(){
    	mOverlays.fitCustomer();
    }
    public void fitDestination(){
    	mOverlays.fitDestination();
    }
    public void zoomCustomer(){
        mOverlays.zoomCustomer();
    }
    public void zoomDestination(){
        mOverlays.zoomDestination();    	
    }
    public void fitZoom(){
        mOverlays.fitZoom();        
    }
    public void zoomDriver(boolean isFinal){
    	mOverlays.zoomDriver(isFinal);
    }
    public void zoomAndCenter(int zoom, GeoPoint point){
    	mOverlays.zoomAndCenter(zoom, point);
    }
    /**
     * Reset the control - remove overlays, paths and so on
     */
    public void reset()
    {
        mDriverLat = null;
        mDriverLng = null;

        mLocationLat = null;
        mLocationLng = null;

        mDestinationLat = null;
        mDestinationLng = null;

        // The route and the markers are both cleared. The stored coordinates above are cleared as
        // well, so the getters return null afterwards.
        mPath.clearPath();
        mOverlays.clear();
    }

    /**
     * Adds an overlay with the custom marker
     * @param title overlay title
     * @param info overlay info
     * @param lat overlay latitude
     * @param lng overlay longtitude
     * @param marker a marker
     */
    public void addOverlay(String title, String info, double lat, double lng, Drawable marker)
    {
        // This item uses the given marker instead of the default "me" drawable.
        OverlayItem item = new OverlayItem(title, info, new GeoPoint(lat, lng));
        item.setMarker(marker);
        mOverlays.addOverlay(item);
    }

    /**
     * Adds a driver (car) marker
     * @param lat driver latitude
     * @param lng driver longtitude
     */
    public void addDriverMarker(double lat, double lng){
        mDriverLat = lat;
        mDriverLng = lng;
        mOverlays.addDriver(new GeoPoint(lat, lng));
    }

    public Double getLocationLat() {
        return mLocationLat;
    }

    public Double getLocationLng() {
        return mLocationLng;
    }

    public Double getDestinationLat() {
        return mDestinationLat;
    }

    public Double getDestinationLng() {
        return mDestinationLng;
    }

    /**
     * Adds a destination marker overlay
     * @param lat destination marker latitude
     * @param lng destination marker longtitude
     */
    public void addDestinationMarker(double lat, double lng, boolean center)
    {
        mDestinationLat = lat;
        mDestinationLng = lng;
        mOverlays.addDestination(new GeoPoint(lat, lng),center);
    }

    /**
     * Adds a customer location marker overlay
     * @param lat customer location latitude
     * @param lng customer location longtitude
     */
    public void addLocationMarker(double lat, double lng)
    {
        mLocationLat = lat;
        mLocationLng = lng;
        mOverlays.addCustomer(new GeoPoint(lat, lng));
    }

    /**
     * Clears all current paths and adds the new one
     * @param path the path as list of points
     */
    public void addPath(List<GeoPoint> path)
    {
        // The old route is always removed first. A null or empty list leaves the map with no
        // route.
        mPath.clearPath();
        if (path != null) {
            System.out.println(path.size());
            for (GeoPoint p : path)
                mPath.addPoint(p);
        }
        // This forces a redraw so that the new route appears at once.
        invalidate();
    }
}
