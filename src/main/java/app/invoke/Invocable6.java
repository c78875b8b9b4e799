package app.invoke;

/**
 * A six-argument member; arguments and result are untyped Object values.
 */
public interface Invocable6 extends kotlin.Function {

    // Call a method (action or function) that has 6 parameters
    public Object invoke(Object one, Object two, Object three, Object four, Object five, Object six);

}
