package app.timetable;

public class StationRecord {
    public String name = "";
    public String fromStation = "";
    public String toStation = "";
    public int firstPoint = 0;
    public int lastPoint = 0;

    public StationRecord(String line) {
        // Five fields: three strings, then the first and last point as integers. Commas inside a
        // field are not supported.
        String[] parts = line.split(",", -1);

        this.name = parts[0];
        this.fromStation = parts[1];
        this.toStation = parts[2];
        this.firstPoint = Integer.parseInt(parts[3]);
        this.lastPoint = Integer.parseInt(parts[4]);
    }
}
