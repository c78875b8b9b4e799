package app.invoke;

/**
 * A four-argument member; arguments and result are untyped Object values.
 */
public interface Invocable4 extends kotlin.Function {

    // Call a method (action or function) that has 4 parameters
    public Object invoke(Object one, Object two, Object three, Object four);

}
