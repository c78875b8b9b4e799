package app.util2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableLists {
    /**
     * The elements are copied into a new list, so later writes to the varargs array never show in
     * the result.
     */
    public static <T> List<T> copyOf(T... elements) {

        /**
         Returns an immutable list containing the given elements, in order.

         * @throws NullPointerException if any of elements is null
         */

        List<T> builder = new ArrayList<>(elements.length);
        for (T element : elements) {
            Objects.requireNonNull(element);
            builder.add(element);
        }

        return Collections.unmodifiableList(builder);
    }



}
