/*
 * Holds a start and an end value; Tally subtracts start from end to get a run time in minutes.
 */
package app.timetable;

public class Interval {
    public int start = 0;
    public int end = 0;

    public Interval(int x, int y, int start, int end) {
        this.start = start;
        this.end = end;
    }

    public Interval(int center, int[] bounds) {
        // bounds needs at least two elements: index 0 becomes start and index 1 becomes end.
        this.start = bounds[0];
        this.end = bounds[1];
    }
}
