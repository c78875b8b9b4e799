package app.invoke;

/**
 * A seven-argument member; arguments and result are untyped Object values.
 */
public interface Invocable7 extends kotlin.Function {

    // Call a method (action or function) that has 7 parameters
    public Object invoke(Object one, Object two, Object three, Object four, Object five, Object six, Object seven);

}
