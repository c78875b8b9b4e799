package app.invoke;

/**
 * A five-argument member; arguments and result are untyped Object values.
 */
public interface Invocable5 extends kotlin.Function {

    // Call a method (action or function) that has 5 parameters
    public Object invoke(Object one, Object two, Object three, Object four, Object five);

}
