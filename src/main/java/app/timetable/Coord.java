/*
 * Mutable pair of int x and y; the second constructor copies another Coord's fields.
 */
package app.timetable;

public class Coord {
    public int x;
    public int y;

    public Coord(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Coord(Coord other) {
        this.x = other.x;
        this.y = other.y;
    }
}
