package app.descriptors;

import declarations.SuspendableDeclaration;

/**
 * Modifier flags of a function; isSuspend overrides the SuspendableDeclaration one.
 */
public interface FunctionDescriptor extends DeclarationDescriptor, SuspendableDeclaration {

    boolean isInfix();

    boolean isOperator();

    boolean isInline();

    boolean isExternal();

    @Override
    boolean isSuspend();

}
