/*
 * Declaration visibility levels, listed from widest to narrowest access.
 */
package app.descriptors;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE,
}
