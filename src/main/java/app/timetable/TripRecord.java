package app.timetable;

public class TripRecord {
    public int id = 0;
    public int fromLink = 0;
    public int toLink = 0;
    public int delay = 0;
    public int distance = 0;
    public int flag = 0;

    public TripRecord(int id, String line) {
        // Expects five integer fields in order: fromLink, toLink, delay, distance, flag. A missing
        // field or non-number throws.
        String[] parts = line.split(",", -1);

        this.id = id;
        this.fromLink = Integer.parseInt(parts[0]);
        this.toLink = Integer.parseInt(parts[1]);
        this.delay = Integer.parseInt(parts[2]);
        this.distance = Integer.parseInt(parts[3]);
        this.flag = Integer.parseInt(parts[4]);
    }
}
