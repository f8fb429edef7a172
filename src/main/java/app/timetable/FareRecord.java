/*
 * Holds six text fields for a station: a name, exit and facility descriptions, and three URLs.
 * They are either all empty or parsed from one delimited line.
 */
package app.timetable;

public class FareRecord {
    public String name = "";
    public String exitText = "";
    public String facilityText = "";
    public String exitUrl = "";
    public String facilityUrl = "";
    public String floorMapUrl = "";

    public FareRecord() {
        this.name = "";
        this.exitText = "";
        this.facilityText = "";
        this.exitUrl = "";
        this.facilityUrl = "";
        this.floorMapUrl = "";
    }

    public FareRecord(String line) {
        // Fields are separated by the literal token <,>, and the -1 limit keeps trailing empty
        // fields. A line with fewer than six fields throws ArrayIndexOutOfBoundsException.
        String[] parts = line.split("<,>", -1);

        this.name = parts[0];
        this.exitText = parts[1];
        this.facilityText = parts[2];
        this.exitUrl = parts[3];
        this.facilityUrl = parts[4];
        this.floorMapUrl = parts[5];
    }
}
