/*
 * Wraps one object in an unmodifiable list; a null argument throws NullPointerException.
 */
package app.util2;

import java.util.List;

public abstract class InAppProductParams {

    public  static List of (Object inApps) {

        return  ImmutableLists.copyOf(inApps);
    }
}
