/*
 * Adds const and lateinit flags to a KCallable; accessors are function descriptors.
 */
package app.descriptors;

import kotlin.reflect.KCallable;

public interface VariableDescriptor extends KCallable {

    boolean isConst();
    boolean isLateinit();

    interface AccessorDescriptor extends FunctionDescriptor {}
}
