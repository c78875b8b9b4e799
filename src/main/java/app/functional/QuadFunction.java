/*
 * Function of four untyped arguments returning an untyped result.
 */
package app.functional;

public interface QuadFunction {
    Object apply(Object one, Object two, Object three, Object four);
}
