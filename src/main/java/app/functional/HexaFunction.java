/*
 * Function of six untyped arguments returning an untyped result.
 */
package app.functional;

public interface HexaFunction {
    Object apply(Object one, Object two, Object three, Object four, Object five, Object six);
}
