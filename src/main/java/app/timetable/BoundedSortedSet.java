/*
 * Caps a RedBlackTree at limit elements. When add pushes size past limit, it evicts the greatest
 * value through tree.pollFirst, so the smallest limit values stay. Lowering limit later trims
 * nothing until the next successful add, and that add removes only one element.
 */
package app.timetable;

public class BoundedSortedSet {
    public int limit;
    RedBlackTree tree;

    public BoundedSortedSet(int comparatorType, int limit) {
        tree = new RedBlackTree(comparatorType);
        this.limit = limit;
    }

    public int size() {
        return tree.size;
    }

    public boolean add(Object value) {
        boolean changed = tree.add(value);
        // over the limit: drop the greatest element; if that was the new one, report no change
        if (changed && tree.size > limit) {
            // The new value compares equal to the greatest element, so it is the one being
            // evicted.
            if (tree.compare(value, tree.first()) == 0) {
                changed = false;
            }
            tree.pollFirst();
        }
        return changed;
    }

    public Object toList() {
        return tree.values();
    }

    public Object remove(Object value) {
        return tree.remove(value);
    }

    public Object first() {
        return tree.first();
    }
}
