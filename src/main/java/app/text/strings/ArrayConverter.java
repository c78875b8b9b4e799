package app.text.strings;

/**
 * Boxes primitive arrays.
 */
public class ArrayConverter {

    /**
     * Returns the values of the array as Doubles, in the same order; null stays null.
     */
    public static Double[] toObject(double[] values) {
        if (values == null) {
            return null;
        }
        Double[] boxed = new Double[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }
}
