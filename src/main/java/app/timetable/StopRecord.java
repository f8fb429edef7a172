package app.timetable;

public class StopRecord {
    public int code = 0;
    public String label = "";
    public int interchange = 0;
    public int terminal = 0;

    public StopRecord(int code, String line) {
        // The -1 limit keeps trailing empty fields, so a line needs at least three comma-separated
        // fields or indexing throws.
        String[] parts = line.split(",", -1);

        this.code = code;
        this.label = parts[0];
        // Both flags must be plain integers; anything else throws NumberFormatException.
        this.interchange = Integer.parseInt(parts[1]);
        this.terminal = Integer.parseInt(parts[2]);
    }
}
