/*
 * Finds journeys from ServiceState's origin to its destination and turns them into numbered Item
 * results. planJourneys runs fixed stages over shared fields. A backward search from the
 * destination fills one StopSlot per link with chained legs and collects the legs that leave from
 * the origin in goalStates. buildRoutes walks each goal to the destination and, by switching legs
 * off and retrying, gathers alternative routes; buildConnections splices pooled itineraries at
 * interchange or terminal stops. selectDepartures then times the surviving routes, and
 * finalizeJourneys formats them with legs and fares, each stage reading what the one before it
 * left.
 */
package app.timetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Plans journeys between the origin and destination held in ServiceState.
 * The search starts at the destination and walks back towards the origin.
 */
public class JourneyPlanner {
    public List<Itinerary> chosenConnections;

    /**
     * One slot per link, created by initStops and indexed by link id; a leg's index points at a
     * leg in the slot of the link that prevLinkOf returns for that leg's pair.
     */
    public List<StopSlot> stops;
    /**
     * Legs whose link leaves from the origin; searchPaths fills it and buildRoutes empties it,
     * always taking from the last end.
     */
    public RedBlackTree goalStates;
    /**
     * Created in initPools and used only by addConnection, whose put result decides whether a new
     * itinerary enters connectionPool or displaces one already there.
     */
    public RedBlackTree bestByStops;

    /**
     * Spliced itineraries; when it holds 10, its first element is the bar that evaluatePair and
     * isPastLimit test new spans against.
     */
    public BoundedSortedSet connectionPool;
    /**
     * Filled twice: buildRoutes writes the candidate routes, then collectRoutes clears it and
     * refills it from connectionPool with routes that pass no stop twice.
     */
    public List<StopList> routes;
    /**
     * Groups of a path's tally and link pairs collected by buildRoutes; each group later becomes
     * one route.
     */
    public BoundedSortedSet candidatePool;
    /**
     * Timed trips, each paired with its route, built by selectDepartures and cut to
     * ServiceState.journeyLimit when more were found.
     */
    public List<Snapshot> departures;
    public List<Item> journeys;

    /**
     * Must run before searchPaths: it sizes stops to the repository's link count so any link id
     * can index a slot, and it creates goalStates, which searchPaths fills.
     */
    private void initStops() {
        int i;
        goalStates = new RedBlackTree(6);
        int size = TimetableRepository.links.size();
        stops = new ArrayList<>(size);
        for (i=0; i<size; i++)
            stops.add(new StopSlot());
    }

    private StopSlot stopAt(int id) {
        return stops.get(id);
    }

    /**
     * Returns the toLink of the way reached by the pair's first id, the link the chain came from;
     * a null pair or a first id of -1 gives -1.
     */
    private int prevLinkOf(IntPair ids) {
        if(ids==null  || ids.first==-1)
            return -1;
        return TimetableRepository.getWayTo(ids.first).toLink;
    }

    /**
     * Same null and -1 rule as prevLinkOf, but returns the way record itself; transferIndices uses
     * a null result to skip pairs without a trip.
     */
    private TripRecord tripOf(IntPair ids) {
        if(ids==null || ids.first==-1 )
            return null;
        return TimetableRepository.getWayTo(ids.first);
    }

    /**
     * Moves a leg one step along its chain by reading the leg's index in the slot of its previous
     * link; callers check for index -1 before calling.
     */
    private Leg stepBack(Leg leg) {
        int prevLink = prevLinkOf(leg.assignment.lastPair),
                idx = leg.index;
        return stopAt(prevLink).legAt(idx);
    }

    /**
     * Best-first expansion backwards from the destination. Each round extends the last popped
     * assignment over every link in links and stores each accepted result as a leg in the slot of
     * its link. keepSet holds the legs still to expand: a slot's first leg, or a leg that beat the
     * slot's best and replaced it there. The loop pops from keepSet, records legs that reach the
     * origin as goals and fetches the transfers into the popped link as the next links; it ends
     * once keepSet is empty.
     */
    private void searchPaths() {
        RedBlackTree keepSet = new RedBlackTree(6);
        List<IntPair> links = TimetableRepository.getLinksTo(ServiceState.destination);
        if (links.size() == 0)
            return;
        // A null lastAssignment and prevLegIdx -1 mark the first round, so its legs carry index -1
        // and start chains at the destination.
        int prevLegIdx = -1;
        Assignment lastAssignment = null;
        boolean stop = false;
        while (true) {
            for (IntPair ids : links) {
                // A new Assignment is built for each link, from the popped one when there is one;
                // links that tryAssign refuses are skipped.
                Assignment newAssignment = (lastAssignment == null) ? new Assignment() : new Assignment(lastAssignment);
                if (!newAssignment.tryAssign(ids))
                    continue;
                StopSlot slot = stopAt(ids.second);
                // An empty slot takes the leg without comparison and queues it for expansion; if
                // the link leaves from the origin, the same leg is also a goal.
                if (slot.bestIndex == -1) {
                    int newLegIdx = slot.offer(newAssignment, prevLegIdx);
                    keepSet.add(new Leg(newAssignment, newLegIdx));
                    if (ServiceState.origin == TimetableRepository.getLinkOf(ids).fromStop)
                        goalStates.add(new Leg(newAssignment, newLegIdx));
                    continue;
                }
                // a better assignment replaces the slot's best leg in the working set
                if (Comparators.compareAssignments(newAssignment, slot.bestLeg().assignment) == -1) {
                    // Removal comes before offer, so it targets the best leg as it stood before
                    // the new assignment was offered.
                    keepSet.remove(slot.bestLeg());
                    int newLegIdx = slot.offer(newAssignment, prevLegIdx);
                    keepSet.add(new Leg(newAssignment, newLegIdx));
                    continue;
                }
                // otherwise keep the leg only if its path does not come back to a stop
                List<Integer> passZones = new ArrayList<>();
                int endZone = TimetableRepository.getLinkOf(ids).fromStop;
                // The walk starts from a leg holding the new assignment but the popped leg's
                // index, so its first step back reads index prevLegIdx in the slot of the link
                // that ids.first leads to.
                Leg lastLeg = new Leg(newAssignment, prevLegIdx);
                boolean revisits;
                // Collects each link's toStop along the chain; the path revisits when a toStop
                // repeats or equals endZone, and is clear once a leg with index -1 is reached.
                // Example: for a new link 4 to 7, zone 7 passes, and if the previous leg's toStop
                // is 4 it equals endZone, so revisits is true.
                while (true) {
                    int zone = TimetableRepository.getLinkOf(lastLeg.assignment.lastPair).toStop;
                    if (!passZones.contains(zone)) {
                        passZones.add(Integer.valueOf(zone));
                        if (endZone != TimetableRepository.getLinkOf(lastLeg.assignment.lastPair).toStop) {
                            if (lastLeg.index == -1) {
                                revisits = false;
                                break;
                            }
                            lastLeg = stepBack(lastLeg);
                            continue;
                        }
                    }
                    revisits = true;
                    break;
                }
                // A leg that neither beat the slot's best nor loops is stored as an alternative
                // but never queued in keepSet, so it is not expanded further; it can still become
                // a goal.
                if (!revisits) {
                    int newLegIdx = slot.offer(newAssignment, prevLegIdx);
                    if (ServiceState.origin == TimetableRepository.getLinkOf(ids).fromStop)
                        goalStates.add(new Leg(newAssignment, newLegIdx));
                }
            }
            // Picks the next leg to expand; pollLast takes the leg the tree orders last, and an
            // empty keepSet ends the search.
            while (true) {
                if (keepSet.size != 0) {
                    Leg newLeg = (Leg) keepSet.pollLast();
                    lastAssignment = newLeg.assignment;
                    prevLegIdx = newLeg.index;
                    // legs that already reach the origin become goals
                    while (ServiceState.origin == TimetableRepository.getLinkOf(lastAssignment.lastPair).fromStop) {
                        goalStates.add(new Leg(lastAssignment, prevLegIdx));
                        if (keepSet.size == 0) {
                            // keepSet ran out while recording goals, so nothing is left to expand.
                            stop = true;
                            break;
                        }
                        Leg nextLeg = (Leg) keepSet.pollLast();
                        lastAssignment = nextLeg.assignment;
                        prevLegIdx = nextLeg.index;
                    }
                    if (!stop) {
                        // The next round extends the popped assignment over the transfers arriving
                        // at its link; a link with none is skipped by popping again.
                        links = TimetableRepository.getIncomingTransfers(lastAssignment.lastPair.second);
                        if (links.size() == 0)
                            continue;
                    }
                } else {
                    stop = true;
                }
                if (stop)
                    return;
                break;
            }
        }
    }

    /**
     * Builds a StopList whose current link is the first pair's link and whose items are the pairs'
     * trip ids in list order, skipping pairs with first -1. buildRoutes passes pairs from the
     * destination end back, so current is the link into the destination.
     */
    private StopList routeFromLinks(final List<IntPair> links) {
        StopList item = new StopList();
        item.current = links.get(0).second;
        for( IntPair l : links ) {
            if (l.first != -1)
                item.add(l.first);
        }
        return item;
    }

    /**
     * Turns each goal into one or more candidate routes. For a goal, the chain of legs is walked
     * from the origin end to the destination, swapping in a slot's best leg where the chained one
     * is switched off and cutting out loops, and the resulting pairs form a Group.
     * applyAlternatives then switches off legs of that path, so the next pass of the do loop
     * follows a different chain. The legs switched off for a goal are reactivated before the next
     * goal.
     */
    private void buildRoutes() {
        if(goalStates.size == 0)
            return;
        while(goalStates.size > 0) {
            Leg goal = (Leg)(goalStates.pollLast());
            RedBlackTree removedLegs = new RedBlackTree(2);
            boolean more = true;
            do {
                Assignment assignment = goal.assignment;
                // full starts as a copy of the goal's assignment; its tally is corrected whenever
                // a switched-off leg is swapped for the slot's best, so the Group's tally matches
                // the path actually taken.
                Assignment full = new Assignment(assignment);
                // Stops seen on the path, seeded with both ends of the goal link; a failed add
                // means the path has come back to a stop.
                RedBlackTree visited = new RedBlackTree(1);
                List<Coord> legKeys = new ArrayList<>();
                int legIdx = goal.index;
                int stop = assignment.lastPair.second;
                legKeys.add(new Coord(stop, legIdx));
                visited.add(Integer.valueOf(TimetableRepository.getLinkOf(assignment.lastPair).fromStop));
                visited.add(Integer.valueOf(TimetableRepository.getLinkOf(assignment.lastPair).toStop));

                while (TimetableRepository.getLinkOf(assignment.lastPair).toStop != ServiceState.destination) {
                    // legIdx is read from the current slot before stop moves on, because the index
                    // belongs to the leg being left and points into the next slot toward the
                    // destination.
                    legIdx = stopAt(stop).legAt(legIdx).index;
                    stop = prevLinkOf(assignment.lastPair);
                    if (!stopAt(stop).isActive(legIdx)) {
                        // an inactive leg is replaced by the slot's best leg
                        int bestIdx = stopAt(stop).bestIndex;
                        // With no best leg in the slot, the switched-off leg is kept and the tally
                        // stays unchanged.
                        if (bestIdx != -1) {
                            full.tally.subtract(stopAt(stop).legAt(legIdx).assignment.tally);
                            full.tally.accumulate(stopAt(stop).legAt(bestIdx).assignment.tally);
                            legIdx = bestIdx;
                        }
                    }
                    legKeys.add(new Coord(stop, legIdx));
                    assignment = stopAt(stop).legAt(legIdx).assignment;
                    if (!visited.add(Integer.valueOf(TimetableRepository.getLinkOf(assignment.lastPair).toStop))) {
                        // the path comes back to a stop: deactivate legs back to where the loop starts
                        int loopStop = TimetableRepository.getLinkOf(assignment.lastPair).toStop;
                        // Switches off legs from the newest back to the one leaving from the
                        // repeated stop, recording each in removedLegs for restoring after this
                        // goal; the walk then carries on from the current leg.
                        for (int i = legKeys.size() - 1; i >= 0; i--) {
                            Coord key = legKeys.get(i);
                            removedLegs.add(key);
                            stopAt(key.x).deactivate(key.y);
                            if (loopStop == TimetableRepository.getLinkOf(stopAt(key.x).legAt(key.y).assignment.lastPair).fromStop)
                                break;
                        }
                    }
                }
                // legKeys runs from the origin end to the destination; reversing puts the
                // destination end first, the order routeFromLinks and buildJourney expect.
                Collections.reverse(legKeys);
                List<IntPair> pairs = new ArrayList<>(legKeys.size());
                for (int i = 0; i < legKeys.size(); i++) {
                    Coord key = legKeys.get(i);
                    pairs.add(stopAt(key.x).legAt(key.y).assignment.lastPair);
                }
                // && short-circuits, so the Group is added only when applyAlternatives switched
                // off at least one new leg, and the do loop ends as soon as either call returns
                // false.
                more = more && applyAlternatives(legKeys, pairs, removedLegs)
                        && candidatePool.add(new Group(full, pairs));
            } while (more);
            // restore the legs switched off for this goal
            while (removedLegs.size > 0) {
                Coord key = (Coord) removedLegs.pollLast();
                stopAt(key.x).reactivate(key.y);
            }
        }
        // Each pooled group becomes one route, in the pool's order.
        for (Group group : (List<Group>) (candidatePool.toList()))
            routes.add(routeFromLinks(group.pairs));
    }

    /**
     * Runs after buildRoutes and before buildConnections, which fills both structures created
     * here.
     */
    private void initPools() {
        connectionPool = new BoundedSortedSet(9, 10);
        bestByStops = new RedBlackTree(16);
    }

    /**
     * Must run before buildRoutes, which fills candidatePool and appends to routes.
     */
    private void initCandidates() {
        candidatePool = new BoundedSortedSet(7, 10);
        routes = new ArrayList<>(10);
    }

    /**
     * Seeds connectionPool with every route that yields an itinerary, then splices pool
     * itineraries at shared interchange or terminal stops. buildPairMap cuts each itinerary at
     * those stops into a part covering the items before the stop and a part covering the items
     * after it, in the route's stored order. Every incoming part at a stop is tried against every
     * outgoing part there, and new connections go through up to three expandConnections rounds,
     * each pairing the previous round's additions with the map.
     */
    private void buildConnections() {
        for (StopList route : routes) {
            Itinerary connection = toConnection(route);
            if (connection != null)
                addConnection(connection);
        }

        // This list grows later through expandConnections, and ConnectionPart indices refer to
        // positions in it.
        chosenConnections = (List) connectionPool.toList();
        if (connectionPool.size() <= 0)
            return;
        int depth = 0, cap =3;
        ConnectionMap allPairs = buildPairMap(0, chosenConnections);
        List<Itinerary> plugins = new ArrayList<>();

        for (int i = 0; i < allPairs.keys.size(); i++) {
            RedBlackTree inList = allPairs.incomingAt(i);
            RedBlackTree outList = allPairs.outgoingAt(i);
            if (inList.size <= 1 || outList.size <= 1)
                continue;
            List ins = (List) inList.values();
            List outs = (List) outList.values();
            ConnectionPart in, out;
            for (Object item : ins) {
                in = (ConnectionPart) item;
                // break leaves the whole ins loop, so parts listed after a past-limit part are not
                // tried either; the same holds for outs below.
                if (isPastLimit(in)) {
                    break;
                }
                for (Object selfNode : outs) {
                    out = (ConnectionPart) selfNode;
                    if (isPastLimit(out)) {
                        break;
                    }
                    Itinerary pairs[] = new Itinerary[1];
                    int result = evaluatePair(in, out, pairs);
                    // -1 means the pool is full and this combined span cannot beat the pool's
                    // first entry, so the remaining outgoing parts for this incoming part are
                    // skipped.
                    if (result == -1)
                        break;
                    else if (result == 1)
                        plugins.add(pairs[0]);
                }
            }
        }
        if (plugins.size() > 0)     // at most three rounds of combining the new connections
        {
            while (depth < cap) {
                depth++;
                plugins = expandConnections(allPairs, plugins);
                if (plugins.size() == 0)
                    break;
            }
        }
    }

    /**
     * Replaces routes with the stop lists of pooled itineraries, dropping any that pass a stop
     * twice, and resets departures for selectDepartures.
     */
    private void collectRoutes() {
        departures = new ArrayList<>();
        List<Itinerary> items = ( List<Itinerary> ) (connectionPool.toList());
        routes.clear();
        for (Itinerary itn : items) {
            if (!revisitsStop(itn.stops))
                routes.add(itn.stops);
        }
    }

    /**
     * Chooses timed trips for the routes, bounded by ServiceState.journeyLimit. One route gets up
     * to the limit in trips; with fewer routes than the limit, each route gets up to limit minus
     * routes plus one trips, keeps its first, and the rest fill the remaining places in span
     * order; at or above the limit, each route gets one trip. Example: limit 5 and 3 routes give
     * up to 3 trips per route, the 3 first trips, then the 2 earliest-ranked of the rest.
     */
    private void selectDepartures() {
        if(routes.size() <= 0)
            return;
        int i;
        Snapshot departure;
        int journeyLimit = ServiceState.journeyLimit;
        Tally departTally;

        if (routes.size() == 1) {
            for (Tally itin : findTrips(routes.get(0), journeyLimit)){
                departure = new Snapshot(itin,  routes.get(0));
                departures.add(departure);
            }
        } else if (1 < routes.size() && routes.size() < journeyLimit) {
            List<Snapshot> results = new ArrayList<>(); // hold the rest
            for (StopList route : routes) {
                List<Tally>  itins = findTrips(route, (journeyLimit - routes.size() + 1));
                for (i = 0; i < itins.size(); i++) {
                    departure = new Snapshot(itins.get(i),route);
                    if (i == 0) {
                        departures.add(departure);
                    } else
                        results.add(departure);
                }
            }
            sortDepartures(results);
            // fill up to the journey limit from the remaining trips
            while (departures.size() < journeyLimit && results.size() > 0) {
                departures.add(results.get(0));
                results.remove(0);
            }
        } else if (routes.size() >= journeyLimit) {
            for (StopList route : routes) {
                List<Tally>  items = findTrips(route, 1);
                if (items.size() > 0) {
                    departure = new Snapshot(items.get(0),route);
                    departures.add(departure);
                }
            }
        }
        this.sortDepartures(departures);

        // prefer departures that are not equivalent to an already picked one
        if (departures.size() > journeyLimit) {
            Snapshot current;
            List<Snapshot> pick = new ArrayList<>(), other = new ArrayList<>();
            // In sorted order, a departure goes to pick while pick is below the limit and no
            // picked one matches it under sameDeparture; all others go to other, so equivalent
            // departures only fill places the distinct ones leave free.
            for (Object journeyObj : departures) {
                current = (Snapshot) journeyObj;
                if (pick.size() < journeyLimit) {
                    boolean covered = false;
                    for (Snapshot selfD : pick) {
                        if (sameDeparture(selfD, current)) {
                            covered = true;
                            break;
                        }
                    }

                    if (!covered) {
                        pick.add(current);
                        continue;
                    }
                }
                other.add(current);
            }

            departures.clear();
            departures.addAll(pick);
            departures.addAll(other);
            while (departures.size() > journeyLimit)
                departures.remove( departures.size() - 1);

            // Sorted again because pick and other were joined out of span order.
            sortDepartures(departures);
        }
        for (Object obj : departures) {
            departTally = ((Snapshot) obj).tally;
            if(departTally != null ) {
                // The cast applies to the millisecond difference, and the integer division then
                // turns it into whole minutes. Ride minutes are subtracted from that. For example,
                // a 30-minute gap with a 20-minute ride leaves delay = 10. This overwrites
                // the timing object held by the snapshot, so buildJourney later sees the new
                // value.
                departTally.delay = (int) (ServiceState.serviceDate.getTime() -
                        ((Snapshot) obj).tally.startTime.getTime()) / (1000 * 60) - ((Snapshot) obj).tally.duration;

            }
        }
    }

    /**
     * Builds one Item per departure in span order, reorders them with sortJourneys for regions HK
     * and TB, and numbers routeNo from 1 in the final order.
     */
    private void finalizeJourneys() {
        if (departures.size() == 0)
            return;

        Snapshot candidate;
        int count;

        sortDepartures(departures);

        for (Object obj : departures) {
            candidate = ((Snapshot) obj);
            journeys.add(buildJourney(candidate.stopList, candidate.tally));
        }

        if (ServiceState.region.equals("HK") || ServiceState.region.equals("TB")) {
            sortJourneys();
        }
        for (count = 0; count < journeys.size(); count++)
            journeys.get(count).routeNo = String.format("%d", count + 1);
    }

    private void sortJourneys() {
        int count = 0, a;

        // Mode 1 orders by compareItems and mode 2 by compareItemsAlt. Any other mode keeps
        // the departure order.
        if (ServiceState.sourceMode == 1) {
            Item i1, i2;
            // Same exchange scheme as sortDepartures: the item at count swaps with any later item
            // it compares above, and i1 follows the new occupant.
            while (count < journeys.size()) {
                i1 = journeys.get(count);
                a = count + 1;
                for (; a < journeys.size(); a++) {
                    i2 = journeys.get(a);
                    if (Comparators.compareItems(i1, i2) == 1) {
                        journeys.set(count, i2);
                        journeys.set(a, i1);
                        i1 = i2;
                    }

                }
                count++;
            }
        } else if (ServiceState.sourceMode == 2) {
            // Same scheme with compareItemsAlt, with i2 holding the item at count.
            Item i2, i1;
            while (count < journeys.size()) {
                i2 = journeys.get(count);
                a = count + 1;
                while (a < journeys.size()) {
                    i1 = journeys.get(a);
                    if (Comparators.compareItemsAlt(i2, i1) == 1) {
                        journeys.set(count, i1);
                        journeys.set(a, i2);
                        i2 = i1;
                    }
                    a++;
                }
                count++;
            }

        }
    }

    /**
     * Runs the three-phase pipeline: paths, routes, suggestions.
     */
    public List<Item> planJourneys() {
        // Each init creates the fields that the following stage fills, so a stage cannot move
        // ahead of its init.
        initStops();
        searchPaths();

        initCandidates();
        buildRoutes();

        initPools();
        buildConnections();
        collectRoutes();
        selectDepartures();
        initJourneys();
        finalizeJourneys();

        return journeys;
    }

    private void initJourneys() {
        journeys = new ArrayList<>(ServiceState.journeyLimit);
    }

    /** Fare of a route between two stops, 0 when no fare table covers the route. */
    private float fareFor(String route, String fromStop, String toStop) {
        float fare = 0.0F;
        // Every table listing the route is applied in turn, so the last matching table sets the
        // fare. A table with a label charges that label whatever the stops; otherwise the fare is
        // read from its matrix at both stops' positions in flagList.
        for (RouteTable table : TimetableRepository.fares) {
            if (table.codeList.contains(route)) {
                fare = DateUtils.isEmpty(table.label).booleanValue()
                        ? table.getValue(table.flagList.indexOf(fromStop), table.flagList.indexOf(toStop))
                        : Float.parseFloat(table.label);
            }
        }
        return fare;
    }

    /**
     * Formats one timed route as an Item with legs. The route is walked from its current link,
     * into the destination, back along its trip ids while walker replays the timing. A trip with
     * flag 0 stays on the same leg as an intermediate stop; any other flag closes the current leg
     * and opens one ending at the trip's link. Legs are collected destination first and reversed
     * at the end.
     */
    private Item buildJourney(StopList route, Tally timing) {
        Item journey = new Item();
        journey.departureTime = DateUtils.formatDateTime(timing.startTime);
        journey.arrivalTime = DateUtils.formatDateTime(timing.endTime);
        // A first value only; fillTotals overwrites totalMinutes from the start and end times.
        journey.totalMinutes = String.format("%d", Integer.valueOf(timing.duration + timing.delay));
        journey.rideMinutes = String.format("%d", Integer.valueOf(timing.duration));
        String.format("%d", Integer.valueOf(timing.delay));
        journey.transferCount = String.format("%d", Integer.valueOf(timing.transfers));
        journey.fare = "";
        journey.distance = String.format("%d", Integer.valueOf(timing.distance));
        // The shared time is set to the arrival and the mode to 1 while the route is walked,
        // and both are reset before returning.
        ServiceState.setServiceDate(timing.endTime);
        ServiceState.setMode(1);
        Tally walker = new Tally();
        walker.applyStep(route.current);
        Link link = TimetableRepository.getLink(route.current);
        RouteRecord line = TimetableRepository.getRailLine(link.railLineId);
        LineRecord operator = TimetableRepository.getLine(line.lineId);
        JourneyLeg leg = new JourneyLeg();
        // The leg being built ends at the destination; its departure is set only when a boundary
        // trip or the end of the route closes it.
        leg.arrivalCode = TimetableRepository.getStation(ServiceState.destination).label;
        leg.arrivalTime = journey.arrivalTime;
        int length = link.distance;
        int stopCount = 1;
        int n = 0;
        // link, line and operator always describe the link just walked to, so a closing leg takes
        // its line and operator from the link it departs from.
        while (n < route.items.size()) {
            TripRecord trip = TimetableRepository.getWayTo(route.get(n));
            Link nextLink = TimetableRepository.getLink(trip.fromLink);
            RouteRecord nextLine = TimetableRepository.getRailLine(nextLink.railLineId);
            LineRecord nextOperator = TimetableRepository.getLine(nextLine.lineId);
            if (trip.flag == 0) {
                // same vehicle: the stop becomes an intermediate stop of the leg
                stopCount++;
                length += nextLink.distance;
                leg.intermediateCodes.add(TimetableRepository.getStation(link.fromStop).label);
                leg.stopTimes.add(DateUtils.formatDateTime(walker.startTime));
                walker.applyTrip(trip.id, nextLink.id);
            } else {
                leg.departureCode = TimetableRepository.getStation(link.fromStop).label;
                leg.departureTime = DateUtils.formatDateTime(walker.startTime);
                leg.stopCount = String.format("%d", Integer.valueOf(stopCount));
                leg.lineCode = operator.name;
                leg.directionCode = line.name;
                leg.fare = "";
                String.format("%d", Integer.valueOf(trip.flag));
                leg.distance = String.format("%d", Integer.valueOf(length));
                journey.legs.add(leg);
                // The new leg arrives at walker.startTime after the trip plus the minutes the trip
                // added to walker.duration; example: duration 40 before and 55 after sets the
                // arrival 15 minutes past that start.
                int before = walker.duration;
                walker.applyTrip(trip.id, nextLink.id);
                int after = walker.duration;
                // Counters restart for the new leg: length at the new link's distance and
                // stopCount at 1.
                length = nextLink.distance;
                leg = new JourneyLeg();
                leg.arrivalCode = TimetableRepository.getStation(nextLink.toStop).label;
                leg.arrivalTime = DateUtils.formatDateTime(new Date(walker.startTime.getTime() + (after - before) * 60000));
                stopCount = 1;
            }
            n++;
            line = nextLine;
            link = nextLink;
            operator = nextOperator;
        }
        // The last open leg always starts at the origin and uses the journey's own departure time.
        leg.departureCode = TimetableRepository.getStation(ServiceState.origin).label;
        leg.departureTime = journey.departureTime;
        leg.stopCount = String.format("%d", Integer.valueOf(stopCount));
        leg.distance = String.format("%d", Integer.valueOf(length));
        leg.lineCode = operator.name;
        leg.directionCode = line.name;
        leg.fare = "";
        String.format("%d", Integer.valueOf(0));
        leg.distance = String.format("%d", Integer.valueOf(length));
        journey.legs.add(leg);
        // legs were collected from the destination backwards
        Collections.reverse(journey.legs);
        // Each leg's stops and stop times were added in the same backward order, so they are
        // reversed too.
        for (int i = 0; i < journey.legs.size(); i++) {
            Collections.reverse(journey.legs.get(i).intermediateCodes);
            Collections.reverse(journey.legs.get(i).stopTimes);
        }
        // fillTotals runs while ServiceState still holds the arrival date and mode 1; both are
        // restored only after it.
        fillTotals(journey, timing);
        ServiceState.restoreDate();
        ServiceState.restoreMode();
        return journey;
    }

    /** Fills the journey's total minutes, section count and fares. */
    private void fillTotals(Item journey, Tally timing) {
        // Whole minutes between start and end, truncated by long division, replace the earlier
        // total; waitMinutes is that total minus rideMinutes, for example 95 minutes end to end
        // with 80 ride gives 15.
        journey.totalMinutes = String.format("%d", Long.valueOf((timing.endTime.getTime() - timing.startTime.getTime()) / 60000L));
        journey.waitMinutes = String.format("%d", Integer.valueOf(Integer.parseInt(journey.totalMinutes) - Integer.parseInt(journey.rideMinutes)));
        for (int n = 0; n < journey.legs.size(); n++) {
            JourneyLeg leg = journey.legs.get(n);
            // Each matching entry counts separately, so a direction code listed twice as WW lowers
            // the count twice for that leg.
            for (FeedRecord tag : TimetableRepository.unoEntries) {
                // Each leg on a route tagged "WW" lowers the distance by one, never below
                // zero.
                if (tag.code.equals(leg.directionCode) && tag.kind.equals("WW")) {
                    int sections = Integer.parseInt(journey.distance);
                    if (sections > 0) {
                        sections--;
                        journey.distance = String.format("%d", Integer.valueOf(sections));
                    }
                }
            }
        }
        // consecutive legs sharing a fare table are charged as one fare
        String fareFrom = "";
        String fareTo = "";
        int groupStart = -1;
        // A group opens at groupStart and grows while some table lists both the group's first
        // direction code and the current leg's; its fare, from the group's departure to the latest
        // arrival, is rewritten on the first leg each pass. Example: legs A, B, C with only A and
        // B sharing a table: A is charged from A's departure to B's arrival, C its own fare, and B
        // keeps an empty fare.
        for (int n = 0; n < journey.legs.size(); n++) {
            JourneyLeg leg = journey.legs.get(n);
            if (n != 0) {
                JourneyLeg first = journey.legs.get(groupStart);
                boolean sharedFare = false;
                for (RouteTable table : TimetableRepository.fares) {
                    if (table.codeList.contains(first.directionCode) && table.codeList.contains(leg.directionCode)) {
                        sharedFare = true;
                        break;
                    }
                }
                if (sharedFare) {
                    fareTo = leg.arrivalCode;
                } else {
                    first.fare = formatFare(fareFor(first.directionCode, fareFrom, fareTo));
                    fareFrom = leg.departureCode;
                    fareTo = leg.arrivalCode;
                    groupStart = n;
                }
            } else {
                fareFrom = leg.departureCode;
                fareTo = leg.arrivalCode;
                groupStart = n;
            }
            JourneyLeg first = journey.legs.get(groupStart);
            first.fare = formatFare(fareFor(first.directionCode, fareFrom, fareTo));
        }
        // Legs left without a fare, the later legs of a group, show 0 and add nothing to the
        // total.
        float total = 0.0F;
        for (int n = 0; n < journey.legs.size(); n++) {
            JourneyLeg leg = journey.legs.get(n);
            if (DateUtils.isEmpty(leg.fare)) {
                leg.fare = "0";
            } else {
                total += Float.parseFloat(leg.fare);
            }
        }
        journey.fare = formatFare(total);
    }

    /** Formats a fare with at most two decimals. */
    private String formatFare(float fare) {
        if (fare == 0.0F) {
            return "0";
        }
        // Scales to cents and truncates with the int cast, then prints only the decimals needed:
        // 2.5 gives 250 cents and "2.5", 7.25 gives 725 and "7.25", 4.0 gives "4".
        int cents = (int) (fare * 100.0F);
        int whole = cents / 100;
        int tenths = cents % 100 / 10;
        int hundredths = cents % 10;
        if (hundredths == 0) {
            if (tenths == 0) {
                return String.format("%d", Integer.valueOf(whole));
            }
            return String.format("%d.%d", Integer.valueOf(whole), Integer.valueOf(tenths));
        }
        return String.format("%d.%d%d", Integer.valueOf(whole), Integer.valueOf(tenths), Integer.valueOf(hundredths));
    }

    /** Up to count trips of the route, each found before the previous one's arrival. */
    private List<Tally> findTrips(StopList route, int count) {
        List<Tally> trips = new ArrayList<>(count);
        Date time = ServiceState.serviceDate;
        for (; count > 0; count--) {
            Tally timing = findTrip(route, time);
            if (timing == null) {
                break;
            }
            // The next lookup uses a time one minute before this trip's end; a null result ends
            // the list, so fewer than count trips can come back, and a count of zero or less
            // returns an empty list.
            time = new Date(timing.endTime.getTime() + -60000L);
            trips.add(timing);
        }
        return trips;
    }

    /** Trip of the route for the given time, moved to the earliest arrival with the same departure. */
    private Tally findTrip(StopList route, Date time) {
        Tally timing = tripBefore(route, time);
        if (timing != null) {
            // Each probe is one minute before the current arrival; the probed trip is kept while
            // it departs at the same startTime, and the last one kept is returned once a probe
            // finds nothing or a different departure.
            while (true) {
                Tally earlier = tripBefore(route, new Date(timing.endTime.getTime() + -60000L));
                if (earlier == null || !earlier.startTime.equals(timing.startTime)) {
                    return timing;
                }
                timing = earlier;
            }
        }
        return timing;
    }

    private Tally tripBefore(StopList route, Date time) {
        // This changes shared ServiceState time and mode for the search, so they must be
        // reset before returning on every path. Once one step fails, ok stays false and the result
        // is null.
        ServiceState.setServiceDate(time);
        ServiceState.setMode(1);
        Tally timing = new Tally();
        // The current link is applied first, then each trip with its fromLink in stored order; the
        // ok && test means applyTrip is not called after a failure.
        boolean ok = timing.applyStep(route.current);
        for (Integer tripId : route.items) {
            int id = tripId;
            int nextLink = TimetableRepository.getWayTo(id).fromLink;
            if (ok && timing.applyTrip(id, nextLink)) {
                ok = true;
                continue;
            }
            ok = false;
        }
        Tally result = !ok ? null : timing;
        ServiceState.restoreDate();
        ServiceState.restoreMode();
        return result;
    }

    /** Returns true when the route passes the same stop twice. */
    private boolean revisitsStop(StopList route) {
        // Seeds both stops of the current link, then checks each trip's fromLink fromStop;
        // example: current link 3 to 9 with trips leaving from 5 then 3 returns true at the second
        // trip.
        List<Integer> seen = new ArrayList<>();
        Link first = TimetableRepository.getLink(route.current);
        seen.add(Integer.valueOf(first.toStop));
        seen.add(Integer.valueOf(first.fromStop));
        for (Integer tripId : route.items) {
            Link link = TimetableRepository.getLink(TimetableRepository.getWayTo(tripId.intValue()).fromLink);
            if (seen.contains(link.fromStop)) {
                return true;
            }
            seen.add(Integer.valueOf(link.fromStop));
        }
        return false;
    }

    /** Evaluates an interchange pair; returns 1=added, 0=skipped, -1=stop iteration. */
    private int evaluatePair(final ConnectionPart inArrival, final ConnectionPart outChoice,
                             final Itinerary[] ret) {
        // The combined tally is the incoming part's timing plus the outgoing part's; with 10
        // pooled entries, a span that compareSpans does not rank below the first entry returns -1,
        // which callers treat as the end of their inner loop.
        Tally connectingArrivalTally = new Tally(inArrival.path.timing);
        connectingArrivalTally.accumulate(outChoice.path.timing);

        if (connectionPool.size() == 10
                && Comparators.compareSpans(connectingArrivalTally, ((Itinerary)connectionPool.first()).journey.timing) >= 0) {
            return -1;
        }
        if(buildConnection(inArrival, outChoice, ret) && addConnection(ret[0]))
            return 1;
        else
            return 0;
    }

    private boolean addConnection(Itinerary itinerary) {
        final int policy = 15;
        // If put hands back the same itinerary, it is rejected. If it returns another itinerary,
        // that one is evicted and also removed from the pool, so bestByStops and the pool stay
        // in step.
        Itinerary old = (Itinerary)bestByStops.put(itinerary, policy);
        if(old!=null) {
            if(old == itinerary)
                return false;
            connectionPool.remove(old);
        }
        return connectionPool.add(itinerary);
    }

    /**
     * Yields null when the Itinerary built from the stop list has no journey legs, which callers
     * use to drop unusable routes.
     */
    private Itinerary toConnection(final StopList route) {
        Itinerary result = new Itinerary(route);
        if (result.journey.legs.size() == 0)
            result = null;
        return result;
    }

    /**
     * Trip ids count as the same route when equal or when their ways leave from links on the same
     * line, as sameLine decides.
     */
    private boolean sameRoute(int s1, int s2) {
        if( s1==s2)
            return true;
        TripRecord t1, t2 ;
        t1 = TimetableRepository.getWayTo(s1);
        t2 = TimetableRepository.getWayTo(s2);
        return sameLine(t1.fromLink, t2.fromLink);
    }

    private boolean sameLine(int r1, int r2) {
        if( r1==r2)
            return true;
        Link l1 = TimetableRepository.getLink(r1);
        Link l2 = TimetableRepository.getLink(r2);
        RouteRecord rr1 = TimetableRepository.getRailLine(l1.railLineId);
        RouteRecord rr2 = TimetableRepository.getRailLine(l2.railLineId);
        // Links on ways of the same line count as the same.
        return rr1.lineId == rr2.lineId;
    }

    private boolean sameDeparture(Snapshot di1, Snapshot di2) {
        StopList r1 = di1.stopList;
        StopList r2 = di2.stopList;

        // Routes count as equivalent when their links and trips pairwise match by id or by
        // line, and the routes have the same number of trips.
        if (sameLine(r1.current, r2.current) && r1.items.size() == r2.items.size()) {
            for (int b = 0; b < r1.items.size(); b++) {
                boolean same = sameRoute(r1.get(b), r2.get(b));
                if (!same)
                    return false;
            }
        } else
            return false;
        return true;
    }

    /**
     * Splices two itineraries at an interchange: the incoming route's items from fromLeg up to but
     * not including toLeg, then a transfer trip from the arrival link's transfer range that leaves
     * onto the outgoing route's link at fromLeg, then the outgoing items after fromLeg up to
     * toLeg. ret[0] receives the result, and false means no splice was made.
     */
    private boolean buildConnection(final ConnectionPart inArrival, final ConnectionPart outChoice,
                                    final Itinerary[] ret) {
        // Cleared first so that every false return leaves ret[0] null.
        ret[0] = null;
        Itinerary inRoute = chosenConnections.get(inArrival.connectionIndex);
        Itinerary outRoute = chosenConnections.get(outChoice.connectionIndex);
        int arrivalLinkId = TimetableRepository.getWayTo(inRoute.stops.get(inArrival.toLeg)).toLink;
        int chosenLinkId = TimetableRepository.getWayTo(outRoute.stops.get(outChoice.fromLeg)).fromLink;
        Link arrivalInLink = TimetableRepository.getLink(arrivalLinkId);
        Link chosenLink = TimetableRepository.getLink(chosenLinkId);

        if(arrivalInLink.toStop == chosenLink.fromStop) return false;

        StopList itinerary = new StopList();
        itinerary.current = inRoute.stops.current;
        for (int inPoint = inArrival.fromLeg; inPoint < inArrival.toLeg; inPoint++) {
            itinerary.items.add(inRoute.stops.items.get(inPoint));
        }

        if (arrivalInLink.transferToStart == -1|| arrivalInLink.transferToEnd ==-1)
            return false;
        // Trip ids from transferToStart to transferToEnd are scanned inclusively. The first trip
        // that continues onto the chosen link is used, and a missing range (-1) gives false.
        for (int tripID = arrivalInLink.transferToStart; tripID <= arrivalInLink.transferToEnd; tripID ++) {
            final TripRecord trip = TimetableRepository.getWayTo(tripID);
            // find the trip that continues onto the chosen link
            if (trip.fromLink == chosenLinkId) {
                itinerary.add(trip.id);
                for (int b = outChoice.fromLeg + 1; b < outChoice.toLeg; b++) {
                    itinerary.items.add(outRoute.stops.items.get(b));
                }

                ret[0] = this.toConnection(itinerary);
                return ret[0] != null;
            }
        }
        return false;
    }

    /**
     * Combines the new connections with the existing interchanges at the same stops
     * and returns the connections that were added.
     */
    private List<Itinerary> expandConnections(ConnectionMap interconnections,
                                              List<Itinerary> records) {
        final List<Itinerary> plugins = new ArrayList<>();
        ConnectionPart in, out;
        // The pair map is built with the current size of chosenConnections as its index offset,
        // before the new records are appended. That way each connectionIndex points at the
        // appended record's position. Swapping these two lines would shift every index by the
        // number of records.
        ConnectionMap allPairs = buildPairMap(chosenConnections.size(), records);
        chosenConnections.addAll(records);

        int count = allPairs.keys.size();
        for (int i = 0; i < count; i++) {
            List ins = (List) allPairs.incomingAt(i).values();
            List outs = (List) allPairs.outgoingAt(i).values();
            int stopID = allPairs.keyAt(i);
            int known = interconnections.keys.indexOf(stopID);
            RedBlackTree otherIns = null;
            RedBlackTree otherOuts;
            // A stop not yet in the map has nothing to pair with, yet addIncoming and addOutgoing
            // still run first in each condition below, so the new parts are registered for later
            // rounds.
            if (known != -1) {
                otherIns = interconnections.incomingAt(known);
                otherOuts = interconnections.outgoingAt(known);
            } else {
                otherOuts = null;
            }

            for (Object inObj : ins) {
                in = (ConnectionPart) inObj;
                if (isPastLimit(in)) {
                    break;
                }
                // A new incoming part is paired only with outgoing parts already in the map, and
                // only when addIncoming accepts it.
                if (!interconnections.addIncoming(stopID, in) || otherOuts == null || otherOuts.size <= 0)
                    continue;
                for (Object otherObj : (List) otherOuts.values()) {
                    out = (ConnectionPart) otherObj;
                    if (isPastLimit(out)) {
                        break;
                    }
                    Itinerary pairs[] = new Itinerary[1];
                    int result = evaluatePair(in, out, pairs);
                    if (result == -1)
                        break;
                    if (result == 1)
                        plugins.add(pairs[0]);
                }
            }

            for (Object outObj : outs) {
                out = (ConnectionPart) outObj;
                if (isPastLimit(out)) {
                    break;
                }
                if (!interconnections.addOutgoing(stopID, out) || otherIns == null || otherIns.size <= 0)
                    continue;
                for (Object otherObj : (List) otherIns.values()) {
                    in = (ConnectionPart) otherObj;
                    if (isPastLimit(in)) {
                        break;
                    }
                    Itinerary pairs[] = new Itinerary[1];
                    int result = evaluatePair(in, out, pairs);
                    if (result == -1)
                        break;
                    if (result == 1)
                        plugins.add(pairs[0]);
                }
            }
        }
        return plugins;
    }

    /** Splits each connection at its interchange stops into incoming and outgoing parts, grouped by stop. */
    private ConnectionMap buildPairMap(int pass, List<Itinerary> recordList) {
        ConnectionMap result = new ConnectionMap();
        Link l;

        // pass + j becomes each part's connection index, so pass must equal the position of
        // recordList's first element in chosenConnections.
        for (int j = 0; j < recordList.size(); j++) {
            Itinerary trip = recordList.get(j);
            if (trip.stops.items.size() == 0) {
                continue;
            }
            trip = new Itinerary(trip);
            Tally stopTime, nextStopTime;
            List<Coord> legIDs = new ArrayList<>();
            List<Coord> downLegLocs = new ArrayList<>();

            downLegLocs.addAll(trip.journey.legs);

            // stopTime starts with the current link and grows by each trip walked, covering the
            // route up to the stop; nextStopTime starts as the whole itinerary's timing minus the
            // current link's delay and loses each trip walked, covering the rest.
            stopTime = new Tally();
            nextStopTime = new Tally(trip.journey.timing);
            stopTime.applyStep(trip.stops.current);
            nextStopTime.delay -= stopTime.delay;
            l = TimetableRepository.getLink(trip.stops.current);
            legIDs.add(new Coord(l.railLineId, l.toStop));

            int legSeq = 0;
            // At each trip, l is still the link reached so far, so the stop tested is that link's
            // fromStop, and legSeq counts the trips walked before it.
            for ( Integer child : trip.stops.items) {
                int tripId = child;
                nextStopTime.removeTrip(l.id, tripId);
                // downLegLocs drops its first entry per trip but always keeps at least one.
                if (downLegLocs.size() > 1)
                    downLegLocs.remove(0);
                StopRecord stop = TimetableRepository.getStation(l.fromStop);
                // Only interchange or terminal stations yield parts, filed as a pair under that
                // stop.
                if (stop.interchange == 1 || stop.terminal == 1) {
                    ConnectionPart inArrival = new ConnectionPart(pass + j, 0, legSeq, l.fromStop,
                            legIDs, stopTime);
                    ConnectionPart outChoice = new ConnectionPart(pass + j, legSeq, trip.stops.items.size(), l.fromStop, downLegLocs, nextStopTime);

                    result.add(l.fromStop, inArrival, outChoice);
                }
                legSeq++;
                TripRecord ll;
                ll = TimetableRepository.getWayTo(tripId);
                l = TimetableRepository.getLink(ll.fromLink);
                stopTime.applyTrip(tripId, ll.fromLink);
                legIDs.add(new Coord(l.railLineId, l.toStop));
            }
        }

        return result;
    }

    /**
     * True when the pool holds 10 itineraries and the part's own span does not rank below the
     * pool's first entry; callers then stop trying further parts.
     */
    private boolean isPastLimit(ConnectionPart f) {
        if (connectionPool.size() == 10) {
            Itinerary i = (Itinerary) connectionPool.first();
            if (Comparators.compareSpans(f.path.timing, i.journey.timing) >= 0)
                return true;
        }
        return false;
    }

    /** Returns the leg indices that qualify as transfer points. */
    private List<Integer> transferIndices(List<IntPair> items) {
        List<Integer> indices = new ArrayList<>();
        // Position c qualifies when its pair has a trip and the slot of its link holds more than
        // one leg, so another leg exists there.
        for (int c = 0; c < items.size(); c++) {
            IntPair idx = items.get(c);
            if (tripOf(idx) != null && stopAt(idx.second).legs.size() > 1) {
                indices.add(Integer.valueOf(c));
            }
        }
        return indices;
    }

    /**
     * Switches off legs of the path just built so the next pass of buildRoutes' do loop takes
     * another chain; coords and links share positions. Returns true only if some leg not already
     * in toOff was switched off, and false ends that do loop.
     */
    private boolean applyAlternatives(List<Coord> coords, final List<IntPair> links,
                                      RedBlackTree toOff) {
        boolean switchedOff = false;
        List<Integer> idx = transferIndices(links);
        Coord coord;
        if (idx.size() == 0) {  // no transfer points: every leg may be switched off
            for (int i = 0; i < coords.size(); i++) {
                coord = coords.get(i);
                if(toOff.add(coord)) {
                    stopAt(coord.x).deactivate(coord.y);
                    switchedOff = true;
                }
            }
        } else {
            for (int i = 0; i < idx.size(); i++) {
                coord = coords.get(idx.get(i).intValue());
                if(toOff.add(coord)) {
                    stopAt(coord.x).deactivate(coord.y);
                    switchedOff = true;
                }
            }
        }
        return switchedOff;
    }

    private void sortDepartures(List<Snapshot> l) {
        Snapshot i1, i2;
        // This is an exchange sort into ascending compareSpans order. It is not stable.
        for (int count = 0; count < l.size(); count++) {
            i1 = l.get(count);

            for (int a = count + 1; a < l.size(); a++) {
                i2 = l.get(a);
                // After a swap, i1 follows the new occupant of position count, so the rest of the
                // pass compares against the lowest-ranked span found so far.
                if (Comparators.compareSpans(i1.tally, i2.tally) == 1) {
                    l.set(count, i2);
                    l.set(a, i1);
                    i1 = i2;
                }
            }
        }
    }
}
