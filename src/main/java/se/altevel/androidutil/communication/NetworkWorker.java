/*
 * Base for background network jobs run by a WorkerManager: execute hands the work to the
 * subclass's executeNetwork. On IOException the same instance is queued again in the group of the
 * worker passed in. retryCount is kept on the instance, so it survives the re-queue and caps the
 * job at three attempts before the error listener is told of a NETWORK failure.
 */
package se.altevel.androidutil.communication;

import android.util.Log;

import java.io.IOException;

import se.altevel.androidutil.work.WorkerManager;

public abstract class NetworkWorker extends WorkerManager.Worker {

    private final WorkerManager workerManager;
    private final OnErrorListener errorListener;
    private int retryCount;
    // The cached request the first try stored; the retries keep it instead of storing another.
    CachedRequest cachedRequest;
    private static final String TAG = NetworkWorker.class.getName();

    public NetworkWorker(WorkerManager workerManager, String workerName,
                         OnErrorListener errorListener) {
        super(workerName);
        this.workerManager = workerManager;
        this.errorListener = errorListener;
    }

    @Override
    public void execute(WorkerManager.Worker worker, String threadName) {

        try {
            executeNetwork(worker);
        } catch (IOException e) {
            // Trace: the first failure makes retryCount 1 and re-queues, the second makes it 2 and
            // re-queues, and the third makes it 3 and goes to onError; the count is never reset.
            retryCount++;
            if (retryCount < 3) {
                // Retry up to two times, then we call onError
                Log.e(TAG, "Error (With retry #" + retryCount + ") -" + e.getMessage(), e);
                workerManager.addWorker(worker.getGroup(), this);
            } else {
                Log.e(TAG, "Error (No retry) -" + e.getMessage(), e);
                if (errorListener != null) {
                    errorListener.onError(e.getMessage(), OnErrorListener.Error.NETWORK);
                }
            }
        }
    }

    abstract void executeNetwork(WorkerManager.Worker worker) throws IOException;

}
