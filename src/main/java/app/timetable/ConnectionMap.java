package app.timetable;

import java.util.ArrayList;
import java.util.List;

/**
 * ConnectionParts grouped by the station where they were split: per station the parts that
 * end there (incoming) and the parts that go on from there (outgoing), each a tree of parts.
 */
public class ConnectionMap {
    /**
     * keys, incoming and outgoing are parallel. The trees for keys.get(i) sit at index i of the
     * other two lists.
     */
    public List<Integer> keys = new ArrayList<>();
    private List<RedBlackTree> incoming = new ArrayList<>();
    private List<RedBlackTree> outgoing = new ArrayList<>();

    public int keyAt(int index) {
        return keys.get(index);
    }

    public RedBlackTree incomingAt(int index) {
        return incoming.get(index);
    }

    public RedBlackTree outgoingAt(int index) {
        return outgoing.get(index);
    }

    /**
     * Both trees are offered their part even when an equal part is already there; the add results
     * are dropped.
     */
    public void add(int stop, ConnectionPart in, ConnectionPart out) {
        int index = indexOf(stop);
        incoming.get(index).add(in);
        outgoing.get(index).add(out);
    }

    /**
     * Registers the part at the station; false when an equal part is there already.
     */
    public boolean addIncoming(int stop, ConnectionPart in) {
        return incoming.get(indexOf(stop)).add(in);
    }

    public boolean addOutgoing(int stop, ConnectionPart out) {
        return outgoing.get(indexOf(stop)).add(out);
    }

    /**
     * Linear search over keys. An unseen station gets a new key and two empty trees, so a new
     * station never fails here.
     */
    private int indexOf(int stop) {
        int index = keys.indexOf(stop);
        if (index == -1) {
            keys.add(stop);
            incoming.add(new RedBlackTree(12));
            outgoing.add(new RedBlackTree(12));
            index = keys.size() - 1;
        }
        return index;
    }
}
