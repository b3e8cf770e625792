package au.ixvito;

import android.content.Context;

/**
 * Receives a worker's data. AUService creates it by reflection through the (Context) constructor.
 */
public abstract class AUWorkerEvents<T> {

    public AUWorkerEvents(Context context) {
    }

    /**
     * @return false to end the worker as failed
     */
    public abstract boolean _OnData(T data, AUWorker<T> worker);
}
