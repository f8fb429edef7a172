/*
 * Growable list of stop ids with a current index that starts at -1; the copy constructor gives the
 * new list its own ArrayList.
 */
package app.timetable;

import java.util.ArrayList;
import java.util.List;

public class StopList {
    public List<Integer> items;
    public int current;

    public StopList() {
        this.current = -1;
        this.items = new ArrayList<>();
    }

    public StopList(StopList other) {
        this.current = other.current;
        this.items = new ArrayList<>();
        this.items.addAll(other.items);
    }

    public void add(int stop) {
        this.items.add(stop);
    }

    /**
     * Throws IndexOutOfBoundsException when the index is outside 0 to size minus 1.
     */
    public int get(int insertedTo) {
        return this.items.get(insertedTo);
    }
}
