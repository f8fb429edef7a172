/*
 * Provides static three-way comparators for sorting search results, all returning negative, zero
 * or positive and chaining keys so that a later key is read only when every earlier one ties. Most
 * of them start from compareSpans on a timing Tally, whose key order is chosen by
 * ServiceState.forwardSearch and ServiceState.sourceMode, so those fields must be set
 * (ServiceState.loadRecord sets them) before sorting, and changing them between sorts changes the
 * order. The tie-breaks then fall to coordinate lists (compareKeys, compareLists), stop lists
 * (compareSequences), pair lists or journey legs.
 */
package app.timetable;

import java.util.Date;
import java.util.List;

public class Comparators {
  /**
   * Uses < and > rather than subtraction, so the result is always -1, 0 or 1; a NaN on either side
   * fails both tests and ties with anything.
   */
  public static int compareFloats(float first, float second) {
    if (first < second) return -1;
    if (first > second) return 1;
    return 0;
  }
  
  /**
   * Avoids first - second, which can wrap: compareInts(Integer.MIN_VALUE, 1) gives -1, while the
   * subtraction would overflow to a positive number.
   */
  public static int compareInts(int first, int second) {
    if (first < second) return -1;
    if (first > second) return 1;
    return 0;
  }
  
  /**
   * Times are yyyyMMddHHmm strings; the transfer count is compared numerically, so "10" sorts
   * after "9". The departure is negated so later departures come first.
   */
  public static int compareItems(Item ItemA, Item ItemB) {
    int result;
    // The direction flag swaps whether the arrival or the departure is the primary key.
    if (ServiceState.forwardSearch) {
      // Forward search: an earlier arrival sorts first.
      result = compareDateTimes(ItemA.arrivalTime, ItemB.arrivalTime);
      if (result == 0) {
        result = compareDateTimes(ItemA.departureTime, ItemB.departureTime) * -1;
      }
      if (result == 0) {
        // Integer.parseInt throws NumberFormatException if a transfer count is not a plain
        // integer.
        result = compareInts(Integer.parseInt(ItemA.transferCount), Integer.parseInt(ItemB.transferCount));
      }
    } else {
      // Backward search: the departure leads, later departures first, and arrival only breaks
      // ties.
      result = compareDateTimes(ItemA.departureTime, ItemB.departureTime) * -1;
      if (result == 0) {
        result = compareDateTimes(ItemA.arrivalTime, ItemB.arrivalTime);
      }
      if (result == 0) {
        result = compareInts(Integer.parseInt(ItemA.transferCount), Integer.parseInt(ItemB.transferCount));
      }
    }
    // Only reached when every other key ties: the legs' stations and ways decide
    if (result == 0) {
      result = compareLegSequences(ItemA.legs, ItemB.legs);
    }
    return result;
  }
  
  /**
   * Lexicographic on x, then y: (1,5) sorts before (2,0), and (2,0) before (2,3).
   */
  public static int compareKeys(Coord entryA, Coord entryB) {
    int result = compareInts(entryA.x, entryB.x);
    return result == 0 ? compareInts(entryA.y, entryB.y) : result;
  }
  
  public static int compareItineraries(Itinerary legA, Itinerary legB) {
    int result = compareSpans(legA.journey.timing, legB.journey.timing);
    return result == 0 ? compareSequences(legA.stops, legB.stops) : result;
  }
  
  /**
   * Orders by current first, then by item count; the element loop runs only once the counts are
   * equal, so it reads the same indexes from both lists.
   */
  public static int compareSequences(StopList seqA, StopList seqB) {
    int result = compareInts(seqA.current, seqB.current);
    if (result == 0) {
      result = compareInts(seqA.items.size(), seqB.items.size());
    }
    if (result == 0) {
      int size = seqA.items.size();
      for (int i = 0; i < size; i++) {
        result = compareInts(seqA.items.get(i), seqB.items.get(i));
        if (result != 0) break;
      }
    }
    return result;
  }
  
  // The key order depends on the source mode and the direction flag: arrival (endTime), departure
  // (startTime, later first), transfers, minutes (duration + delay) and the distance
  public static int compareSpans(Tally SpanA, Tally SpanB) {
    int result;
    if (ServiceState.forwardSearch) {
      // Mode 1 keys: arrival, later departure, transfers, then distance.
      if (ServiceState.sourceMode == 1) {
        result = compareDates(SpanA.endTime, SpanB.endTime);
        if (result == 0) {
          result = compareDates(SpanA.startTime, SpanB.startTime) * -1;
        }
        if (result == 0) {
          result = compareInts(SpanA.transfers, SpanB.transfers);
        }
        return result != 0 ? result : compareInts(SpanA.distance, SpanB.distance);
      }
      if (ServiceState.sourceMode == 2) {
        // Minutes are duration plus delay: 40 + 5 = 45 sorts ahead of 50 + 0 = 50 when earlier
        // keys tie.
        int endA = SpanA.duration + SpanA.delay;
        int endB = SpanB.duration + SpanB.delay;
        // Mode 2 puts the transfer count ahead of both times, so a journey with fewer transfers
        // wins even if it arrives later.
        result = compareInts(SpanA.transfers, SpanB.transfers);
        if (result == 0) {
          result = compareDates(SpanA.endTime, SpanB.endTime);
        }
        if (result == 0) {
          result = compareDates(SpanA.startTime, SpanB.startTime) * -1;
        }
        if (result == 0) {
          result = compareInts(endA, endB);
        }
        return result != 0 ? result : compareInts(SpanA.distance, SpanB.distance);
      }
      if (ServiceState.sourceMode == 3) {
        int endA = SpanA.duration + SpanA.delay;
        int endB = SpanB.duration + SpanB.delay;
        // Mode 3 leads with distance and leaves transfers as the final key.
        result = compareInts(SpanA.distance, SpanB.distance);
        if (result == 0) {
          result = compareDates(SpanA.endTime, SpanB.endTime);
        }
        if (result == 0) {
          result = compareDates(SpanA.startTime, SpanB.startTime) * -1;
        }
        if (result == 0) {
          result = compareInts(endA, endB);
        }
        return result != 0 ? result : compareInts(SpanA.transfers, SpanB.transfers);
      }
      // Any other sourceMode makes every pair of spans tie, so callers fall straight through to
      // their own tie-breaks.
      return 0;
    } else {
      // Backward search mirrors the forward modes but ranks the departure (later first) ahead of
      // the arrival.
      if (ServiceState.sourceMode == 1) {
        result = compareDates(SpanA.startTime, SpanB.startTime) * -1;
        if (result == 0) {
          result = compareDates(SpanA.endTime, SpanB.endTime);
        }
        if (result == 0) {
          result = compareInts(SpanA.transfers, SpanB.transfers);
        }
        return result != 0 ? result : compareInts(SpanA.distance, SpanB.distance);
      }
      if (ServiceState.sourceMode == 2) {
        int endA = SpanA.duration + SpanA.delay;
        int endB = SpanB.duration + SpanB.delay;
        result = compareInts(SpanA.transfers, SpanB.transfers);
        if (result == 0) {
          result = compareDates(SpanA.startTime, SpanB.startTime) * -1;
        }
        if (result == 0) {
          result = compareDates(SpanA.endTime, SpanB.endTime);
        }
        if (result == 0) {
          result = compareInts(endA, endB);
        }
        return result != 0 ? result : compareInts(SpanA.distance, SpanB.distance);
      }
      if (ServiceState.sourceMode == 3) {
        int endA = SpanA.duration + SpanA.delay;
        int endB = SpanB.duration + SpanB.delay;
        result = compareInts(SpanA.distance, SpanB.distance);
        if (result == 0) {
          result = compareDates(SpanA.startTime, SpanB.startTime) * -1;
        }
        if (result == 0) {
          result = compareDates(SpanA.endTime, SpanB.endTime);
        }
        if (result == 0) {
          result = compareInts(endA, endB);
        }
        return result != 0 ? result : compareInts(SpanA.transfers, SpanB.transfers);
      }
      return 0;
    }
  }
  
  /**
   * Timing of the path first, then its leg coordinate lists through compareLists.
   */
  public static int compareConnectionParts(ConnectionPart partA, ConnectionPart partB) {
    int result = compareSpans(partA.path.timing, partB.path.timing);
    return result == 0 ? compareLists(partA.path.legs, partB.path.legs) : result;
  }
  
  public static int compareSlots(Journey SlotA, Journey SlotB) {
    int result = compareSpans(SlotA.timing, SlotB.timing);
    return result == 0 ? compareLists(SlotA.legs, SlotB.legs) : result;
  }
  
  /**
   * If either assignment is null the result is 0, so a null ties with any assignment; otherwise
   * the order is tally, then lastPair.second, then lastPair.first.
   */
  public static int compareAssignments(Assignment AssignmentA, Assignment AssignmentB) {
    int result = 0;
    if (AssignmentA != null && AssignmentB != null) {
      result = compareSpans(AssignmentA.tally, AssignmentB.tally);
      if (result == 0) {
        result = compareInts(AssignmentA.lastPair.second, AssignmentB.lastPair.second);
      }
      if (result == 0) {
        result = compareInts(AssignmentA.lastPair.first, AssignmentB.lastPair.first);
      }
    }
    return result;
  }
  
  /**
   * After the tally and the pair count, pairs are compared in order on their second value only;
   * two groups whose pairs differ only in first tie.
   */
  public static int compareGroups(Group GroupA, Group GroupB) {
    int result = compareSpans(GroupA.assignment.tally, GroupB.assignment.tally);
    if (result == 0) {
      result = compareInts(GroupA.pairs.size(), GroupB.pairs.size());
    }
    if (result == 0) {
      int size = GroupA.pairs.size();
      for (int i = 0; i < size; i++) {
        IntPair pairA = GroupA.pairs.get(i);
        IntPair pairB = GroupB.pairs.get(i);
        result = compareInts(pairA.second, pairB.second);
        if (result != 0) break;
      }
    }
    return result;
  }
  
  /**
   * Assignment order first; the index decides only when the assignments tie or one is null.
   */
  public static int compareLegs(Leg LegA, Leg LegB) {
    int result = compareAssignments(LegA.assignment, LegB.assignment);
    return result == 0 ? compareInts(LegA.index, LegB.index) : result;
  }
  
  /**
   * Uses String.compareTo, so the magnitude is not limited to -1/0/1 and a null first argument
   * throws NullPointerException.
   */
  public static int compareStrings(String first, String second) {
    return first.compareTo(second);
  }
  
  public static int compareDates(Date first, Date second) {
    return first.compareTo(second);
  }
  
  /**
   * Compares the common prefix element by element, then the shorter list first: [(1,1)] against
   * [(1,1),(0,0)] ties on the prefix and returns -1 from the sizes.
   */
  public static int compareLists(List<Coord> listA, List<Coord> listB) {
    int minSize = listA.size() < listB.size() ? listA.size() : listB.size();
    for (int i = 0; i < minSize; i++) {
      if (compareKeys(listA.get(i), listB.get(i)) != 0) {
        return compareKeys(listA.get(i), listB.get(i));
      }
    }
    return compareInts(listA.size(), listB.size());
  }
  
  /**
   * Same keys as compareItems but with the transfer count as the primary key.
   */
  public static int compareItemsAlt(Item ItemA, Item ItemB) {
    int result;
    if (ServiceState.forwardSearch) {
      // The transfer count leads in both directions; the direction flag only swaps the order of
      // the two time keys after it.
      result = compareInts(Integer.parseInt(ItemA.transferCount), Integer.parseInt(ItemB.transferCount));
      if (result == 0) {
        result = compareDateTimes(ItemA.arrivalTime, ItemB.arrivalTime);
      }
      if (result == 0) {
        result = compareDateTimes(ItemA.departureTime, ItemB.departureTime) * -1;
      }
    } else {
      result = compareInts(Integer.parseInt(ItemA.transferCount), Integer.parseInt(ItemB.transferCount));
      if (result == 0) {
        result = compareDateTimes(ItemA.departureTime, ItemB.departureTime) * -1;
      }
      if (result == 0) {
        result = compareDateTimes(ItemA.arrivalTime, ItemB.arrivalTime);
      }
    }
    if (result == 0) {
      result = compareLegSequences(ItemA.legs, ItemB.legs);
    }
    return result;
  }
  
  /**
   * Same key chain as compareItineraries: timing, then stop sequences.
   */
  public static int compareLegDurations(Itinerary legA, Itinerary legB) {
    int result = compareSpans(legA.journey.timing, legB.journey.timing);
    return result == 0 ? compareSequences(legA.stops, legB.stops) : result;
  }
  
  /**
   * Uses stop sequences only, ignoring timing entirely.
   */
  public static int compareItineraryStops(Itinerary legA, Itinerary legB) {
    return compareSequences(legA.stops, legB.stops);
  }
  
  /**
   * Parses both yyyyMMddHHmm strings through DateUtils on every call before comparing the dates.
   */
  private static int compareDateTimes(String first, String second) {
    return compareDates(DateUtils.parseDateTime(first), DateUtils.parseDateTime(second));
  }
  
  /**
   * Shorter lists first, then leg by leg on the departure station and the way.
   */
  private static int compareLegSequences(List<JourneyLeg> legsA, List<JourneyLeg> legsB) {
    int result = compareInts(legsA.size(), legsB.size());
    for (int i = 0; result == 0 && i < legsA.size(); i++) {
      // signum reduces compareTo's arbitrary magnitude to -1/0/1; the loop stops at the first leg
      // that differs, and both lists have the same size by then.
      result = Integer.signum(compareStrings(legsA.get(i).departureCode, legsB.get(i).departureCode));
      if (result == 0) {
        result = Integer.signum(compareStrings(legsA.get(i).directionCode, legsB.get(i).directionCode));
      }
    }
    return result;
  }
}
