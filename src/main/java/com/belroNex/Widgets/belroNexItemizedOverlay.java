/*
 * Keeps the marker list behind an osmdroid itemized overlay and moves the map camera to fit those
 * markers. Driver, customer and destination each hold at most one tracked slot: adding one removes
 * the previous item, a point with both E6 coordinates zero only clears the slot, and every list
 * change ends in populate() so the overlay rereads items through size() and createItem(). The zoom
 * helpers square up the bounding box of the points, measure its diagonal on a sphere and turn that
 * distance and the map's shorter side into a zoom level. A layout listener records the map size
 * and reruns a fit requested by fitZoom.
 */
package com.belroNex.Widgets;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;

import com.belroNex.DriverMC.R;
import com.belroNex.Util.mMath;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class belroNexItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	static final int DEFAULT_ZOOM_LEVEL=15;
	private ArrayList<OverlayItem> mOverlays=new ArrayList<OverlayItem>();
	/**
	 * The items currently standing for each role, kept so the next add or clear can remove exactly
	 * that item from mOverlays.
	 */
	private OverlayItem mCustomer=null,mDriver=null,mDestination=null;
	/**
	 * Measured map size in pixels, zero until the first layout pass; the zoom formula uses the
	 * smaller side.
	 */
	private int mWidth,mHeight;
	/**
	 * Set by fitZoom so the next layout pass recomputes the zoom once with real measurements, then
	 * cleared.
	 */
	private boolean mDraw=false;
	private MapView mMapView;
	public Context mContext;

	public belroNexItemizedOverlay(Drawable marker, final MapView mapView, Context context) {
		super(marker,mapView.getResourceProxy());
		this.mMapView=mapView;
		mContext=context;
		// Runs on every global layout and refreshes the size; a pending fit is cleared before
		// calculateZoom so it runs only once per fitZoom call.
		mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mWidth=mMapView.getMeasuredWidth();
				mHeight=mMapView.getMeasuredHeight();
				if (mDraw) {
					mDraw=false;
					calculateZoom();
				}
			}
		});
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}

	/**
	 * Items added here hold no role slot, so only clear() removes them, though calculateZoom
	 * includes them in its bounds.
	 */
	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	public void addDriver(GeoPoint point) {
		if (mDriver!=null) {
			mOverlays.remove(mDriver);
		}
		mDriver=null;
		// A point at exactly 0,0 in E6 units counts as no position: the driver slot stays empty
		// and populate() still runs so the removal shows.
		if (point.getLatitudeE6()==0 && point.getLongitudeE6()==0) {
			populate();
			return;
		}
		// No marker is set, so the driver draws with the default marker passed to the constructor.
		mDriver=new OverlayItem(null,null,point);
		mOverlays.add(mDriver);
		populate();
	}

	public void addCustomer(GeoPoint point) {
		if (mCustomer!=null) {
			mOverlays.remove(mCustomer);
		}
		if (point.getLatitudeE6()==0 && point.getLongitudeE6()==0) {
			mCustomer=null;
			populate();
			return;
		}
		mCustomer=new OverlayItem(null,null,point);
		mCustomer.setMarker(mContext.getResources().getDrawable(R.drawable.pickup));
		// Anchored at the bottom centre of the drawable, so that point of the image sits on the
		// coordinate.
		mCustomer.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
		mOverlays.add(mCustomer);
		populate();
	}

	public void addDestination(GeoPoint point, boolean forZoning) {
		if (mDestination!=null) {
			mOverlays.remove(mDestination);
		}
		if (point.getLatitudeE6()==0 && point.getLongitudeE6()==0) {
			mDestination=null;
			populate();
			return;
		}
		mDestination=new OverlayItem(null,null,point);
		// forZoning only picks between two drawables; the lower-left corner of either one marks
		// the coordinate.
		mDestination.setMarker(mContext.getResources().getDrawable(forZoning?R.drawable.destination_zone:R.drawable.destination));
		mDestination.setMarkerHotspot(OverlayItem.HotspotPlace.LOWER_LEFT_CORNER);
		mOverlays.add(mDestination);
		populate();
	}

	public void clear() {
		mOverlays.clear();
		mCustomer=null;
		mDriver=null;
		mDestination=null;
		populate();
	}

	/**
	 * With two or more items the camera fits them all, with one it centres on that item at
	 * DEFAULT_ZOOM_LEVEL, and with none it centres on 0,0 at that level.
	 */
	private void calculateZoom() {
		double centerLatitude=0.0,centerLongitude=0.0;
		int zoomLevel=DEFAULT_ZOOM_LEVEL,zoomSize;
		if (mOverlays.size()>1) {
			double minLatitude=Integer.MAX_VALUE;
			double maxLatitude=Integer.MIN_VALUE;
			double minLongitude=Integer.MAX_VALUE;
			double maxLongitude=Integer.MIN_VALUE;
			double latitude,longitude;
			// Find the boundaries of the item set
			for (OverlayItem item:mOverlays) {
				latitude=item.getPoint().getLatitudeE6()/1E6;
				longitude=item.getPoint().getLongitudeE6()/1E6;
				maxLatitude=Math.max(latitude,maxLatitude);
				minLatitude=Math.min(latitude,minLatitude);
				maxLongitude=Math.max(longitude,maxLongitude);
				minLongitude=Math.min(longitude,minLongitude);
			}
			// Find a center
			centerLatitude=Double.valueOf((maxLatitude+minLatitude)/2);
			centerLongitude=Double.valueOf((maxLongitude+minLongitude)/2);
			// Find how big a span should we show
			double latitudeSpan=maxLatitude-minLatitude;
			double longitudeSpan=maxLongitude-minLongitude;
			// Widens the smaller span to match the larger one around the same centre, making the
			// box square so one distance covers both axes. For example, spans of 0.02 latitude and
			// 0.01 longitude give a longitude range of centre ±0.01.
			if (latitudeSpan>longitudeSpan) {
				double longitude1=Double.valueOf(centerLongitude-(latitudeSpan/2));
				double longitude2=Double.valueOf(centerLongitude+(latitudeSpan/2));
				minLongitude=longitude1;
				maxLongitude=longitude2;
			}
			else {
				double latitude1=Double.valueOf(centerLatitude-(longitudeSpan/2));
				double latitude2=Double.valueOf(centerLatitude+(longitudeSpan/2));
				minLatitude=latitude1;
				maxLatitude=latitude2;
			}
			zoomSize=Math.min(mHeight,mWidth);
			// Spherical law of cosines between the box's opposite corners: 57.2958 converts
			// degrees to radians and 6371 is the Earth radius in kilometres, so dist is the
			// diagonal in km.
			double dist=mMath.acos(Math.sin(minLatitude/57.2958)*Math.sin(maxLatitude/57.2958)+Math.cos(minLatitude/57.2958)*Math.cos(maxLatitude/57.2958)*Math.cos(maxLongitude/57.2958-minLongitude/57.2958))*6371;
			// Identical corners give zero distance, so the default zoom stays.
			if (dist!=0.0) {
				// The zoom is 8 minus the base-2 log of twice dist×1.6446 over the diagonal of a
				// square with the map's shorter side, floored. For example, dist 10 km and a 1000
				// px side give 8 − log2(32.892/1414.2) ≈ 13.43, so zoom 13.
				zoomLevel=Double.valueOf(Math.floor(8-(mMath.log(dist*1.6446*2/Math.sqrt(zoomSize*zoomSize*2))/mMath.log(2)))).intValue();
			}
		}
		else if (mOverlays.size()==1) {
			centerLatitude=mOverlays.get(0).getPoint().getLatitudeE6()/1E6;
			centerLongitude=mOverlays.get(0).getPoint().getLongitudeE6()/1E6;
		}
		IMapController mapController=mMapView.getController();
		mapController.setZoom(zoomLevel);
		mapController.setCenter(new GeoPoint(centerLatitude,centerLongitude));
	}

	/**
	 * Applies a fit now with whatever size is known, then asks the next layout pass to fit again,
	 * which matters when the map has not been measured yet and the sizes are still zero.
	 */
	public void fitZoom() {
		calculateZoom();
		mDraw=true;
	}

	public void followDriver() {
		if (mDriver!=null) {
			mMapView.getController().setCenter(mDriver.getPoint());
		}
	}

	public void zoomDriver(boolean maintainCurrentZoom) {
		if (mDriver!=null) {
			IMapController mapController=mMapView.getController();
			if (!maintainCurrentZoom) mapController.setZoom(DEFAULT_ZOOM_LEVEL);
			mapController.setCenter(mDriver.getPoint());
		}
	}

	public void zoomCustomer() {
		if (mCustomer!=null) {
			IMapController mapController=mMapView.getController();
			mapController.setZoom(DEFAULT_ZOOM_LEVEL);
			mapController.setCenter(mCustomer.getPoint());
		}
	}

	public void zoomDestination() {
		if (mDestination!=null) {
			IMapController mapController=mMapView.getController();
			mapController.setZoom(DEFAULT_ZOOM_LEVEL);
			mapController.setCenter(mDestination.getPoint());
		}
	}

	public void zoomAndCenter(int zoom, GeoPoint point) {
		IMapController mapController=mMapView.getController();
		mapController.setZoom(zoom);
		mapController.setCenter(point);
	}

	/**
	 * Fits the driver and destination the way calculateZoom does, but with only these two points
	 * and ignoring any other items; it runs only when both slots are filled.
	 */
	public void fitDestination() {
		if (mDestination!=null && mDriver!=null) {
			int zoomLevel=DEFAULT_ZOOM_LEVEL,zoomSize;
			double maxLatitude=Math.max(mDestination.getPoint().getLatitudeE6()/1E6,mDriver.getPoint().getLatitudeE6()/1E6);
			double minLatitude=Math.min(mDestination.getPoint().getLatitudeE6()/1E6,mDriver.getPoint().getLatitudeE6()/1E6);
			double maxLongitude=Math.max(mDestination.getPoint().getLongitudeE6()/1E6,mDriver.getPoint().getLongitudeE6()/1E6);
			double minLongitude=Math.min(mDestination.getPoint().getLongitudeE6()/1E6,mDriver.getPoint().getLongitudeE6()/1E6);
			// Find a center
			double centerLatitude=Double.valueOf((maxLatitude+minLatitude)/2);
			double centerLongitude=Double.valueOf((maxLongitude+minLongitude)/2);
			// Find how big a span should we show
			double latitudeSpan=maxLatitude-minLatitude;
			double longitudeSpan=maxLongitude-minLongitude;
			if (latitudeSpan>longitudeSpan) {
				double longitude1=Double.valueOf(centerLongitude-(latitudeSpan/2));
				double longitude2=Double.valueOf(centerLongitude+(latitudeSpan/2));
				minLongitude=longitude1;
				maxLongitude=longitude2;
			}
			else {
				double latitude1=Double.valueOf(centerLatitude-(longitudeSpan/2));
				double latitude2=Double.valueOf(centerLatitude+(longitudeSpan/2));
				minLatitude=latitude1;
				maxLatitude=latitude2;
			}
			zoomSize=Math.min(mHeight,mWidth);
			double dist=mMath.acos(Math.sin(minLatitude/57.2958)*Math.sin(maxLatitude/57.2958)+Math.cos(minLatitude/57.2958)*Math.cos(maxLatitude/57.2958)*Math.cos(maxLongitude/57.2958-minLongitude/57.2958))*6371;
			if (dist!=0.0) {
				zoomLevel=Double.valueOf(Math.floor(8-(mMath.log(dist*1.6446*2/Math.sqrt(zoomSize*zoomSize*2))/mMath.log(2)))).intValue();
			}
			// A negative result falls back to DEFAULT_ZOOM_LEVEL and the next line caps the zoom
			// at that level, so this fit never zooms in past 15.
			if (zoomLevel<0) zoomLevel=DEFAULT_ZOOM_LEVEL;
			IMapController mapController=mMapView.getController();
			mapController.setZoom(Math.min(DEFAULT_ZOOM_LEVEL,zoomLevel));
			mapController.setCenter(new GeoPoint(centerLatitude,centerLongitude));
		}
	}

	/**
	 * The same fit as fitDestination, but between the driver and the pickup point.
	 */
	public void fitCustomer() {
		if (mCustomer!=null && mDriver!=null) {
			int zoomLevel=DEFAULT_ZOOM_LEVEL,zoomSize;
			double maxLatitude=Math.max(mCustomer.getPoint().getLatitudeE6()/1E6,mDriver.getPoint().getLatitudeE6()/1E6);
			double minLatitude=Math.min(mCustomer.getPoint().getLatitudeE6()/1E6,mDriver.getPoint().getLatitudeE6()/1E6);
			double maxLongitude=Math.max(mCustomer.getPoint().getLongitudeE6()/1E6,mDriver.getPoint().getLongitudeE6()/1E6);
			double minLongitude=Math.min(mCustomer.getPoint().getLongitudeE6()/1E6,mDriver.getPoint().getLongitudeE6()/1E6);
			// Find a center
			double centerLatitude=Double.valueOf((maxLatitude+minLatitude)/2);
			double centerLongitude=Double.valueOf((maxLongitude+minLongitude)/2);
			// Find how big a span should we show
			double latitudeSpan=maxLatitude-minLatitude;
			double longitudeSpan=maxLongitude-minLongitude;
			if (latitudeSpan>longitudeSpan) {
				double longitude1=Double.valueOf(centerLongitude-(latitudeSpan/2));
				double longitude2=Double.valueOf(centerLongitude+(latitudeSpan/2));
				minLongitude=longitude1;
				maxLongitude=longitude2;
			}
			else {
				double latitude1=Double.valueOf(centerLatitude-(longitudeSpan/2));
				double latitude2=Double.valueOf(centerLatitude+(longitudeSpan/2));
				minLatitude=latitude1;
				maxLatitude=latitude2;
			}
			zoomSize=Math.min(mHeight,mWidth);
			double dist=mMath.acos(Math.sin(minLatitude/57.2958)*Math.sin(maxLatitude/57.2958)+Math.cos(minLatitude/57.2958)*Math.cos(maxLatitude/57.2958)*Math.cos(maxLongitude/57.2958-minLongitude/57.2958))*6371;
			if (dist!=0.0) {
				zoomLevel=Double.valueOf(Math.floor(8-(mMath.log(dist*1.6446*2/Math.sqrt(zoomSize*zoomSize*2))/mMath.log(2)))).intValue();
			}
			if (zoomLevel<0) zoomLevel=DEFAULT_ZOOM_LEVEL;
			IMapController mapController=mMapView.getController();
			mapController.setZoom(Math.min(DEFAULT_ZOOM_LEVEL,zoomLevel));
			mapController.setCenter(new GeoPoint(centerLatitude,centerLongitude));
		}
	}
}
