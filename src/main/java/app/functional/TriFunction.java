/*
 * Function of three untyped arguments returning an untyped result.
 */
package app.functional;

public interface TriFunction {
    Object apply(Object one, Object two, Object three);
}
