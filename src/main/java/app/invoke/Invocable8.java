package app.invoke;

/**
 * An eight-argument member, the widest arity in this family.
 */
public interface Invocable8 extends kotlin.Function {

    // Call a method (action or function) that has 8 parameters
    public Object invoke(Object one, Object two, Object three, Object four, Object five, Object six, Object seven, Object eight);

}
