package app.timetable;

public class StationRecord {
    public String name = "";
    public String address = "";
    public String type = "";
    public int zone = 0;
    public int rank = 0;

    public StationRecord(String line) {
        // Five fields: three strings, then zone and rank as integers. Commas inside a field are
        // not supported.
        String[] parts = line.split(",", -1);

        this.name = parts[0];
        this.address = parts[1];
        this.type = parts[2];
        this.zone = Integer.parseInt(parts[3]);
        this.rank = Integer.parseInt(parts[4]);
    }
}
