/*
 * Holds one eagerly created instance, exposed only as an InstanceProvider. The private constructor
 * prevents any other instance.
 */
package util;

public class SharedInstanceProvider implements InstanceProvider {

    private static final SharedInstanceProvider INSTANCE = new SharedInstanceProvider();

    public static InstanceProvider getInstance() {
        return INSTANCE;
    }

    private SharedInstanceProvider() {
    }
}
