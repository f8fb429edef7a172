/*
 * Red-black tree node with a parent link. color starts at 0, which RedBlackTree treats as BLACK,
 * until fixInsert sets it RED.
 */
package app.timetable;

public class TreeNode {
    public TreeNode left = null;
    public TreeNode right = null;
    public TreeNode parent = null;
    public Object value;
    public byte color;

    public TreeNode(Object value, TreeNode parent) {
        this.parent = parent;
        this.value = value;
    }
}
