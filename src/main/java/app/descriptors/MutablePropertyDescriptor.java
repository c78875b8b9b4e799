package app.descriptors;

import app.invoke.Invocable2;

/**
 * A property that adds a setter to the getter from PropertyDescriptor.
 */
public interface MutablePropertyDescriptor extends PropertyDescriptor, VariableDescriptor {

    SetterDescriptor getSetter();


    interface SetterDescriptor extends MethodDescriptor, Invocable2 {}

}
