/*
 * A Runnable whose run does nothing.
 */
package calypso.ble;

public class EmptyTask implements Runnable {
   
    public void run() {
        // does nothing
    }
}
