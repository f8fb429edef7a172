package app.timetable;

import java.util.List;

/**
 * One part of a chosen connection split at a station: trips fromLeg to toLeg of the connection
 * at connectionIndex, with the part's hops and tally.
 */
public class ConnectionPart {
    public int connectionIndex;
    public int fromLeg;
    public int toLeg;
    public Journey path;

    /**
     * stop is not stored. Journey copies legs and timing, so the caller may go on reusing them.
     */
    public ConnectionPart(int connectionIndex, int fromLeg, int toLeg, int stop, List<Coord> legs, Tally timing) {
        this.connectionIndex = connectionIndex;
        this.fromLeg = fromLeg;
        this.toLeg = toLeg;
        this.path = new Journey(legs, timing);
    }
}
