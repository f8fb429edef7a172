/*
 * Parses one comma-separated line into a named line with the given id and its ordered station ids.
 */
package app.timetable;

import java.util.ArrayList;
import java.util.List;

public class LineRecord {
    public int id = 0;
    public String name = "";
    public List<Integer> stationIds;

    public LineRecord(int id, String line) {
        String[] parts = line.split(",", -1);

        this.id = id;
        this.name = parts[0];
        // A line holding only a name yields an empty list. An empty field, as in "A,1,", throws
        // NumberFormatException because the -1 limit keeps it.
        this.stationIds = new ArrayList<>(parts.length - 1);

        for (int i = 1; i < parts.length; i++) {
            this.stationIds.add(Integer.parseInt(parts[i]));
        }
    }
}
