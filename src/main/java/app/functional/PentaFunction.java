/*
 * Function of five untyped arguments returning an untyped result.
 */
package app.functional;

public interface PentaFunction {
    Object apply(Object one, Object two, Object three, Object four, Object five);
}
