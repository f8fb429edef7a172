package app.timetable;

import java.util.ArrayList;
import java.util.List;

/**
 * The assignments that reached one link, each with the index of the entry it came from. Entries
 * can be switched off; bestIndex is the best entry still on, -1 when there is none.
 */
public class StopSlot {
    public List<Leg> legs = new ArrayList<>();
    public int bestIndex = -1;
    /**
     * Parallel to legs. active.get(i) tells whether legs.get(i) still counts for bestIndex.
     */
    private List<Boolean> active = new ArrayList<>();

    /**
     * Returns the new entry's index; it becomes the best when it is better than the best so far.
     */
    public int offer(Assignment assignment, int prevIndex) {
        legs.add(new Leg(assignment, prevIndex));
        active.add(true);
        int index = legs.size() - 1;
        // Strictly less, so on a tie the earlier entry stays best. A new entry is always active,
        // so it may take over at once.
        if (bestIndex == -1 || Comparators.compareAssignments(assignment, legs.get(bestIndex).assignment) < 0) {
            bestIndex = index;
        }
        return index;
    }

    /**
     * The best entry with its own index, as the planners queue it.
     */
    public Leg bestLeg() {
        // legs.get(-1) throws when no entry is active, so callers must check bestIndex first.
        return new Leg(legs.get(bestIndex).assignment, bestIndex);
    }

    public Leg legAt(int index) {
        return legs.get(index);
    }

    public boolean isActive(int index) {
        return active.get(index);
    }

    public void deactivate(int index) {
        active.set(index, false);
        findBest();
    }

    public void reactivate(int index) {
        active.set(index, true);
        findBest();
    }

    /**
     * A full rescan on every switch. Ties keep the lowest index, as offer does.
     */
    private void findBest() {
        bestIndex = -1;
        for (int i = 0; i < legs.size(); i++) {
            if (active.get(i) && (bestIndex == -1
                    || Comparators.compareAssignments(legs.get(i).assignment, legs.get(bestIndex).assignment) < 0)) {
                bestIndex = i;
            }
        }
    }
}
