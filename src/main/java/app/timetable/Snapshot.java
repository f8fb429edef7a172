/*
 * Stores copies of a Tally and a StopList, so the captured state stays fixed while the originals
 * keep changing.
 */
package app.timetable;

public class Snapshot {
    public Tally tally;
    public StopList stopList;

    public Snapshot() {
        this.tally = null;
        this.stopList = null;
    }

    public Snapshot(Tally tally, StopList stopList) {
        // A null tally becomes a Tally with zero counters and null times, while a null stopList
        // throws NullPointerException in the StopList copy constructor.
        this.tally = new Tally(tally);
        this.stopList = new StopList(stopList);
    }
}
