/*
 * Supplies an untyped value and may throw any exception.
 */
package app.functional;

public interface ThrowingSupplier {

    Object get() throws Exception;

}
