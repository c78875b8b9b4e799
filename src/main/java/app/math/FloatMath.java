package app.math;

import kotlin.comparisons.ComparisonsKt;

/**
 * Static helpers for comparing values and picking extremes of floats.
 */
public abstract class FloatMath extends MathBase {

    /**
     * Delegates to ComparisonsKt; null handling follows that class.
     */
    public static int compareValues(Comparable left, Comparable right) {
        return ComparisonsKt.compareValues(left, right);
    }

    /**
     * Takes at least one value, so there is always a result even with no varargs.
     */
    public static float max(float a, float... rest) {
        return ComparisonsKt.maxOf(a, rest);
    }

    public static float min(float a, float... rest) {
        return ComparisonsKt.minOf(a, rest);
    }
}
