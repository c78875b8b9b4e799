/*
 * Groups named integer arrays as public static constants for other classes to read. Only the array
 * references are final. The notes below give the order in which the two button arrays are read.
 */
package app.util2;

public abstract class StyleableAttributes {
    public static final int[] attrSetA = {2130968638, 2130968639};
    public static final int[] attrSetD = {2130968728, 2130968729};
    public static final int[] attrSetE = {2130968723, 2130968724, 2130968725};
    public static final int[] attrSetF = {2130968726, 2130968727};
    public static final int[] attrSetG = {2130968730, 2130968731, 2130968732};
    public static final int[] verticalTextView = {2130968988};
    /** Read by Button_IconText: icon, small flag, text. */
    public static final int[] buttonIconText = {2130968733, 2130968734, 2130968735};
    /** Read by Button_IconToggle: icon, text, icon style. */
    public static final int[] buttonIconToggle = {2130969324, 2130969325, 2130969326};
}
