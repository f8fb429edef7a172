/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees, using the haversine formula on a sphere with the equatorial radius.
 */
package app.util;

public class GeoUtils {
    private static double EARTH_RADIUS = 6378137.0;

    public static double toRadians(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Rounds the haversine result to centimetres through MathUtils.roundTo.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        // return distance in meters
        double s = haversineDistance(lat1, lng1, lat2, lng2);
        s = MathUtils.roundTo(s, 2);
        return s;
    }

    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        // return distance in meters
        double radLat1 = toRadians(lat1);
        double radLng1 = toRadians(lng1);
        double radLat2 = toRadians(lat2);
        double radLng2 = toRadians(lng2);
        double a = Math.sin((radLat1 - radLat2) / 2);
        double b = Math.sin((radLng1 - radLng2) / 2);

        // Example: points one degree of latitude apart on the same meridian give one degree in
        // radians times the radius, about 111319.49 m.
        double c = 2 * Math
                .asin(Math.sqrt(a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b));
        c = c * EARTH_RADIUS;

        return c;
    }
}
