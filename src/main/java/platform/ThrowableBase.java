package platform;

/**
 * The fallback for platforms without Throwable.addSuppressed: the suppressed exception is dropped.
 */
public class ThrowableBase {
    public void addSuppressed(Throwable cause, Throwable exception) {
    }
}
