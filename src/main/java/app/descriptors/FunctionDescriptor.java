package app.descriptors;

import kotlin.Function;
import kotlin.reflect.KCallable;

/**
 * Modifier flags of a function; isSuspend overrides the KCallable one.
 */
public interface FunctionDescriptor extends KCallable, Function {

    boolean isInfix();

    boolean isOperator();

    boolean isInline();

    boolean isExternal();

    @Override
    boolean isSuspend();

}
