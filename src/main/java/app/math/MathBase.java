package app.math;

/**
 * Base of FloatMath, which uses none of its members.
 */
public abstract class MathBase {
}
