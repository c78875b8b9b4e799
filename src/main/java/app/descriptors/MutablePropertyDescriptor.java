/*
 * Marks a readable property that is also writable; its setter is both a KMutableProperty.Setter
 * and an Invocable2.
 */
package app.descriptors;

import app.invoke.Invocable2;

import kotlin.reflect.KMutableProperty;

public interface MutablePropertyDescriptor extends PropertyDescriptor, VariableDescriptor {

    SetterDescriptor getSetter();


    interface SetterDescriptor extends KMutableProperty.Setter, Invocable2 {}

}
