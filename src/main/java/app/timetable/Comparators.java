package app.timetable;

import java.util.Date;
import java.util.List;

public class Comparators {
  public static int compareFloats(float first, float second) {
    if (first < second) return -1;
    if (first > second) return 1;
    return 0;
  }
  
  public static int compareInts(int first, int second) {
    if (first < second) return -1;
    if (first > second) return 1;
    return 0;
  }
  
  /**
   * Index is compared numerically, so "10" sorts after "9"; a non-numeric index throws
   * NumberFormatException. Score is negated so higher scores come first.
   */
  public static int compareItems(Item ItemA, Item ItemB) {
    int result;
    // The direction flag swaps whether rank or score is the primary key.
    if (ServiceState.reverseDirection) {
      result = compareInts(ItemA.rank, ItemB.rank);
      if (result == 0) {
        result = compareFloats(ItemA.score, ItemB.score) * -1;
      }
      if (result == 0) {
        result = compareInts(Integer.parseInt(ItemA.index), Integer.parseInt(ItemB.index));
      }
    } else {
      result = compareFloats(ItemA.score, ItemB.score) * -1;
      if (result == 0) {
        result = compareInts(ItemA.rank, ItemB.rank);
      }
      if (result == 0) {
        result = compareInts(Integer.parseInt(ItemA.index), Integer.parseInt(ItemB.index));
      }
    }
    // Only reached when every other key ties; a range without exactly one dash leaves the result
    // at 0.
    if (result == 0) {
      // Ranges look like "low-high"; order by the lower bound
      String[] rangeA = ItemA.range.split("-");
      String[] rangeB = ItemB.range.split("-");
      if (rangeA.length == 2 && rangeB.length == 2) {
        result = compareFloats(Float.parseFloat(rangeA[0]), Float.parseFloat(rangeB[0]));
      }
    }
    return result;
  }
  
  public static int compareKeys(Coord entryA, Coord entryB) {
    int result = compareInts(entryA.x, entryB.x);
    return result == 0 ? compareInts(entryA.y, entryB.y) : result;
  }
  
  public static int compareLegs(Itinerary legA, Itinerary legB) {
    int result = compareInts(legA.journey.duration, legB.journey.duration);
    return result == 0 ? compareStrings(legA.stops, legB.stops) : result;
  }
  
  /**
   * Lists of equal current value are ordered by size first, so the element loop only runs when
   * both lengths match and never reads past either list.
   */
  public static int compareSequences(StopList seqA, StopList seqB) {
    int result = compareStrings(seqA.current, seqB.current);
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
  
  // The key order depends on the source mode and the direction flag
  public static int compareSpans(Tally SpanA, Tally SpanB) {
    int result;
    if (ServiceState.reverseDirection) {
      if (ServiceState.sourceMode == 1) {
        result = compareInts(SpanA.rank, SpanB.rank);
        if (result == 0) {
          result = compareInts(SpanA.priority, SpanB.priority) * -1;
        }
        if (result == 0) {
          result = compareInts(SpanA.toValue, SpanB.toValue);
        }
        return result != 0 ? result : compareInts(SpanA.fromValue, SpanB.fromValue);
      }
      if (ServiceState.sourceMode == 2) {
        int endA = SpanA.start + SpanA.length;
        int endB = SpanB.start + SpanB.length;
        result = compareInts(SpanA.toValue, SpanB.toValue);
        if (result == 0) {
          result = compareInts(SpanA.rank, SpanB.rank);
        }
        if (result == 0) {
          result = compareInts(SpanA.priority, SpanB.priority) * -1;
        }
        if (result == 0) {
          result = compareInts(endA, endB);
        }
        return result != 0 ? result : compareInts(SpanA.fromValue, SpanB.fromValue);
      }
      if (ServiceState.sourceMode == 3) {
        int endA = SpanA.start + SpanA.length;
        int endB = SpanB.start + SpanB.length;
        result = compareInts(SpanA.fromValue, SpanB.fromValue);
        if (result == 0) {
          result = compareInts(SpanA.rank, SpanB.rank);
        }
        if (result == 0) {
          result = compareInts(SpanA.priority, SpanB.priority) * -1;
        }
        if (result == 0) {
          result = compareInts(endA, endB);
        }
        return result != 0 ? result : compareInts(SpanA.toValue, SpanB.toValue);
      }
      return 0;
    } else {
      if (ServiceState.sourceMode == 1) {
        result = compareInts(SpanA.priority, SpanB.priority) * -1;
        if (result == 0) {
          result = compareInts(SpanA.rank, SpanB.rank);
        }
        if (result == 0) {
          result = compareInts(SpanA.toValue, SpanB.toValue);
        }
        return result != 0 ? result : compareInts(SpanA.fromValue, SpanB.fromValue);
      }
      if (ServiceState.sourceMode == 2) {
        int endA = SpanA.start + SpanA.length;
        int endB = SpanB.start + SpanB.length;
        result = compareInts(SpanA.toValue, SpanB.toValue);
        if (result == 0) {
          result = compareInts(SpanA.priority, SpanB.priority) * -1;
        }
        if (result == 0) {
          result = compareInts(SpanA.rank, SpanB.rank);
        }
        if (result == 0) {
          result = compareInts(endA, endB);
        }
        return result != 0 ? result : compareInts(SpanA.fromValue, SpanB.fromValue);
      }
      if (ServiceState.sourceMode == 3) {
        int endA = SpanA.start + SpanA.length;
        int endB = SpanB.start + SpanB.length;
        result = compareInts(SpanA.fromValue, SpanB.fromValue);
        if (result == 0) {
          result = compareInts(SpanA.priority, SpanB.priority) * -1;
        }
        if (result == 0) {
          result = compareInts(SpanA.rank, SpanB.rank);
        }
        if (result == 0) {
          result = compareInts(endA, endB);
        }
        return result != 0 ? result : compareInts(SpanA.toValue, SpanB.toValue);
      }
      return 0;
    }
  }
  
  public static int compareTagged(Fare TaggedA, Fare TaggedB) {
    return compareStrings(TaggedA.amount, TaggedB.amount);
  }
  
  public static int compareSlots(Journey SlotA, Journey SlotB) {
    int result = compareInts(SlotA.duration, SlotB.duration);
    return result == 0 ? compareStrings(SlotA.name, SlotB.name) : result;
  }
  
  /**
   * If either assignment is null the pair counts as equal rather than throwing.
   */
  public static int compareAssignments(Assignment AssignmentA, Assignment AssignmentB) {
    int result = 0;
    if (AssignmentA != null && AssignmentB != null) {
      result = compareInts(AssignmentA.order, AssignmentB.order);
      if (result == 0) {
        result = compareInts(AssignmentA.journey.duration, AssignmentB.journey.duration);
      }
      if (result == 0) {
        result = compareStrings(AssignmentA.journey.name, AssignmentB.journey.name);
      }
    }
    return result;
  }
  
  /**
   * Only the second value of each pair is compared; pairs differing only in their first value tie.
   */
  public static int compareGroups(Group GroupA, Group GroupB) {
    int result = compareStrings(GroupA.name, GroupB.name);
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
  
  public static int compareWrappers(Leg LegA, Leg LegB) {
    return compareStrings(LegA.key, LegB.key);
  }
  
  /**
   * Null arguments throw; ordering is by UTF-16 code unit, so uppercase sorts before lowercase.
   */
  public static int compareStrings(String first, String second) {
    return first.compareTo(second);
  }
  
  public static int compareDates(Date first, Date second) {
    return first.compareTo(second);
  }
  
  /**
   * Lexicographic on coordinates; when one list is a prefix of the other the shorter sorts first.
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
   * Same keys as compareItems but with the numeric index as the primary key.
   */
  public static int compareItemsAlt(Item ItemA, Item ItemB) {
    int result;
    if (ServiceState.reverseDirection) {
      result = compareInts(Integer.parseInt(ItemA.index), Integer.parseInt(ItemB.index));
      if (result == 0) {
        result = compareInts(ItemA.rank, ItemB.rank);
      }
      if (result == 0) {
        result = compareFloats(ItemA.score, ItemB.score) * -1;
      }
    } else {
      result = compareInts(Integer.parseInt(ItemA.index), Integer.parseInt(ItemB.index));
      if (result == 0) {
        result = compareFloats(ItemA.score, ItemB.score) * -1;
      }
      if (result == 0) {
        result = compareInts(ItemA.rank, ItemB.rank);
      }
    }
    if (result == 0) {
      String[] rangeA = ItemA.range.split("-");
      String[] rangeB = ItemB.range.split("-");
      if (rangeA.length == 2 && rangeB.length == 2) {
        result = compareFloats(Float.parseFloat(rangeA[0]), Float.parseFloat(rangeB[0]));
      }
    }
    return result;
  }
  
  public static int compareLegDurations(Itinerary legA, Itinerary legB) {
    return compareInts(legA.journey.duration, legB.journey.duration);
  }
  
  public static int compareLegNames(Itinerary legA, Itinerary legB) {
    return compareStrings(legA.journey.name, legB.journey.name);
  }
}
