/*
 * Wraps one object in an unmodifiable list; a null argument throws NullPointerException.
 */
package app.util2;

import java.util.List;

public abstract class InAppDetailsParams {

    public  static List of (Object inAppCheckResult) {

        return  ImmutableLists.copyOf(inAppCheckResult);
    }
}
