/*
 * Describes a value read with no receiver; also callable as Invocable0.
 */
package app.descriptors;

import app.invoke.Invocable0;

public interface ValueDescriptor extends VariableDescriptor, Invocable0 {

    Object get();
}
