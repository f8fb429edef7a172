/*
 * Rounds a double to a given number of decimals: roundTo(3.14159, 2) scales to 314.159, rounds to
 * 314 and divides back to 3.14.
 */
package app.util;

public class MathUtils {
    public static double roundTo(double value, int digits) {
        double m = Math.pow(10, digits);
        double s = Math.round(value * m) / m;
        return s;
    }
}
