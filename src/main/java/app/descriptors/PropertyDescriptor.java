/*
 * Describes a property read from a receiver, through its getter, with access to its delegate for a
 * given receiver.
 */
package app.descriptors;

import app.invoke.Invocable1;

public interface PropertyDescriptor extends VariableDescriptor, Invocable1 {

    Object get(Object receiver);

    GetterDescriptor getGetter();

    Object getDelegate(Object receiver);

    interface GetterDescriptor extends VariableDescriptor.AccessorDescriptor, Invocable1 {}

}
