/*
 * Latitude and longitude pair, built from two doubles or from a comma-separated line with latitude
 * first.
 */
package app.timetable;

public class GeoPoint {
    public double latitude = 0.0;
    public double longitude = 0.0;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(String line) {
        String[] parts = line.split(",", -1);

        // Non-numeric text throws NumberFormatException; fields after the second are ignored.
        this.latitude = Double.parseDouble(parts[0]);
        this.longitude = Double.parseDouble(parts[1]);
    }
}
