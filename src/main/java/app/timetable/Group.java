package app.timetable;

import java.util.List;

/**
 * A traced route: its assignment and its (trip, link) pairs in route order.
 */
public class Group {
    public Assignment assignment;
    public List<IntPair> pairs;

    /**
     * Keeps the given assignment and list themselves, not copies.
     */
    public Group(Assignment assignment, List<IntPair> pairs) {
        this.assignment = assignment;
        this.pairs = pairs;
    }
}
