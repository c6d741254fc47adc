/*
 * Stand-in for the JSR-75 PIMException, which MicroEmulator's jars don't have.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    /**
     * JSR-75 also offers reason codes through getReason; this has only the message.
     */
    public PIMException(String message) {
        super(message);
    }
}
