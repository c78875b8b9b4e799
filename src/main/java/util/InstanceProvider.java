package util;

/**
 * Marks a class that hands out its single instance (SharedInstanceProvider).
 */
public interface InstanceProvider {
}
