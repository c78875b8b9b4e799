package app.invoke;

/**
 * A three-argument member; arguments and result are untyped Object values.
 */
public interface Invocable3 extends kotlin.Function {

    // Call a method (action or function) that has 3 parameters
    public Object invoke(Object one, Object two, Object three);

}
