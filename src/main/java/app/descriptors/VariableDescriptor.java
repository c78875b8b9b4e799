package app.descriptors;

public interface VariableDescriptor extends DeclarationDescriptor {

    boolean isConst();
    boolean isLateinit();

    /**
     * Accessors are function descriptors, so they carry function modifier flags.
     */
    interface AccessorDescriptor extends FunctionDescriptor {}
}
