/*
 * Callback that receives one int result from an operation.
 */
package app.model;

public interface IntCallback {

    void onResult(int result);
}
