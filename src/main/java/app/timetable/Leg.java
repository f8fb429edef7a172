package app.timetable;

/**
 * An assignment and an index: in a StopSlot the index of the entry it came from in the previous
 * link's slot, elsewhere its own index in its link's slot.
 */
public class Leg {
    public Assignment assignment;
    public int index;

    /**
     * Holds the assignment itself, so changing it also changes the entry it came from.
     */
    public Leg(Assignment assignment, int index) {
        this.assignment = assignment;
        this.index = index;
    }
}
