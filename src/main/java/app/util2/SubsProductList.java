/*
 * Returns an unmodifiable two-element list in argument order; either being null throws.
 */
package app.util2;

import java.util.List;

public abstract class SubsProductList {

    public  static List of (Object periodAugust, Object periodSept) {

        return  ImmutableLists.copyOf(periodAugust,periodSept);
    }
}
