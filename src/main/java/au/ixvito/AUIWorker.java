package au.ixvito;

/**
 * A worker is the body of its own thread; subclasses override run().
 */
public interface AUIWorker extends Runnable {
}
