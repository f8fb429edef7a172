package app.timetable;

import java.util.ArrayList;
import java.util.List;

/**
 * A route's hops as (way, station) pairs and its tally. A route that the tally cannot follow has
 * no hops.
 */
public class Journey {
    public List<Coord> legs;
    public Tally timing;

    public Journey(Journey other) {
        this.legs = new ArrayList<>(other.legs);
        this.timing = new Tally(other.timing);
    }

    /**
     * Copies both, so the caller may go on changing its list and tally.
     */
    public Journey(List<Coord> legs, Tally timing) {
        this.legs = new ArrayList<>(legs);
        this.timing = new Tally(timing);
    }

    /**
     * Follows the route in the direction of the search: with ServiceState.forwardSearch the
     * transfers come from transferfrom.csv and each hop is keyed by its from station, otherwise
     * from transferto.csv, walking back, keyed by its to station.
     */
    public Journey(StopList stopList) {
        // reverse is true for a forward search. The trip lookup and which end of each link is kept
        // both switch on it.
        boolean reverse = ServiceState.forwardSearch;
        this.legs = new ArrayList<>();
        this.timing = new Tally();
        Link link = TimetableRepository.getLink(stopList.current);
        // The first link only starts the tally. Each later trip must also fit, and the first
        // failure makes ok false for good.
        boolean ok = timing.applyStep(link.id);
        legs.add(new Coord(link.railLineId, reverse ? link.fromStop : link.toStop));
        for (Integer tripId : stopList.items) {
            TripRecord trip = reverse ? TimetableRepository.getWayFrom(tripId) : TimetableRepository.getWayTo(tripId);
            link = TimetableRepository.getLink(reverse ? trip.toLink : trip.fromLink);
            // ok short-circuits, so after a failure the tally gets no more trips. Hops are still
            // listed, then cleared below.
            ok = ok && timing.applyTrip(tripId, link.id);
            legs.add(new Coord(link.railLineId, reverse ? link.fromStop : link.toStop));
        }
        // A route the tally cannot follow keeps its tally but has no hops.
        if (!ok) {
            legs.clear();
        }
    }
}
