/*
 * Holds two mutable static ints shared app-wide: a width of 576 and a height of 360.
 */
package app.util;

public abstract class DesignDimensions {
    public static int designWidth = 576;
    public static int designHeight = 360;
}
