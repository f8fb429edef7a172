package app.timetable;

/**
 * A partial route's tally and the last (trip, link) pair added to it.
 */
public class Assignment {
    public Tally tally;
    public IntPair lastPair;

    public Assignment() {
        this.tally = new Tally();
        this.lastPair = null;
    }

    /**
     * A separate tally built from other's, so later steps on this copy do not reach other's tally
     * field. lastPair is the same IntPair object.
     */
    public Assignment(Assignment other) {
        this.tally = new Tally(other.tally);
        this.lastPair = other.lastPair;
    }

    /**
     * A pair without a trip (first == -1) starts the route on its link, any other pair adds its
     * trip and link. False when the tally finds no train.
     */
    public boolean tryAssign(IntPair pair) {
        // lastPair is set even when the step fails, so a failed assignment still records the pair
        // it tried.
        this.lastPair = pair;
        return pair.first == -1 ? tally.applyStep(pair.second) : tally.applyTrip(pair.first, pair.second);
    }
}
