package app.invoke;

/**
 * A one-argument member of the family of interfaces extending base.Invocable.
 */
public interface Invocable1 extends kotlin.Function {

    // Call a method (action or function) that has one parameter
    public Object invoke(Object one);

}
