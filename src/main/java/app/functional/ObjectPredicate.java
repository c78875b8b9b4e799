/*
 * Yes-or-no test on a single untyped value.
 */
package app.functional;

public interface ObjectPredicate {

    boolean test(Object value);

}
