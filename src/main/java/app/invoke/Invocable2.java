package app.invoke;

/**
 * A two-argument member; the result always comes back as Object.
 */
public interface Invocable2 extends kotlin.Function {

    // Call a method (action or function) that has 2 parameters
    public Object invoke(Object one, Object two);

}
