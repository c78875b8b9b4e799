/*
 * Returns an unmodifiable two-element list in argument order; either being null throws.
 */
package app.util2;

import java.util.List;

public abstract class SubsProductParams {


    public  static List of (Object inApps, Object subs) {

        return  ImmutableLists.copyOf(inApps, subs);
    }
}
