/*
 * Point-in-polygon and distance-to-polygon tests on latitude and longitude, plus great-circle
 * distance. inside casts a ray along latitude and toggles on each edge crossed. distance(poly,
 * location) takes the minimum point-to-segment distance over the edges. Each of those finds the
 * nearest point in plain degree space, then measures to it in metres with the haversine formula.
 */
package com.belroNex.Util.gps;

import android.location.Location;

import com.belroNex.API.Entities.GPSPoint;

public class Geometry {
	
	/**
	 * Edges run from vertex i-1 to vertex i, and the last vertex closes the ring. An edge counts
	 * when it straddles the point's longitude and its crossing latitude lies above the point, and
	 * an odd count means inside. An empty array returns false.
	 */
	public static boolean inside(GPSPoint poly[], Location location) {
		double longitude = location.getLongitude();
		double latitude = location.getLatitude();
		int n = poly.length;
		
		boolean inside = false;	
		int p1x;
		int p2x;
		double xinters;
		
		p1x = 0;
		p2x = n - 1;
		
		for (int i = 0; i < n; i++) {			
			p1x = i;
			
			boolean d1 = poly[p1x].getLongitude() > longitude;
			boolean d2 = poly[p2x].getLongitude() > longitude;
			
			if (d1 != d2) {
				xinters = (poly[p2x].getLatitude() - poly[p1x].getLatitude()) * (longitude - poly[p1x].getLongitude()) / (poly[p2x].getLongitude() - poly[p1x].getLongitude()) + poly[p1x].getLatitude();
				if (latitude < xinters) {
					inside = !inside;
				}
			}
			p2x = p1x;
		}		
		return inside;
	}
	
	/**
	 * Returns Double.MAX_VALUE for an empty polygon; one vertex gives a zero-length edge, so the
	 * result is the distance to that vertex.
	 */
	public static double distance(GPSPoint poly[], Location location) {
		double longitude = location.getLongitude();
		double latitude = location.getLatitude();
		int n = poly.length;

		int p1x;
		int p2x;
		double x0, y0, x1, y1, x2, y2;
		
		double distance = Double.MAX_VALUE;
		
		p1x = 0;
		p2x = n - 1;
		
		for (int i = 0; i < n; i++) {
			p1x = i;
			
			x0 = latitude;
			y0 = longitude;
			x1 = poly[p1x].getLatitude();
			y1 = poly[p1x].getLongitude();
			x2 = poly[p2x].getLatitude();
			y2 = poly[p2x].getLongitude();
			
			distance = Math.min(distance, distance(x1, y1, x2, y2, x0, y0));
			
			p2x = p1x;
		}
		
		return distance;
	}
	
	// Distance from the point (x0, y0) to the segment (x1, y1)-(x2, y2)
	public static double distance(double x1, double y1, double x2, double y2, double x0, double y0) {
		double cx = x0, cy = y0;
		
		// Same longitude at both ends: the foot keeps the point's latitude and the segment's
		// longitude. Same latitude at both ends: the reverse.
		if (y1 == y2) {
			cx = x0;
			cy = y1;
		} else if (x1 == x2) {
			cx = x1;
			cy = y0;
		} else {
			
			// k1: coefficient of y = kx + m
			// k2: coefficient of y = kx + m (perpendicular through (x0, y0))
			// m1: constant of y = kx + m
			// m2: constant of y = kx + m (perpendicular through (x0, y0))
			double k1, m1;
			double k2, m2;
			
			// Example: segment (0,0)-(2,2) and point (2,0) give k1 = 1, m1 = 0, k2 = -1, m2 = 2,
			// so the lines meet at x = -(0 - 2) / (1 + 1) = 1, foot (1, 1).
			k1 = (y2 - y1) / (x2 - x1);
			m1 = y1 - k1 * x1;
			
			k2 = -1 / k1;
			m2 = y0 - k2 * x0;
			
			double parallel;
			parallel = -(m1 - m2) / (k1 - k2);
			
			cx = parallel;
			cy = k1 * parallel + m1;
		}
		
		// If the foot falls outside the segment's bounding box, the nearer endpoint is used. The
		// four-argument call here is the haversine distance, so the result is in metres.
		if (onSegment(cx, cy, x1, y1, x2, y2)) {
			return distance(x0, y0, cx, cy);
		} else {
			return Math.min(distance(x0, y0, x1, y1), distance(x0, y0, x2, y2));
		}
	}

	private static boolean onSegment(double cx, double cy, double x1, double y1, double x2, double y2) {
		double minX, maxX, minY, maxY;
		minX = Math.min(x1, x2);
		maxX = Math.max(x1, x2);
		minY = Math.min(y1, y2);
		maxY = Math.max(y1, y2);
		
		return (cx >= minX && cx <= maxX && cy >= minY && cy <= maxY);
	}

	public static double distance(double latitude1, double longitude1,
			double latitude2, double longitude2) {
		// Haversine formula; for example, a 1 degree difference in latitude gives about 111,195 m.
		double R = 6371e3; // earth radius in metres
		double dLat = Math.toRadians(latitude2 - latitude1);
		double dLng = Math.toRadians(longitude2 - longitude1);
		double a = Math.sin(dLat/2) * 
								Math.sin(dLat/2) +
										Math.cos(Math.toRadians(latitude1)) * 
										Math.cos(Math.toRadians(latitude2)) * 
										Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.asin(Math.sqrt(a));
		return R * c;
	}
}
