/*
 * Repeats, 200 times, the addition of a single worker to a group that the addition itself creates,
 * and waits up to two seconds each time for the worker to run, so that a worker added while the
 * new thread is checking its empty queue is caught going unrun.
 */
package se.altevel.androidutil.work;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerWakeUpTest {

    /** A worker added while the group's new thread finds its queue empty must still run. */
    @Test
    public void aWorkerAddedToANewGroupAlwaysRuns() throws Exception {
        for (int i = 0; i < 200; i++) {
            WorkerManager manager = new WorkerManager();
            CountDownLatch done = new CountDownLatch(1);
            manager.addWorker("group", new WorkerManager.Worker("worker") {
                @Override
                public void execute(WorkerManager.Worker worker, String threadName) {
                    done.countDown();
                }
            });
            assertTrue("worker " + i + " never ran", done.await(2, TimeUnit.SECONDS));
            manager.stop();
        }
    }
}
