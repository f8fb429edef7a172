/*
 * Pairs a StopList with a Journey. Both constructors copy the stop list into a new ArrayList, so
 * later changes to the source list do not reach this itinerary.
 */
package app.timetable;

public class Itinerary {
    public StopList stops;
    public Journey journey;

    public Itinerary(Itinerary other) {
        this.stops = new StopList(other.stops);
        this.journey = new Journey(other.journey);
    }

    public Itinerary(StopList stopList) {
        this.stops = new StopList(stopList);
        this.journey = new Journey(stopList);
    }

}
