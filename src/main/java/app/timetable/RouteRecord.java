package app.timetable;

import java.util.ArrayList;
import java.util.List;

public class RouteRecord {
    public int id = 0;
    public String name = "";
    public int lineId = 0;
    public int duration = 0;
    public List<Integer> stops;

    public RouteRecord(int id, String line) {
        // Layout is name,lineId,duration, then zero or more stop ids. Each field after the name
        // must be an integer.
        String[] parts = line.split(",", -1);

        this.id = id;
        this.name = parts[0];
        this.lineId = Integer.parseInt(parts[1]);
        this.duration = Integer.parseInt(parts[2]);
        // Capacity equals the number of stop fields, for example 2 for "A,5,30,7,9".
        this.stops = new ArrayList<>(parts.length - 3);

        for (int i = 3; i < parts.length; i++) {
            this.stops.add(Integer.parseInt(parts[i]));
        }
    }
}
