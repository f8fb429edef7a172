/*
 * Red-black binary search tree of plain Objects, ordered by compare, which switches on
 * comparatorType to one of several Comparators methods. add and put walk down by compare, attach a
 * new leaf and call fixInsert to recolor and rotate. remove, pollFirst and pollLast locate a node
 * and hand it to removeNode, which relies on fixDoubleBlack and the two rotations. Values that
 * compare equal are treated as the same key, and values returns an in-order list.
 */
package app.timetable;

import java.util.ArrayList;
import java.util.List;

public class RedBlackTree {
    /**
     * Colors are bytes and BLACK is 0, so a freshly built TreeNode counts as black until fixInsert
     * marks it red.
     */
    private static byte RED = 1;
    private static byte BLACK = 0;
    public TreeNode root = null;
    /**
     * Raised only when a node is created and lowered only when one is unlinked, so a rejected
     * duplicate or a replacement in put leaves it unchanged.
     */
    public int size = 0;
    /**
     * Selects the branch taken in compare; put may swap it temporarily and restores it before
     * returning.
     */
    public int comparatorType = 0;

    public RedBlackTree(int comparatorType) {
        this.comparatorType = comparatorType;
    }

    /**
     * Unlinks one node and restores the red-black properties; callers adjust size themselves. The
     * node passed in may stay in the tree holding its successor's value, so a caller that needs
     * the removed value must read it first.
     */
    private void removeNode(TreeNode node) {
        TreeNode before = node;
        TreeNode after = node;

        // two children: take over the in-order successor's value and unlink the successor instead
        if (node.left != null && node.right != null) {
            TreeNode current = node.right;
            while (current.left != null) {
                current = current.left;
            }
            node.value = current.value;
            after = current;
        }

        // after now has at most one child. When it came from the successor search its left is
        // null, so before is its right child or null.
        before = after.left != null ? after.left : after.right;
        if (before != null) {
            before.parent = after.parent;
            if (after.parent == null) {
                this.root = before;
            }
            else if (after == after.parent.left) {
                after.parent.left = before;
            }
            else {
                after.parent.right = before;
            }
            // Removing a black node leaves its paths one black short. A red replacement ends the
            // loop at once and is painted black by the last line of fixDoubleBlack.
            if (after.color == BLACK) {
                fixDoubleBlack(before);
            }
        }
        else if (after.parent == null) {
            this.root = null;
        }
        else {
            // The leaf is repaired while still linked, because fixDoubleBlack walks through its
            // parent and sibling; it is detached only afterwards.
            if (after.color == BLACK) {
                fixDoubleBlack(after);
            }
            if (after == after.parent.left) {
                after.parent.left = null;
            }
            else {
                after.parent.right = null;
            }
        }
    }

    /**
     * Pushes an extra black up from current until it lands on a red node or the root, with
     * mirrored cases for a left and a right child. It relies on the tree being valid, so a black
     * non-root node has a non-null sibling.
     */
    private void fixDoubleBlack(TreeNode current) {
        while (current != this.root && current.color == BLACK) {
            TreeNode parent = current.parent;
            TreeNode sibling = parent.left;
            if (current == sibling) {
                sibling = parent.right;
                // Red sibling: the sibling and parent swap colors and the parent is rotated,
                // giving current a black sibling for the cases below.
                if (sibling != null && sibling.color == RED) {
                    sibling.color = BLACK;
                    parent.color = RED;
                    this.rotateLeft(parent);
                    sibling = current.parent.right;
                }
                // Sibling whose children are both black or missing: the sibling turns red and the
                // deficit moves up to the parent. This ends the loop if the parent is red.
                if ((sibling.left == null || sibling.left.color == BLACK) &&
                    (sibling.right == null || sibling.right.color == BLACK)) {
                    sibling.color = RED;
                    current = current.parent;
                }
                else {
                    // Near nephew red and far nephew black: rotating the sibling makes the red
                    // nephew the far one.
                    if (sibling.right == null || sibling.right.color == BLACK) {
                        if (sibling.left != null) {
                            sibling.left.color = BLACK;
                        }
                        sibling.color = RED;
                        this.rotateRight(sibling);
                        sibling = current.parent.right;
                    }
                    // Far nephew red: the sibling takes the parent's color, and the parent and far
                    // nephew turn black. A rotation at the parent then restores the black count,
                    // which finishes the repair.
                    sibling.color = current.parent.color;
                    parent.color = BLACK;
                    if (sibling.right != null) {
                        sibling.right.color = BLACK;
                    }
                    this.rotateLeft(current.parent);
                    current = this.root;
                }
            }
            else {
                // Mirror image of the branch above, with left and right swapped.
                if (sibling != null && sibling.color == RED) {
                    sibling.color = BLACK;
                    parent.color = RED;
                    this.rotateRight(parent);
                    sibling = current.parent.left;
                }
                if ((sibling.right == null || sibling.right.color == BLACK) &&
                    (sibling.left == null || sibling.left.color == BLACK)) {
                    sibling.color = RED;
                    current = current.parent;
                }
                else {
                    if (sibling.left == null || sibling.left.color == BLACK) {
                        if (sibling.right != null) {
                            sibling.right.color = BLACK;
                        }
                        sibling.color = RED;
                        this.rotateLeft(sibling);
                        sibling = current.parent.left;
                    }
                    sibling.color = current.parent.color;
                    parent.color = BLACK;
                    if (sibling.left != null) {
                        sibling.left.color = BLACK;
                    }
                    this.rotateRight(current.parent);
                    current = this.root;
                }
            }
        }
        // Clears the extra black on the node where the loop stopped, either the root or a red
        // node.
        current.color = BLACK;
    }

    /**
     * Binary search by compare; returns the node whose value compares 0, or null on a miss or an
     * empty tree.
     */
    private TreeNode findNode(Object value) {
        TreeNode current = this.root;
        while (current != null) {
            int result = this.compare(value, current.value);
            if (result == 0) {
                return current;
            }
            else if (result < 0) {
                current = current.left;
            }
            else {
                current = current.right;
            }
        }
        return null;
    }

    /**
     * Repairs a red-red conflict after a new leaf by walking up while the parent is red. A red
     * uncle means recoloring parent, uncle and grandparent, then retrying from the grandparent. A
     * black or missing uncle means at most two rotations, after which the subtree top is black and
     * the loop ends.
     */
    private void fixInsert(TreeNode node) {
        node.color = RED;
        while (node != null && node.parent != null && node.parent.color == RED) {
            if (node.parent == node.parent.parent.left) {
                TreeNode uncle = node.parent.parent.right;
                
                if (uncle == null || uncle.color != RED) {
                    // Inner child, here the right child of a left parent: rotating at the parent
                    // turns it into the outer case, and the work continues from the old parent.
                    if (node == node.parent.right) {
                        node = node.parent;
                        this.rotateLeft(node);
                    }
                    node.parent.color = BLACK;
                    node.parent.parent.color = RED;

                    if (node.parent.parent != null) {
                        this.rotateRight(node.parent.parent);
                    }
                }
                else {
                    // Example: a black grandparent with a red parent and a red uncle ends up with
                    // a red grandparent and two black children, so the check repeats two levels
                    // up.
                    uncle.color = BLACK;
                    node.parent.color = BLACK;
                    node.parent.parent.color = RED;
                    node = node.parent.parent;
                }
            }
            else {
                TreeNode uncle = node.parent.parent.left;
                if (uncle == null || uncle.color != RED) {
                    if (node == node.parent.left) {
                        node = node.parent;
                        this.rotateRight(node);
                    }
                    node.parent.color = BLACK;
                    node.parent.parent.color = RED;

                    if (node.parent.parent != null) {
                        this.rotateLeft(node.parent.parent);
                    }
                }
                else {
                    uncle.color = BLACK;
                    node.parent.color = BLACK;
                    node.parent.parent.color = RED;
                    node = node.parent.parent;
                }
            }
        }
        // Forcing the root black also covers the recolor case that reaches the top.
        this.root.color = BLACK;
    }

    /**
     * Makes node's right child its parent. node becomes that child's left child, and the child's
     * old left subtree moves under node. Requires node.right to be non-null.
     */
    private void rotateLeft(TreeNode node) {
        TreeNode thatNode = node.right;
        node.right = thatNode.left;

        if (thatNode.left != null) {
            thatNode.left.parent = node;
        }
        thatNode.parent = node.parent;

        if (node.parent == null) {
            this.root = thatNode;
        }
        else if (node.parent.left == node) {
            node.parent.left = thatNode;
        }
        else {
            node.parent.right = thatNode;
        }

        thatNode.left = node;
        node.parent = thatNode;
    }

    /**
     * Rightmost node, which is the greatest under compare; null when the tree is empty.
     */
    private TreeNode maxNode() {
        TreeNode lastNode = this.root;
        TreeNode nextNode = this.root;
        while (nextNode != null) {
            lastNode = nextNode;
            nextNode = nextNode.right;
        }
        return lastNode;
    }

    /**
     * Mirror of rotateLeft; requires node.left to be non-null.
     */
    private void rotateRight(TreeNode node) {
        TreeNode thatNode = node.left;
        node.left = thatNode.right;

        if (thatNode.right != null) {
            thatNode.right.parent = node;
        }
        thatNode.parent = node.parent;

        if (node.parent == null) {
            this.root = thatNode;
        }
        else if (node.parent.right == node) {
            node.parent.right = thatNode;
        }
        else {
            node.parent.left = thatNode;
        }

        thatNode.right = node;
        node.parent = thatNode;
    }

    /**
     * Leftmost node, which is the least under compare; null when the tree is empty.
     */
    private TreeNode minNode() {
        TreeNode lastNode = this.root;
        TreeNode nextNode = this.root;
        while (nextNode != null) {
            lastNode = nextNode;
            nextNode = nextNode.left;
        }
        return lastNode;
    }

    /**
     * Types 1, 2, 6, 7, 9, 12, 15 and 16 are handled. Any other type returns 0 for every pair, so
     * add then keeps only the first value.
     */
    public int compare(Object leftObj, Object rightObj) {
        if (this.comparatorType == 1) {
            // Both sides go through toString and parseInt, so Integers and numeric strings work
            // and anything else throws NumberFormatException.
            int left = Integer.parseInt(leftObj.toString());
            int right = Integer.parseInt(rightObj.toString());
            return Comparators.compareInts(left, right);
        }
        if (this.comparatorType == 2) {
            Coord left = (Coord)leftObj;
            Coord right = (Coord)rightObj;
            return Comparators.compareKeys(left, right);
        }
        if (this.comparatorType == 6) {
            Leg left = (Leg)leftObj;
            Leg right = (Leg)rightObj;
            return Comparators.compareLegs(left, right);
        }
        if (this.comparatorType == 7) {
            Group left = (Group)leftObj;
            Group right = (Group)rightObj;
            return Comparators.compareGroups(left, right);
        }
        if (this.comparatorType == 9) {
            Itinerary left = (Itinerary)leftObj;
            Itinerary right = (Itinerary)rightObj;
            return Comparators.compareItineraries(left, right);
        }
        if (this.comparatorType == 12) {
            ConnectionPart left = (ConnectionPart)leftObj;
            ConnectionPart right = (ConnectionPart)rightObj;
            return Comparators.compareConnectionParts(left, right);
        }
        if (this.comparatorType == 15) {
            Itinerary left = (Itinerary)leftObj;
            Itinerary right = (Itinerary)rightObj;
            return Comparators.compareLegDurations(left, right);
        }
        if (this.comparatorType == 16) {
            Itinerary left = (Itinerary)leftObj;
            Itinerary right = (Itinerary)rightObj;
            return Comparators.compareItineraryStops(left, right);
        }
        return 0;
    }

    /**
     * Returns false and leaves the tree unchanged when an equal value already exists; otherwise it
     * inserts the value and returns true.
     */
    public Boolean add(Object value) {
        if (this.root == null) {
            this.root = new TreeNode(value, null);
            this.root.color = BLACK;
        }
        else {
            TreeNode current = this.root;
            TreeNode node = null;

            while (true) {
                int result = this.compare(value, current.value);
                if (result == 0) {
                    return false;
                }
                else if (result < 0) {
                    if (current.left == null) {
                        current.left = new TreeNode(value, current);
                        node = current.left;
                        break;
                    }
                    current = current.left;
                }
                else if (result > 0) {
                    if (current.right == null) {
                        current.right = new TreeNode(value, current);
                        node = current.right;
                        break;
                    }
                    current = current.right;
                }
            }

            // Runs only for a non-root insertion; the root branch colors its single node black
            // directly.
            this.fixInsert(node);
        }
        this.size++;
        return true;
    }

    /**
     * The in-order walk fills an ArrayList presized to size, giving ascending compare order. The
     * declared return type is Object, but the object is a List.
     */
    public Object values() {
        List<Object> result = new ArrayList<>(this.size);
        this.inorder(this.root, result);
        return result;
    }

    /**
     * Inserts like add, but on a match it may replace the stored value. Returns null after an
     * insertion, the previous value after a replacement, and the argument itself when the stored
     * value is kept.
     */
    public Object put(Object value, int comparatorKind) {
        if (this.root == null) {
            this.root = new TreeNode(value, null);
            this.root.color = BLACK;
        }
        else {
            TreeNode current = this.root;
            TreeNode node = null;

            while (true) {
                int result = this.compare(value, current.value);
                if (result == 0) {
                    // equal under the tree's order: the alternate comparator decides whether to replace
                    if (this.comparatorType != comparatorKind) {
                        int saved = this.comparatorType;
                        this.comparatorType = comparatorKind;
                        int check = this.compare(value, current.value);
                        this.comparatorType = saved;
                        // Example: with a type-9 tree and comparatorKind 15, a new itinerary equal
                        // to the stored one under type 9 replaces it only if compareLegDurations
                        // returns a negative number. When comparatorKind equals comparatorType,
                        // the stored value is always replaced.
                        if (check >= 0) {
                            return value;
                        }
                    }
                    Object old = current.value;
                    current.value = value;
                    return old;
                }
                else if (result < 0) {
                    if (current.left == null) {
                        current.left = new TreeNode(value, current);
                        node = current.left;
                        break;
                    }
                    current = current.left;
                }
                else if (result > 0) {
                    if (current.right == null) {
                        current.right = new TreeNode(value, current);
                        node = current.right;
                        break;
                    }
                    current = current.right;
                }
            }

            this.fixInsert(node);
        }
        this.size++;
        return null;
    }

    /**
     * Recursion depth follows the tree height, which the balancing keeps logarithmic in size.
     */
    public void inorder(TreeNode current, List<Object> output) {
        if (current != null) {
            inorder(current.left, output);
            output.add(current.value);
            inorder(current.right, output);
        }
    }

    /**
     * Returns the greatest element, because maxNode walks right; null when the tree is empty.
     */
    public Object first() {
        TreeNode node = this.maxNode();
        if (node != null) {
            return node.value;
        }
        return null;
    }

    public Object remove(Object value) {
        TreeNode node = this.findNode(value);
        if (node == null) {
            return null;
        }
        // Read before removeNode, because for a node with two children removeNode overwrites
        // node.value with the successor's value.
        Object result = node.value;
        this.removeNode(node);
        this.size--;
        return result;
    }

    /**
     * Removes and returns the greatest element, matching first; returns null on an empty tree.
     * BoundedSortedSet uses this to evict its largest value.
     */
    public Object pollFirst() {
        TreeNode node = this.maxNode();
        if (node == null) {
            return null;
        }
        Object result = node.value;
        this.removeNode(node);
        this.size--;
        return result;
    }

    /**
     * Removes and returns the least element via minNode; returns null on an empty tree.
     */
    public Object pollLast() {
        TreeNode node = this.minNode();
        if (node == null) {
            return null;
        }
        Object result = node.value;
        this.removeNode(node);
        this.size--;
        return result;
    }
}
