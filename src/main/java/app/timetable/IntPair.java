/*
 * Mutable pair of two ints with a copy constructor that duplicates another pair's values.
 */
package app.timetable;

public class IntPair {
    public int first = -1;
    public int second = -1;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public IntPair(IntPair other) {
        this.first = other.first;
        this.second = other.second;
    }
}
