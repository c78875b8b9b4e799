package app.invoke;

/**
 * The arity is fixed by the type, so pick the interface that matches the argument count.
 */
public interface Invocable0 extends kotlin.Function {

    // Call a method (action or function) that has no parameter
    public Object invoke();

}
