/*
 * Action with no arguments or result that may throw IOException.
 */
package app.functional;

import java.io.IOException;

public interface IoRunnable {

    void run() throws IOException;

}
