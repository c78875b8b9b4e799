/*
 * Loads the native-lib library on class load and declares one native string method.
 */
package info.cyvatix.cyvatix.database;

public class Constants {
    static {
        System.loadLibrary("native-lib");
    }

    public native String stringFromJNI();
}
