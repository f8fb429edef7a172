package app.timetable;

public class Link {
    public int id = 0;
    public int railLineId = 0;
    public int fromStop = 0;
    public int toStop = 0;
    public int duration = 0;
    public int distance = 0;
    /**
     * The -1 defaults mean no rows, the same value the file uses for none.
     */
    public int transferFromStart = -1;
    public int transferFromEnd = -1;
    public int transferToStart = -1;
    public int transferToEnd = -1;
    public int weekdayFirst = -1;
    public int weekdayLast = -1;
    public int weekendFirst = -1;
    public int weekendLast = -1;

    /**
     * One hop of a way (link.csv): way index, from station, to station, running minutes, metres,
     * first and last transferfrom.csv row, first and last transferto.csv row, first and last
     * weekday.csv row, first and last weekend.csv row; -1 means none. The metres are what the
     * tallies add up as distance, like the transfer rows' fourth field.
     */
    public Link(int id, String line) {
        // Needs at least 13 fields. Fewer throws ArrayIndexOutOfBoundsException, and an empty
        // field throws NumberFormatException.
        String[] parts = line.split(",", -1);

        // id is the caller's index, not a column of the line.
        this.id = id;
        this.railLineId = Integer.parseInt(parts[0]);
        this.fromStop = Integer.parseInt(parts[1]);
        this.toStop = Integer.parseInt(parts[2]);
        this.duration = Integer.parseInt(parts[3]);
        this.distance = Integer.parseInt(parts[4]);
        this.transferFromStart = Integer.parseInt(parts[5]);
        this.transferFromEnd = Integer.parseInt(parts[6]);
        this.transferToStart = Integer.parseInt(parts[7]);
        this.transferToEnd = Integer.parseInt(parts[8]);
        this.weekdayFirst = Integer.parseInt(parts[9]);
        this.weekdayLast = Integer.parseInt(parts[10]);
        this.weekendFirst = Integer.parseInt(parts[11]);
        this.weekendLast = Integer.parseInt(parts[12]);
    }
}
