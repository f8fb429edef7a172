package app.timetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RoutePlanner {
	public List<StopSlot> stops;
	public RedBlackTree candidates;
	public BoundedSortedSet solutions;
	public List<StopList> routes;
	public BoundedSortedSet pathQueue;
	public RedBlackTree memo;
	public List<Itinerary> paths;
	public List<Snapshot> selections;
	public List<Item> journeys;


	// Look up the fare of a leg between two fare points
	private float calcFare(String route, String fromStop, String toStop) {
		float f = 0;
		for (RouteTable t : TimetableRepository.fares) {
			if (t.codeList.contains(route)) {
				if (DateUtils.isEmpty(t.label).booleanValue()) {
					int x = t.flagList.indexOf(fromStop);
					int y = t.flagList.indexOf(toStop);
					f = t.getValue(x, y);
				} else {
					f = Float.parseFloat(t.label);
				}
			}
		}
		return f;
	}


	// Try to join two partial paths:
	//   -1 if the joined span is no better than the worst queued path
	//    1 if a joined path was built and queued
	//    0 otherwise
	private int evaluatePair(ConnectionPart f1, ConnectionPart f2, Itinerary[] out) {
		// The joined span is the head's tally extended by the tail's tally.
		Tally arrivals = new Tally(f1.path.timing);
		arrivals.accumulate(f2.path.timing);
		int outcome = 0;
		// The queue holds at most 10 paths; once full, a join no better than the worst queued path
		// is rejected without being built.
		if (pathQueue.size() == 10 && Comparators.compareSpans(arrivals,
				((Itinerary) pathQueue.first()).journey.timing) >= 0) {
			outcome = -1;
		}
		if (outcome == 0 && extendPath(f1, f2, out)) {
			if (addPath(out[0])) {
				outcome = 1;
			}
		}
		return outcome;
	}


	// Get the trip referenced by a pair, if any
	private TripRecord tripOf(IntPair a) {
		if (a == null || a.first == -1) {
			return null;
		}
		int i = a.first;
		return TimetableRepository.getWayFrom(i);
	}


	// Build the printable journey for a route and its schedule
	private Item buildItinerary(StopList stops, Tally time) {
		Item it = new Item();
		Date ref = time.startTime;
		Date ref2 = time.endTime;
		it.departureTime = DateUtils.formatDateTime(ref);
		it.arrivalTime = DateUtils.formatDateTime(ref2);
		it.totalMinutes = String.format("%d", time.duration + time.delay);
		it.rideMinutes = String.format("%d", time.duration);
		String.format("%d", time.delay);
		it.transferCount = String.format("%d", time.transfers);
		it.fare = "";
		it.distance = String.format("%d", time.distance);

		// ServiceState is switched to this departure while the legs are built, and restored
		// afterwards.
		ServiceState.setServiceDate(ref);
		ServiceState.setMode(1);

		int length = 0;
		Tally walker = new Tally();
		walker.applyStep(stops.current);
		int stopCount = 1;
		int shift = 0;
		Link l = TimetableRepository.getLink(stops.current);
		RouteRecord sn = TimetableRepository.getRailLine(l.railLineId);
		LineRecord rn = TimetableRepository.getLine(sn.lineId);
		JourneyLeg leg = new JourneyLeg();
		leg.departureCode = TimetableRepository.getStation(ServiceState.origin).label;
		leg.departureTime = it.departureTime;
		length = l.distance;

		for (int i = 0; i < stops.items.size(); i++) {
			TripRecord tL = TimetableRepository.getWayFrom(stops.get(i));
			Link l2 = TimetableRepository.getLink(tL.toLink);
			RouteRecord sn2 = TimetableRepository.getRailLine(l2.railLineId);
			LineRecord rn2 = TimetableRepository.getLine(sn2.lineId);

			// Same leg continues, otherwise the leg ends here
			if (tL.flag == 0) {
				stopCount++;
				length += l2.distance;
				leg.intermediateCodes.add(TimetableRepository.getStation(l.toStop).label);
				leg.stopTimes.add(DateUtils.formatDateTime(walker.endTime));
				walker.applyTrip(tL.id, l2.id);
			} else {
				leg.arrivalCode = TimetableRepository.getStation(l.toStop).label;
				leg.arrivalTime = DateUtils.formatDateTime(walker.endTime);
				leg.stopCount = String.format("%d", stopCount);
				leg.lineCode = rn.name;
				leg.directionCode = sn.name;
				leg.fare = "";
				String.format("%d", tL.flag);
				leg.distance = String.format("%d", length);
				it.legs.add(leg);
				// shift becomes the change in minutes counted by the tally, used to shift the
				// departure time of the next leg.
				shift = walker.duration;
				walker.applyTrip(tL.id, l2.id);
				shift -= walker.duration;
				length = l2.distance;

				leg = new JourneyLeg();
				leg.departureCode = TimetableRepository.getStation(l2.fromStop).label;
				leg.departureTime = DateUtils.formatDateTime(new Date(walker.endTime.getTime()
						+ shift * 60000));
				stopCount = 1;
			}

			l = l2;
			sn = sn2;
			rn = rn2;
		}

		// The last leg always ends at the destination and arrives at the journey's arrival time.
		leg.arrivalCode = TimetableRepository.getStation(ServiceState.destination).label;
		leg.arrivalTime = it.arrivalTime;
		leg.stopCount = String.format("%d", stopCount);
		leg.distance = String.format("%d", length);
		leg.lineCode = rn.name;
		leg.directionCode = sn.name;
		leg.fare = "";
		String.format("%d", 0);
		leg.distance = String.format("%d", length);
		it.legs.add(leg);

		finalizeJourney(it, time);

		ServiceState.restoreDate();
		ServiceState.restoreMode();

		return it;
	}


	// Get the latest departure that still arrives at the earliest arrival time
	private Tally findEarliest(StopList src, Date date) {
		Tally earliest = findScheduleAt(src, date);
		if (earliest == null) {
			return earliest;
		}
		Tally result = earliest;
		while (true) {
			result = findScheduleAt(src, new Date(earliest.startTime.getTime() + 60000));
			if (result == null || !result.endTime.equals(earliest.endTime)) {
				break;
			}
			earliest = result;
		}
		return earliest;
	}


	// Split paths at interchange stations into leading and trailing parts
	private ConnectionMap sectionise(int start, List<Itinerary> list) {
		ConnectionMap map = new ConnectionMap();
		for (int i = 0; i < list.size(); i++) {
			Itinerary p = list.get(i);
			if (p.stops.items.size() == 0) {
				++start;
				continue;
			}
			Itinerary copy = new Itinerary(p);

			Tally pL1 = new Tally();
			Tally pL2 = new Tally(copy.journey.timing);
			List<Coord> coords1 = new ArrayList<Coord>();
			List<Coord> coords2 = new ArrayList<Coord>();
			coords2.addAll(copy.journey.legs);

			pL1.applyStep(copy.stops.current);
			// pL2 starts as the full tally minus the first link's share and is extended stop by
			// stop, while pL1 grows as the prefix.
			pL2.delay -= pL1.delay;
			Link link = TimetableRepository.getLink(copy.stops.current);
			coords1.add(new Coord(link.railLineId, link.fromStop));
			int position = 0;
			for (Integer track : copy.stops.items) {
				pL2.removeTrip(link.id, track.intValue());
				// Keeps coords2 aligned with the suffix by dropping the leading coordinate at each
				// step, but always leaves at least one.
				if (coords2.size() > 1) {
					coords2.remove(0);
				}
				StopRecord s1 = TimetableRepository.getStation(link.toStop);
				if (s1.interchange == 1 || s1.terminal == 1) {
					ConnectionPart f1 = new ConnectionPart(start, 0, position, link.toStop,
							coords1, pL1);
					ConnectionPart f2 = new ConnectionPart(start, position, copy.stops.items.size(),
							link.toStop, coords2, pL2);
					map.add(link.toStop, f1, f2);
				}
				position++;
				TripRecord tL = TimetableRepository.getWayFrom(track.intValue());
				link = TimetableRepository.getLink(tL.toLink);
				pL1.applyTrip(track.intValue(), tL.toLink);
				coords1.add(new Coord(link.railLineId, link.fromStop));
			}
			++start;
		}
		return map;
	}


	// Get stop slot
	private StopSlot getStop(int index) {
		return stops.get(index);
	}


	// Get the entry that precedes a leg
	private Leg stepBack(Leg a) {
		int id = prevLinkOf(a.assignment.lastPair);
		int index = a.index;
		return getStop(id).legAt(index);
	}


	// Format a fare for output with up to two decimals
	private String formatFare(float f) {
		if (f == 0) {
			return "0";
		}
		String result = "";
		int a = (int) (f * 100);
		int b = a / 100;
		a -= b * 100;
		int c = a / 10;
		a -= c * 10;
		if (a == 0) {
			if (c == 0) {
				result = String.format("%d", b);
			} else {
				result = String.format("%d.%d", b, c);
			}
		} else {
			result = String.format("%d.%d%d", b, c, a);
		}
		return result;
	}


	// Collect up to count schedules for a route, starting at the service date
	private List<Tally> findSchedules(StopList src, int count) {
		int va = 0;
		List<Tally> tList = new ArrayList<Tally>(count);

		Date date = ServiceState.serviceDate;
		while (va < count) {
			va += 1;
			Tally tv = findEarliest(src, date);
			if (tv == null) {
				break;
			}
			date = new Date(tv.startTime.getTime() + 60000);
			tList.add(tv);
		}
		return tList;
	}


	// Join new paths with the known sections at shared interchange stations
	private List<Itinerary> expandPaths(ConnectionMap map, List<Itinerary> list) {
		List<Itinerary> result = new ArrayList<Itinerary>();
		ConnectionMap currentPaths = sectionise(paths.size(), list);
		paths.addAll(list);
		int size = currentPaths.keys.size();
		for (int i = 0; i < size; i++) {
			List<ConnectionPart> r1 = (List<ConnectionPart>) currentPaths.incomingAt(i).values();
			List<ConnectionPart> r2 = (List<ConnectionPart>) currentPaths.outgoingAt(i).values();
			int lCommonStop = currentPaths.keyAt(i);
			RedBlackTree l1 = null;
			RedBlackTree l2 = null;

			int x = map.keys.indexOf(lCommonStop);
			if (x != -1) {
				l1 = map.incomingAt(x);
				l2 = map.outgoingAt(x);
			}

			// Heads of new paths join tails of known paths at the same station, and the loop below
			// does the reverse; map.addIncoming and map.addOutgoing also register the fare, so each
			// pairing is tried once.
			for (ConnectionPart g : r1) {
				if (isPastLimit(g))
					break;
				if (!map.addIncoming(lCommonStop, g)) {
					continue;
				}
				if (l2 != null && l2.size > 0) {
					for (ConnectionPart h : (List<ConnectionPart>) l2.values()) {
						if (isPastLimit(h))
							break;
						Itinerary[] out = new Itinerary[1];
						int z = evaluatePair(g, h, out);
						if (z == -1) {
							break;
						} else if (z == 1) {
							result.add(out[0]);
						}
					}
				}
			}

			for (ConnectionPart g : r2) {
				if (isPastLimit(g))
					break;
				if (!map.addOutgoing(lCommonStop, g)) {
					continue;
				}
				if (l1 != null && l1.size > 0) {
					for (ConnectionPart h : (List<ConnectionPart>) l1.values()) {
						if (isPastLimit(h))
							break;
						Itinerary[] out = new Itinerary[1];
						int z = evaluatePair(h, g, out);
						if (z == -1) {
							break;
						} else if (z == 1) {
							result.add(out[0]);
						}
					}
				}
			}
		}
		return result;
	}


	// Return the indices of pairs whose stop slot has more than one entry
	private List<Integer> findValidIndices(List<IntPair> list) {
		List<Integer> integerList = new ArrayList<Integer>();
		IntPair a = null;

		for (int i = 0; i < list.size(); i++){
			a = list.get(i);
			TripRecord record = tripOf(a);
			// Pairs with no trip (null or first == -1), or at a stop with a single entry, offer no
			// alternative and are skipped.
			if (record == null || getStop(a.second).legs.size() <= 1) {
				continue;
			}
			integerList.add(i);
		}
		return integerList;
	}


	// Add durations and fares to a journey
	private void finalizeJourney(Item journey, Tally time) {
		journey.totalMinutes = String.format("%d",
				Long.valueOf((time.endTime.getTime() - time.startTime.getTime()) / 60000));
		journey.waitMinutes = String.format("%d",
				Integer.parseInt(journey.totalMinutes) - Integer.parseInt(journey.rideMinutes));
		// For each leg on a line with a "WW" entry, distance is lowered by one but never goes below zero.
		for (int i = 0; i < journey.legs.size(); i++) {
			JourneyLeg lNode = journey.legs.get(i);
			for (FeedRecord rec : TimetableRepository.unoEntries) {
				if (rec.code.equals(lNode.directionCode) && rec.kind.equals("WW")) {
					int tLength = Integer.parseInt(journey.distance);
					if (tLength > 0) {
						journey.distance = String.format("%d", tLength - 1);
					}
				}
			}
		}

		String foX = "";
		String toX = "";
		int foI = -1;
		// Consecutive legs whose lines share a fare table are merged into one fare segment charged
		// on the first leg of the run; its to-point extends with each merged leg.
		for (int j = 0; j < journey.legs.size(); j++) {
			JourneyLeg lN = journey.legs.get(j);
			if (j != 0) {
				lN = journey.legs.get(foI);
				boolean sharedFare = false;
				for (RouteTable t : TimetableRepository.fares) {
					if (t.codeList.contains(lN.directionCode) && t.codeList.contains(journey.legs.get(j).directionCode)) {
						sharedFare = true;
						break;
					}
				}
				if (!sharedFare) {
					lN.fare = formatFare(calcFare(lN.directionCode, foX, toX));
					foX = journey.legs.get(j).departureCode;
					toX = journey.legs.get(j).arrivalCode;
					foI = j;
				} else {
					toX = journey.legs.get(j).arrivalCode;
				}
			} else {
				foX = journey.legs.get(0).departureCode;
				toX = journey.legs.get(0).arrivalCode;
				foI = j;
			}
			lN = journey.legs.get(foI);
			lN.fare = formatFare(calcFare(lN.directionCode, foX, toX));
		}

		// Legs without a fare show "0"; the journey total is the sum of the leg fares.
		float f = 0;
		for (int k = 0; k < journey.legs.size(); k++) {
			JourneyLeg lN = journey.legs.get(k);
			if (DateUtils.isEmpty(lN.fare).booleanValue()) {
				lN.fare = "0";
			} else {
				f += Float.parseFloat(lN.fare);
			}
		}
		journey.fare = formatFare(f);
	}


	// Check whether two trips end on the same line
	private boolean sameRoute(int d1, int d2) {
		if (d1 == d2) {
			return true;
		}
		TripRecord t1 = TimetableRepository.getWayFrom(d1);
		TripRecord t2 = TimetableRepository.getWayFrom(d2);
		int r1 = t1.toLink;
		int r2 = t2.toLink;
		return sameLine(r1, r2);
	}


	// Replace a remembered copy of this path, then offer it to the queue
	private boolean addPath(Itinerary p) {
		Itinerary p2 = (Itinerary) memo.put(p, 15);
		if (p2 != null) {
			if (p2 == p) {
				return false;
			}
			pathQueue.remove(p2);
		}
		return pathQueue.add(p);
	}


	// Check whether two selections follow the same lines
	private boolean sameSelection(Snapshot s1, Snapshot s2) {
		boolean result = true;
		StopList l1 = s1.stopList;
		StopList l2 = s2.stopList;
		if (!sameLine(l1.current, l2.current) || l1.items.size() != l2.items.size()) {
			return false;
		}
		for (int i = 0; i < l1.items.size(); i++) {
			if (!sameRoute(l1.get(i), l2.get(i))) {
				result = false;
				break;
			}
		}
		return result;
	}


	// Check whether a route passes the same station twice
	private boolean hasLoop(StopList route) {
		List<Integer> visited = new ArrayList<Integer>();
		Link first = TimetableRepository.getLink(route.current);
		visited.add(first.fromStop);
		visited.add(first.toStop);
		for (Integer track : route.items) {
			Link next = TimetableRepository.getLink(TimetableRepository.getWayFrom(track.intValue()).toLink);
			if (visited.contains(next.toStop)) {
				return true;
			}
			visited.add(next.toStop);
		}
		return false;
	}


	// Check if a partial path is no better than the worst queued path
	private boolean isPastLimit(ConnectionPart key) {
		if (pathQueue.size() == 10) {
			Itinerary g = (Itinerary) pathQueue.first();
			if (Comparators.compareSpans(key.path.timing, g.journey.timing) >= 0) {
				return true;
			}
		}
		return false;
	}


	// Mark the chain entries that were newly added to the tree
	private boolean checkChain(List<Coord> list1, List<IntPair> list2, RedBlackTree tree) {
		boolean result = false;
		List<Integer> l = findValidIndices(list2);
		if (l.size() == 0) {
			for (int i = 0; i < list1.size(); i++) {
				Coord coords = list1.get(i);
				if (tree.add((Object) coords)) {
					getStop(coords.x).deactivate(coords.y);
					result = true;
				}
			}
		} else {
			for (int i = 0; i < l.size(); i++) {
				Coord coords = list1.get(l.get(i));
				if (tree.add((Object) coords)) {
					getStop(coords.x).deactivate(coords.y);
					result = true;
				}
			}
		}
		return result;
	}


	// Get the link a pair comes from, or -1
	private int prevLinkOf(IntPair a) {
		if (a == null || a.first == -1) {
			return -1;
		}
		int i = a.first;
		return TimetableRepository.getWayFrom(i).fromLink;
	}


	// Check if a potential itinerary is not actually a path
	private Itinerary makePath(StopList stops) {
		Itinerary p = new Itinerary(stops);
		if (p.journey.legs.size() == 0) {
			return null;
		}
		return p;
	}


	// Build a schedule for a route departing at the given date
	private Tally findScheduleAt(StopList src, Date date) {
		ServiceState.setServiceDate(date);
		ServiceState.setMode(1);
		Tally t = new Tally();
		boolean aval = t.applyStep(src.current);

		for (Integer cPo : src.items) {
			int cPo2 = cPo.intValue();
			int cO = TimetableRepository.getWayFrom(cPo2).toLink;
			if (!aval || !t.applyTrip(cPo2, cO)) {
				aval = false;
				continue;
			}
			aval = true;
		}

		if (!aval) {
			t = null;
		}
		ServiceState.restoreDate();
		ServiceState.restoreMode();
		return t;
	}


	// Initialise data structures for pathfinding
	private void initPaths() {
		pathQueue = new BoundedSortedSet(9, 10);
		memo = new RedBlackTree(16);
	}


	// Sort the selections
	private void sortSelections(List<Snapshot> list) {
		Snapshot a = null;
		for (int i = 0; i < list.size(); i++) {
			a = list.get(i);
			for (int j = i + 1; j < list.size(); j++) {
				Snapshot b = list.get(j);
				if (Comparators.compareSpans(a.tally, b.tally) == 1) {
					list.set(i, b);
					list.set(j, a);
					a = b;
				}
			}
		}
	}


	// Check whether two links belong to the same line
	private boolean sameLine(int r1, int r2) {
		if (r1 == r2) {
			return true;
		}
		Link l1 = TimetableRepository.getLink(r1);
		Link l2 = TimetableRepository.getLink(r2);
		RouteRecord rec1 = TimetableRepository.getRailLine(l1.railLineId);
		RouteRecord rec2 = TimetableRepository.getRailLine(l2.railLineId);
		if (rec1.lineId != rec2.lineId) {
			return false;
		}
		return true;
	}


	// Join the head of one path with the tail of another, unless it doubles back
	private boolean extendPath(ConnectionPart f1, ConnectionPart f2, Itinerary[] out) {
		out[0] = null;
		Itinerary it1 = paths.get(f1.connectionIndex);
		Itinerary it2 = paths.get(f2.connectionIndex);
		int s1 = it1.stops.get(f1.toLeg);
		TripRecord t1 = TimetableRepository.getWayFrom(s1);
		int stop1 = t1.fromLink;
		s1 = it2.stops.get(f2.fromLeg);
		t1 = TimetableRepository.getWayFrom(s1);
		int stop2 = t1.toLink;
		Link l1 = TimetableRepository.getLink(stop1);
		Link l2 = TimetableRepository.getLink(stop2);
		if (l1.fromStop == l2.toStop) {
			return false;
		}
		StopList newStops = new StopList();
		newStops.current = it1.stops.current;
		for (int i1 = f1.fromLeg; i1 < f1.toLeg; i1++) {
			newStops.items.add(it1.stops.items.get(i1));
		}
		int startPoint = l1.transferFromStart;
		if (startPoint == -1 || l1.transferFromEnd == -1) {
			return false;
		}
		for (int i = startPoint; i <= l1.transferFromEnd; i++) {
			t1 = TimetableRepository.getWayFrom(i);
			if (t1.toLink == stop2) {
				newStops.add(t1.id);
				for (int i2 = f2.fromLeg + 1; i2 < f2.toLeg; i2++) {
					newStops.items.add(it2.stops.items.get(i2));
				}
				out[0] = makePath(newStops);
				if (out[0] != null) {
					return true;
				}
				return false;
			}
		}
		return false;
	}


	// Build a route from a chain of pairs
	private StopList buildRoute(List<IntPair> from) {
		StopList s = new StopList();
		s.current = from.get(0).second;
		for (IntPair a : from) {
			if (a.first != -1) {
				s.add(a.first);
			}
		}
		return s;
	}


	// Keep the queued routes that do not pass a station twice
	private void collectPaths()
	{
		selections = new ArrayList<Snapshot>();
		List<Itinerary> cols = (List<Itinerary>) pathQueue.toList();
		routes.clear();
		for (Itinerary items : cols) {
			StopList s = items.stops;
			if (!hasLoop(s)) {
				routes.add(s);
			}
		}
	}


	private void initRoutes() {
		solutions = new BoundedSortedSet(7, 10);
		routes = new ArrayList<>(10);
	}


	// Initialise data structures
	private void initJourneys() {
		journeys = new ArrayList<>(5);
	}


	private void initStops() {
		candidates = new RedBlackTree(6);
		int cSize = TimetableRepository.links.size();
		stops = new ArrayList<>(cSize);
		for (int rt = 0; rt < cSize; rt++) {
			stops.add(new StopSlot());
		}
	}


	// Queue the routes found so far and combine them at interchanges
	private void generatePaths()
	{
		for (StopList s : routes) {
			Itinerary it = makePath(s);
			if (it == null) {
				continue;
			}
			addPath(it);
		}
		paths = (List<Itinerary>) pathQueue.toList();
		if (pathQueue.size() <= 0) {
			return;
		}

		int nw = 0;
		ConnectionMap transfers = sectionise(nw, paths);
		List<Itinerary> c1 = new ArrayList<Itinerary>();
		for (int i = 0; i < transfers.keys.size(); i++) {
			RedBlackTree temp1 = transfers.incomingAt(i);
			RedBlackTree temp2 = transfers.outgoingAt(i);
			// An interchange needs at least two heads and two tails, or every join would pair a
			// path with itself.
			if (temp1.size <= 1 || temp2.size <= 1) {
				continue;
			}
			List<ConnectionPart> cg1 = (List<ConnectionPart>) temp1.values();
			List<ConnectionPart> cg2 = (List<ConnectionPart>) temp2.values();
			for (ConnectionPart g : cg1) {
				if (isPastLimit(g)) {
					break;
				}
				for (ConnectionPart h : cg2) {
					if (isPastLimit(h)) {
						break;
					}
					Itinerary[] out = new Itinerary[1];
					int z = evaluatePair(g, h, out);
					if (z == -1) {
						break;
					} else if (z == 1) {
						c1.add(out[0]);
					}
				}
			}
		}
		if (c1.size() <= 0) {
			return;
		}
		// At most three rounds of joining; each round only combines paths produced by the round
		// before.
		for (int ax = 0; ax < 3; ax++) {
			c1 = expandPaths(transfers, c1);
			if (c1.size() == 0) {
				break;
			}
		}
	}


	// Pick the route schedules to report
	private void selectResults() {
 		if (routes.size() <= 0) {
			return;
		}
		// journeyLimit is the result count wanted. With one route, all its schedules are used; with
		// fewer routes than y, each route's first schedule is kept, and the rest compete by span;
		// otherwise each route contributes one schedule.
		int y = ServiceState.journeyLimit;
		if (routes.size() == 1) {
			List<Tally> pSt1 = findSchedules(routes.get(0), y);
			for (Tally pS : pSt1) {
				Snapshot st = new Snapshot(pS, routes.get(0));
				selections.add(st);
			}
		} else if (1 < routes.size() && routes.size() < y) {
			List<Snapshot> sortedRoutes = new ArrayList<Snapshot>();
			for (StopList s : routes) {
				// Example: with y = 5 and 3 routes, each route supplies up to 3 schedules.
				int x = y - routes.size() + 1;
				List<Tally> pSt1 = findSchedules(s, x);
				for (int i = 0; i < pSt1.size(); i++) {
					Snapshot st = new Snapshot(pSt1.get(i), s);
					if (i == 0) {
						selections.add(st);
					} else {
						sortedRoutes.add(st);
					}
				}
			}
			sortSelections(sortedRoutes);
			while (selections.size() < y && sortedRoutes.size() > 0) {
				selections.add(sortedRoutes.get(0));
				sortedRoutes.remove(0);
			}
		} else if (routes.size() >= y) {
			for (StopList s : routes) {
				List<Tally> pSt1 = findSchedules(s, 1);
				if (pSt1.size() <= 0) {
					continue;
				}
				Snapshot st = new Snapshot(pSt1.get(0), s);
				selections.add(st);
			}
		}

		sortSelections(selections);
		// When there are too many, prefers the first up to y selections that differ in their
		// lines, then fills up from the remainder and trims to y.
		if (selections.size() > y) {
			List<Snapshot> tempList = new ArrayList<Snapshot>();
			List<Snapshot> tempList2 = new ArrayList<Snapshot>();
			for (Snapshot st : selections) {
				boolean dne = false;
				if (tempList.size() < y) {
					dne = true;
					for (Snapshot t2 : tempList) {
						if (sameSelection(t2, st)) {
							dne = false;
							break;
						}
					}
				}
				if (dne) {
					tempList.add(st);
				} else {
					tempList2.add(st);
				}
			}
			selections.clear();
			selections.addAll(tempList);
			selections.addAll(tempList2);
			while (selections.size() > y) {
				selections.remove(selections.size() - 1);
			}
			sortSelections(selections);
		}

		for (Snapshot s : selections) {
			if (s.tally != null) {
				// delay becomes the total minutes from the service date to arrival minus duration; for
				// example, 90 minutes with duration = 60 gives 30.
				long dur = s.tally.endTime.getTime() - ServiceState.serviceDate.getTime();
				s.tally.delay = (int) dur / 60000 - s.tally.duration;
			}
		}
	}


	// Trace each candidate back to the origin and collect the distinct chains
	private void solveRoutes() {
		if (candidates.size == 0) {
			return;
		}

		// Drains candidates one at a time; each candidate may yield several distinct chains, since
		// the entries it used are marked, which forces the next trace onto another alternative.
		while (true) {
			RedBlackTree pending = candidates;
			if (pending.size <= 0) {
				break;
			}
			Leg candidate = (Leg) pending.pollLast();
			RedBlackTree marked = new RedBlackTree(2);
			int traceAgain = 1;
			do {
				Assignment assignment = candidate.assignment;
				Assignment routeAssignment = new Assignment(assignment);
				RedBlackTree visited = new RedBlackTree(1);
				List<Coord> chain = new ArrayList<Coord>();

				int entry = candidate.index;
				int linkId = assignment.lastPair.second;
				chain.add(new Coord(linkId, entry));
				visited.add(TimetableRepository.getLinkOf(assignment.lastPair).toStop);
				visited.add(TimetableRepository.getLinkOf(assignment.lastPair).fromStop);

				// Follows predecessors until reaching the origin station, recording each
				// (stop, entry) pair in chain.
				while (TimetableRepository.getLinkOf(assignment.lastPair).fromStop != ServiceState.origin) {
					entry = getStop(linkId).legAt(entry).index;
					linkId = prevLinkOf(assignment.lastPair);
					if (!getStop(linkId).isActive(entry)) {
						int best = getStop(linkId).bestIndex;
						if (best != -1) {
							routeAssignment.tally.subtract(getStop(linkId).legAt(entry).assignment.tally);
							routeAssignment.tally.accumulate(getStop(linkId).legAt(best).assignment.tally);
							entry = best;
						}
					}
					chain.add(new Coord(linkId, entry));
					assignment = getStop(linkId).legAt(entry).assignment;
					// visited rejects a station already visited, which means the trace has looped;
					// entries are then marked back to the point where the loop began.
					if (!visited.add(
							TimetableRepository.getLinkOf(assignment.lastPair).fromStop)) {
						int loopStation = TimetableRepository.getLinkOf(
								assignment.lastPair).fromStop;
						for (int ij = chain.size() - 1; ij >= 0; ij--) {
							Coord coord = chain.get(ij);
							marked.add(coord);
							getStop(coord.x).deactivate(coord.y);
							if (loopStation == TimetableRepository.getLinkOf(
									getStop(coord.x).legAt(coord.y).assignment.lastPair).toStop) {
								break;
							}
						}
					}
				}

				// The trace runs from destination to origin, so it is reversed to give the chain
				// in travel order.
				Collections.reverse(chain);

				List<IntPair> pairs = new ArrayList<IntPair>(chain.size());
				for (int x = 0; x < chain.size(); x++) {
					Coord coord1 = chain.get(x);
					StopSlot slot = getStop(coord1.x);
					pairs.add(slot.legAt(coord1.y).assignment.lastPair);
				}
				boolean newlyMarked = false;
				if (traceAgain > 0 && checkChain(chain, pairs, marked)) {
					newlyMarked = true;
				}
				if (newlyMarked) {
					// Tracing repeats only while a new chain both marks fresh entries and is
					// accepted by the bounded solutions set; otherwise the next candidate is
					// taken.
					if (solutions.add(new Group(routeAssignment, pairs))) {
						traceAgain = 1;
					} else {
						traceAgain = 0;
					}
				} else {
					traceAgain = 0;
				}
			} while (traceAgain != 0);

			// Clears the marks set for this candidate so the next candidate traces over the full
			// set of entries.
			while (marked.size > 0) {
				Coord coord = (Coord) marked.pollLast();
				StopSlot slot = getStop(coord.x);
				slot.reactivate(coord.y);
			}
		}

		List<Group> cols = (List<Group>) solutions.toList();
		for (Group it : cols) {
			routes.add(buildRoute(it.pairs));
		}
	}


	// Generate journeys
	private void buildJourneys()
	{
		if (selections.size() == 0) {
			return;
		}
		sortSelections(selections);
		for (Snapshot s : selections) {
			Item j = buildItinerary(s.stopList, s.tally);
			journeys.add(j);
		}
		// Journeys are re-sorted only for these regions, and numbering from 1 follows the final
		// order.
		if (ServiceState.region.equals("HK") || ServiceState.region.equals("TB")) {
			sortJourneys();
		}
		for (int i = 0; i < journeys.size(); i++) {
			Item j = journeys.get(i);
			j.routeNo = String.format("%d", i + 1);
		}
	}


	// Spread reachable entries out from the origin and record the candidates
	private void enumerateRoutes() {
		RedBlackTree queue = new RedBlackTree(6);
		List<IntPair> p = TimetableRepository.getLinksFrom(ServiceState.origin);
		if (p.size() == 0) {
			return;
		}
		int c = -1;
		Assignment a = null;
		boolean finished = false;
		// Each pass expands the current frontier p from assignment a, then pops the next leg from
		// queue to become the new frontier; the loop ends once queue is empty.
		while (true) {
			for (IntPair pair : p) {
				Assignment current = (a == null) ? new Assignment() : new Assignment(a);
				if (!current.tryAssign(pair)) {
					continue;
				}
				StopSlot slot = getStop(pair.second);
				// A slot with bestIndex == -1 has no entry yet, so the first assignment reaching it is
				// always stored and queued for expansion.
				if (slot.bestIndex == -1) {
					int i = slot.offer(current, c);
					queue.add(new Leg(current, i));
					if (ServiceState.destination == TimetableRepository.getLinkOf(pair).toStop) {
						candidates.add(new Leg(current, i));
					}
				} else {
					// A strictly better assignment replaces the slot's head in queue, so the worse
					// one is never expanded further.
					if (Comparators.compareAssignments(current,
							slot.bestLeg().assignment) == -1) {
						queue.remove(slot.bestLeg());
						int i = slot.offer(current, c);
						queue.add(new Leg(current, i));
					} else {
						List<Integer> s = new ArrayList<Integer>();
						int d = TimetableRepository.getLinkOf(pair).toStop;
						Leg temp = new Leg(current, c);
						boolean b = false;
						// Walks back through the predecessor chain; if the target station is
						// already on the chain, or a station repeats, the worse assignment is
						// dropped, so looping chains never become alternatives.
						while (true) {
							int s1 = TimetableRepository.getLinkOf(temp.assignment.lastPair).fromStop;
							if (s.contains((Integer) s1)) {
								b = true;
								break;
							}
							s.add((Integer) s1);
							if (d == TimetableRepository.getLinkOf(temp.assignment.lastPair).fromStop) {
								b = true;
								break;
							}
							if (temp.index == -1) {
								break;
							}
							temp = stepBack(temp);
						}
						if (!b) {
							int i = slot.offer(current, c);
							if (ServiceState.destination == TimetableRepository.getLinkOf(pair).toStop) {
								candidates.add(new Leg(current, i));
							}
						}
					}
				}
			}

			while (true) {
				if (queue.size != 0) {
					Leg next = (Leg) queue.pollLast();
					a = next.assignment;
					c = next.index;
					// Legs that already end at the destination are recorded as candidates instead
					// of being expanded; if queue empties during this, enumeration ends.
					while (ServiceState.destination == TimetableRepository.getLinkOf(a.lastPair).toStop) {
						candidates.add(new Leg(a, c));
						if (queue.size == 0) {
							finished = true;
							break;
						}
						next = (Leg) queue.pollLast();
						a = next.assignment;
						c = next.index;
					}
					if (!finished) {
						p = TimetableRepository.getOutgoingTransfers(a.lastPair.second);
						// A leg with no outgoing transfers is skipped and the next one is popped
						// from queue.
						if (p.size() == 0) {
							continue;
						}
					}
				} else {
					finished = true;
				}
				break;
			}

			if (finished) {
				return;
			}
		}
	}


	// Sort the planned journeys
	private void sortJourneys() {
		// Sorts in place by pairwise swapping; sourceMode values other than 1 and 2 leave the
		// order unchanged.
		if (ServiceState.sourceMode == 1) {
			for (int i = 0; i < journeys.size(); i++) {
				Item it0 = journeys.get(i);
				for (int j = i + 1; j < journeys.size(); j++) {
					Item it1 = journeys.get(j);
					if (Comparators.compareItems(it0, it1) == 1) {
						journeys.set(i, it1);
						journeys.set(j, it0);
						it0 = it1;
					}
				}
			}
		} else if (ServiceState.sourceMode == 2) {
			for (int i = 0; i < journeys.size(); i++) {
				Item it0 = journeys.get(i);
				for (int j = i + 1; j < journeys.size(); j++) {
					Item it1 = journeys.get(j);
					if (Comparators.compareItemsAlt(it0, it1) == 1) {
						journeys.set(i, it1);
						journeys.set(j, it0);
						it0 = it1;
					}
				}
			}
		}
	}


	/**
	 * Runs the stages in a fixed order: stop slots must exist before enumeration, candidates feed
	 * solveRoutes, routes feed the path queue, and selections are built from the routes that
	 * remain after collectPaths.
	 */
	public List<Item> plan()
	{
		initStops();
		enumerateRoutes();
		initRoutes();
		solveRoutes();
		initPaths();
		generatePaths();
		collectPaths();
		selectResults();
		initJourneys();
		buildJourneys();
		return journeys;
	}
}
