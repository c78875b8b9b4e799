package util;

import com.google.android.gms.common.internal.Objects;

/**
 * ArrayUtils contains helpers for searching arrays.
 */
public abstract class ArrayUtils {
    /**
     * Checks if value is in the array.
     *
     * @param array The array to check in.
     * @param value The value to check for.
     * @return True iff value is in the array.
     */
    public static boolean contains(int[] array, int value) {
        // A null array contains nothing.
        if (array == null) {
            return false;
        }
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Elements are compared with Objects.equal rather than ==. A null array is treated as
     * empty and gives false.
     */
    public static boolean containsEqual(Object[] array, Object value) {
        int length = array != null ? array.length : 0;
        int idx = 0;
        while (idx < length) {
            if (!Objects.equal(array[idx], value)) {
                idx++;
                continue;
            }
            if (idx >= 0) {
                return true;
            }
            break;
        }
        return false;
    }
}
