/*
 * Runs queued Worker tasks on named groups of background threads, each group holding high, medium
 * and low priority queues. WorkerManager maps group names to WorkerGroups and creates them on
 * first use. Each group starts its ManagedThreads as soon as it is built. addWorker notifies the
 * listener, queues the worker and wakes every thread of the group; each thread then takes the next
 * worker in priority order, executes it and reports back, and the group fires onEmpty when a busy
 * period ends. stop clears the queues, stops the threads and discards every group.
 */
package se.altevel.androidutil.work;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorkerManager {

    /**
     * Declaration order is what addWorker compares against Medium: XHigh and High sort before it
     * and go to the high queue, Low and XLow sort after it and go to the low queue.
     */
    public enum Priority { XHigh, High, Medium, Low, XLow }
    private final static String defaultGroupName = "default_worker_group";
    /**
     * Keyed by group name; entries are added by getOrCreateGroup and removed only when stop clears
     * the whole map.
     */
    private final HashMap<String, WorkerGroup> groups = new HashMap<>();

    /**
     * If a group with this name already exists it is returned unchanged, so numThreads is ignored,
     * for example after an earlier addWorker created it with one thread.
     */
    public void createGroup(String workerGroupName, int numThreads) {
        getOrCreateGroup(workerGroupName, numThreads, null, WorkerManager.Priority.Medium);
    }

    public void createGroup(String workerGroupName, int numThreads, final WorkerListener listener) {
        getOrCreateGroup(workerGroupName, numThreads, listener, WorkerManager.Priority.Medium);
    }

    public void addWorker(Worker worker) {
        // The default group gets five threads, but only when this call is the one that creates it.
        WorkerGroup defaultGroup = getOrCreateGroup(defaultGroupName, 5, null, WorkerManager.Priority.Medium);
        defaultGroup.addWorker(worker);
    }

    public void addWorker(String workerGroupName, Worker worker) {
        // A group first created here gets a single thread and no listener.
        WorkerGroup workerGroup = getOrCreateGroup(workerGroupName, 1, null, WorkerManager.Priority.Medium);
        workerGroup.addWorker(worker);
    }

    /**
     * The priority only decides the queue and position of this worker; it does not change how the
     * group is created.
     */
    public void addWorker(String workerGroupName, Worker worker, WorkerManager.Priority priority) {
        WorkerGroup workerGroup = getOrCreateGroup(workerGroupName, 1, null, priority);
        workerGroup.addWorker(worker, priority);
    }

    /**
     * True while any group has a queued worker or a thread in the middle of executing one.
     */
    public boolean hasWork() {
        if(!groups.isEmpty()) {
            for (WorkerGroup group : groups.values()) {
                if (group.hasWork())
                    return true;
            }
        }
        return false;
    }

    public boolean hasWork(String workerGroupName) {
        WorkerGroup group = groups.get(workerGroupName);
        return (group != null && group.hasWork());
    }

    /**
     * Counts queued workers only; a worker already taken by a thread is no longer in any queue.
     */
    public int getWorkCount() {
        int count = 0;
        if(!groups.isEmpty()) {
            for (WorkerGroup group : groups.values()) {
                count += group.getWorkCount();
            }
        }
        return count;
    }

    /**
     * After this the map is empty, so a later addWorker builds a fresh group with newly started
     * threads.
     */
    public void stop() {
        for(WorkerGroup group : groups.values()) {
            group.stop();
        }
        groups.clear();
    }

    /**
     * Paused threads finish the worker they are running, then wait; queued workers stay in place.
     */
    public void pause() {
        for(WorkerGroup group : groups.values()) {
            group.pause();
        }
    }

    public void pause(String workerGroupName) {
        WorkerGroup group = groups.get(workerGroupName);
        if(group != null)
            group.pause();
    }

    public void resume() {
        for(WorkerGroup group : groups.values()) {
            group.resume();
        }
    }

    public void resume(String workerGroupName) {
        WorkerGroup group = groups.get(workerGroupName);
        if(group != null)
            group.resume();
    }




    /**
     * numThreads and listener take effect only when the group is created here.
     */
    private WorkerGroup getOrCreateGroup(String workerGroupName, int numThreads, final WorkerListener listener, Priority priority) {
        WorkerGroup group = groups.get(workerGroupName);
        if (group == null) {
            group = new WorkerGroup(workerGroupName, numThreads, listener);
            groups.put(workerGroupName, group);
        }
        return group;
    }




    /**
     * Queues are created lazily, so a null queue means that priority band was never used in this
     * group.
     */
    private static class WorkerGroup {
        private static final String tag = WorkerGroup.class.getName();

        private final String groupName;
        private final WorkerListener listener;
        private final List<ManagedThread> threads;
        /**
         * Set false by addWorker and back to true by reportDone, so onEmpty fires once per busy
         * period rather than after every worker.
         */
        private boolean idle;
        private CopyOnWriteArrayList<Worker> highQueue;
        private CopyOnWriteArrayList<Worker> mediumQueue;
        private CopyOnWriteArrayList<Worker> lowQueue;

        /**
         * Each ManagedThread starts its own thread in its constructor, so the group is running as
         * soon as it exists.
         */
        public WorkerGroup(String workerGroupName, int numThreads, WorkerListener listener) {
            Log.i(tag, "Creating new worker-group " + workerGroupName + " with " + numThreads + " threads");
            this.groupName = workerGroupName;
            this.listener = listener;
            this.idle = true;

            this.threads = new ArrayList<>();
            for(int i=0; i<numThreads; i++) {
                this.threads.add(new ManagedThread(this, workerGroupName + "#" + (i + 1)));
            }
        }

        /**
         * Also checks the threads, so a worker that is still executing keeps the group busy after
         * its queue has emptied.
         */
        public boolean hasWork() {
            if(highQueue != null && !highQueue.isEmpty())
                return true;
            if(mediumQueue != null && !mediumQueue.isEmpty())
                return true;
            if(lowQueue != null && !lowQueue.isEmpty())
                return true;
            for (ManagedThread thread : this.threads) {
                if(!thread.isIdle())
                    return true;
            }
            return false;
        }

        public int getWorkCount() {
            int count = 0;
            if(highQueue != null) {
                count += highQueue.size();
            }
            if(mediumQueue != null) {
                count += mediumQueue.size();
            }
            if(lowQueue != null) {
                count += lowQueue.size();
            }
            return count;
        }

        /**
         * Threads only get the stop flag, so a worker being executed runs to completion and its
         * thread exits afterwards.
         */
        public void stop() {
            if(this.highQueue != null)
                this.highQueue.clear();
            if(this.mediumQueue != null)
                this.mediumQueue.clear();
            if(this.lowQueue != null)
                this.lowQueue.clear();
            for (ManagedThread thread : this.threads) {
                thread.stop();
            }
        }

        public void resume() {
            for (ManagedThread thread : this.threads) {
                thread.start();
            }
        }

        public void pause() {
            for (ManagedThread thread : this.threads) {
                thread.pause();
            }
        }

        /**
         * Only a worker still waiting in a queue is affected; one a thread has already taken keeps
         * running.
         */
        public void cancel(Worker worker) {
            if(this.highQueue != null)
                this.highQueue.remove(worker);
            if(this.mediumQueue != null)
                this.mediumQueue.remove(worker);
            if(this.lowQueue != null)
                this.lowQueue.remove(worker);
        }

        public void addWorker(Worker worker) {
            addWorker(worker, WorkerManager.Priority.Medium);
        }

        private WorkerListener getListener() {
            return listener;
        }

        private String getGroupName() {
            return groupName;
        }

        /**
         * Synchronized with takeNextWorker, so lazy queue creation and insertion never interleave
         * with a take. The listener is called under this lock, before the worker is queued.
         */
        synchronized public void addWorker(Worker worker, WorkerManager.Priority priority) {
            if(this.listener != null) {
                this.listener.onWorkerAdded(this.groupName, worker);
            }
            worker.setGroup(this);

            CopyOnWriteArrayList<Worker> queue = null;
            if (priority.compareTo(Priority.Medium) < 0) {
                if(this.highQueue == null) {
                    this.highQueue = new CopyOnWriteArrayList<>();
                }
                queue = highQueue;
            } else if (priority.compareTo(Priority.Medium) > 0) {
                if(this.lowQueue == null) {
                    this.lowQueue = new CopyOnWriteArrayList<>();
                }
                queue = lowQueue;
            } else {
                if(this.mediumQueue == null) {
                    this.mediumQueue = new CopyOnWriteArrayList<>();
                }
                queue = mediumQueue;
            }

            // XHigh and Low go to the front of their queue
            if (priority == Priority.XHigh || priority == Priority.Low) {
                // Example: highQueue [A(High)] plus B(XHigh) gives [B, A]; lowQueue [D(XLow)] plus
                // C(Low) gives [C, D].
                queue.add(0, worker);
            } else {
                queue.add(worker);
            }

            this.idle = false;
            // Every thread is woken; threads that find the queues empty go back to waiting.
            for (ManagedThread thread : this.threads) {
                thread.wakeUp();
            }
        }

        @Override
        public String toString() {
            return groupName;
        }

        /**
         * Strict order: medium is read only when high is null or empty, and low only when both
         * are. The head of the chosen queue is removed and returned.
         */
        synchronized private Worker takeNextWorker() {
            CopyOnWriteArrayList<Worker> queue = this.highQueue;
            if(queue == null || queue.isEmpty()) {
                queue = this.mediumQueue;
                if(queue == null || queue.isEmpty()) {
                    queue = this.lowQueue;
                }
            }
            if(queue == null || queue.isEmpty())
                return null;
            return queue.remove(0);
        }

        /**
         * Called by a worker thread after it has set its own idle flag, so hasWork no longer
         * counts that thread as busy.
         */
        protected void reportDone(Worker worker) {
            if(!this.hasWork() && !this.idle) {
                if(this.listener != null) {
                    this.listener.onEmpty(this.groupName);
                }
                this.idle = true;
            }
        }
    }

    private static final class ManagedThread implements Runnable {
        private static final String tag = ManagedThread.class.getName();
        /**
         * A worker whose run takes longer than this many milliseconds is logged as a warning, for
         * example 12000 ms.
         */
        public static final int slowTaskThresholdMs = 10000;

        private final WorkerGroup group;
        private final String threadName;
        /**
         * Null before start and after stop or after the run loop exits; start creates a new thread
         * only while it is null.
         */
        private Thread thread;
        private boolean stopped;
        private boolean paused;
        private boolean idle;
        /**
         * Records a wakeUp that arrived while the thread was not waiting, so the next empty take
         * does not sleep through new work.
         */
        private boolean woken;

        private ManagedThread(WorkerGroup group, String threadName) {
            this.group = group;
            this.threadName = threadName;
            start();
        }

        private boolean isIdle() {
            return idle;
        }

        /**
         * Either starts a new thread or, if one exists and is paused, clears paused and notifies
         * it; a running thread is left as it is.
         */
        synchronized private void start() {
            if(this.thread == null) {
                Log.i(tag, threadName + "-thread is being started");
                this.stopped = false;
                this.paused = false;
                this.idle = true;
                this.thread = new Thread(this, threadName + "-" + tag);
                this.thread.start();
            } else if(this.paused) {
                Log.i(tag, threadName + "-thread is being resumed");
                this.paused = false;
                this.idle = true;
                this.notifyAll();
            }
        }

        synchronized private void pause() {
            if(this.thread != null) {
                Log.i(tag, threadName + "-thread is being paused");
                this.paused = true;
                this.idle = true;
                this.notifyAll();
            }
        }

        /**
         * Clearing the reference does not interrupt the thread: run sees stopped at its next check
         * and exits.
         */
        synchronized private void stop() {
            if(this.thread != null) {
                Log.i(tag, threadName + "-thread is being stopped");
                this.stopped = true;
                this.idle = true;
                this.notifyAll();
                this.thread = null;
            }
        }

        synchronized private void wakeUp() {
            this.woken = true;
            this.notifyAll();
        }

        @Override
        public String toString() {
            return threadName;
        }

        @Override
        public void run() {
            // Exceptions from a worker are caught below, so one failing worker does not end the
            // thread.
            while(!stopped) {
                Worker worker = null;
                try {
                    while (worker == null && !stopped) {
                        // Rechecked after every wake-up, so notifyAll() releases the loop only
                        // once resume has cleared paused or stop has set stopped.
                        while (paused && !stopped) {
                            synchronized (this) {
                                wait();
                            }
                        }
                        worker = group.takeNextWorker();
                        if (worker == null && !stopped) {
                            synchronized (this) {
                                // Sleeps until addWorker, stop or pause calls notifyAll(), unless
                                // addWorker woke it after the empty take above.
                                if (!woken) {
                                    wait();
                                }
                                woken = false;
                            }
                        }
                    }

                    if(worker != null) {
                        // The time measured covers execute and reportDone, which may include the
                        // listener's onEmpty callback.
                        long before = System.currentTimeMillis();

                        // Thread counts as busy while the worker executes, and is done even
                        // when execute throws
                        this.idle = false;
                        try {
                            worker.execute(worker, threadName);
                        } finally {
                            this.idle = true;
                            group.reportDone(worker);
                        }
                        long totalRunTime = System.currentTimeMillis() - before;
                        if(totalRunTime > slowTaskThresholdMs) {
                            Log.w(tag, worker + " takes " + totalRunTime + "ms to execute");
                        }

                        // Reached only when execute returns normally; if it throws, the finally
                        // block still reports done, but the exception goes to the catch below and
                        // this callback is skipped. onEmpty for the last worker can arrive before
                        // its onWorkerExecuted.
                        WorkerListener listener = group.getListener();
                        if(listener != null) {
                            listener.onWorkerExecuted(group.getGroupName(), worker);
                        }
                    }
                } catch(Exception ex) {
                    Log.e(tag, "run", ex);
                }
            }

            // Clearing the reference lets a later start create a new thread.
            this.thread = null;
            if(this.stopped)
                Log.e(tag, threadName + "-thread has stopped");
        }
    }




    /**
     * onWorkerAdded runs on the thread that calls addWorker; onWorkerExecuted and onEmpty run on
     * the group's worker threads.
     */
    public interface WorkerListener {
        void onWorkerAdded(String workerGroup, Worker worker);
        void onWorkerExecuted(String workerGroup, Worker worker);
        void onEmpty(String workerGroup);
    }




    public abstract static class Worker {
        private final String name;
        /**
         * Set by WorkerGroup.addWorker, so it is null until the worker has been queued.
         */
        private WorkerGroup group;

        public Worker(String name) {
            this.name = name;
        }

        private void setGroup(WorkerGroup group) {
            this.group = group;
        }

        public String getGroup() {
            return group != null ? group.getGroupName() : null;
        }

        /**
         * Removes the worker only from queues; it has no effect once a thread has taken it or if
         * it was never added.
         */
        public void cancel() {
            if(this.group != null)
                this.group.cancel(this);
        }

        /**
         * Called on a worker thread with the worker itself and that thread's name, for example
         * "default_worker_group#1".
         */
        public abstract void execute(Worker worker, String threadName);

        @Override
        public String toString() {
            return name;
        }
    }
}
