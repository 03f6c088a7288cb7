/*
 * Tests WorkerManager's queues, priorities, pause and resume, listener events and stopping.
 * Workers come from worker(), which uses latches to hold one running while others queue and
 * appends its name to a shared log. The log gives the order in which workers ran. Each test stops
 * its manager at the end so that no group thread outlives it.
 */
package se.altevel.androidutil.work;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.altevel.androidutil.work.WorkerManager.Priority;

@RunWith(RobolectricTestRunner.class)
public class WorkerManagerTest {

	private final List<String> log = new CopyOnWriteArrayList<>();

	/** Counts down started, waits for release, logs its name and counts down done; each latch may be null. */
	private WorkerManager.Worker worker(String name, CountDownLatch started, CountDownLatch release, CountDownLatch done) {
		return new WorkerManager.Worker(name) {
			@Override
			public void execute(WorkerManager.Worker worker, String threadName) {
				if (started != null) started.countDown();
				if (release != null) await(release);
				log.add(name);
				if (done != null) done.countDown();
			}
		};
	}

	private static void await(CountDownLatch latch) {
		try {
			// A latch not reached within 10 seconds fails the test instead of hanging it.
			assertTrue(latch.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test(timeout = 30000)
	public void queuedWorkersRunByPriority() {
		WorkerManager manager = new WorkerManager();
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1), done = new CountDownLatch(1);
		// "first" blocks on release, so everything added after it waits in the queue. The strict
		// order expected below relies on the group created by addWorker running one worker at a
		// time.
		manager.addWorker("order", worker("first", started, release, null));
		await(started);
		for (Priority priority : new Priority[] { Priority.Low, Priority.XLow, Priority.Medium, Priority.High, Priority.XHigh }) {
			manager.addWorker("order", worker(priority.name(), null, null, null), priority);
		}
		// "last" shares XLow with an earlier worker and must run after it, so equal priorities
		// keep their order of addition.
		manager.addWorker("order", worker("last", null, null, done), Priority.XLow);
		// Six queued workers are counted; "first" has already started and is not among them.
		assertEquals(6, manager.getWorkCount());
		release.countDown();
		await(done);
		assertEquals(List.of("first", "XHigh", "High", "Medium", "Low", "XLow", "last"), log);
		manager.stop();
	}

	@Test(timeout = 30000)
	public void aPausedGroupHoldsItsWorkAndTheListenerHearsEmptyOncePerBatch() throws Exception {
		WorkerManager manager = new WorkerManager();
		List<String> events = new CopyOnWriteArrayList<>();
		// An array holds the latch so the anonymous listener always reads the current one after it
		// is replaced.
		CountDownLatch[] executed = { new CountDownLatch(2) };
		manager.createGroup("group", 2, new WorkerManager.WorkerListener() {
			public void onWorkerAdded(String group, WorkerManager.Worker worker) { events.add("added " + worker); }
			public void onWorkerExecuted(String group, WorkerManager.Worker worker) { events.add("executed " + worker); executed[0].countDown(); }
			public void onEmpty(String group) { events.add("empty " + group); }
		});
		CountDownLatch started = new CountDownLatch(2), releaseLong = new CountDownLatch(1), releaseShort = new CountDownLatch(1);
		manager.addWorker("group", worker("long", started, releaseLong, null));
		manager.addWorker("group", worker("short", started, releaseShort, null));
		await(started);
		assertTrue(manager.hasWork("group"));

		// Both workers have already started, so pausing does not stop them; "short" finishes first
		// because it is released first.
		manager.pause("group");
		releaseShort.countDown();
		Thread.sleep(100);
		releaseLong.countDown();
		await(executed[0]);
		executed[0] = new CountDownLatch(1);
		manager.addWorker("group", worker("later", null, null, null));
		Thread.sleep(200);
		// "later" was added while paused and has not run after 200 ms.
		assertEquals(List.of("short", "long"), log);
		manager.resume("group");
		await(executed[0]);
		assertFalse(manager.hasWork());

		// onEmpty fires once per batch, when the queue drains and before the taken workers finish,
		// as the position of "empty group" ahead of the executions shows.
		assertEquals(List.of("added long", "added short", "empty group", "executed short", "executed long",
				"added later", "empty group", "executed later"), events);
		manager.stop();
	}

	@Test(timeout = 30000)
	public void aWorkerThatThrowsStillEndsItsBatch() throws Exception {
		WorkerManager manager = new WorkerManager();
		CountDownLatch empty = new CountDownLatch(1);
		manager.createGroup("failing", 1, new WorkerManager.WorkerListener() {
			public void onWorkerAdded(String group, WorkerManager.Worker worker) {}
			public void onWorkerExecuted(String group, WorkerManager.Worker worker) {}
			public void onEmpty(String group) { empty.countDown(); }
		});
		manager.addWorker("failing", new WorkerManager.Worker("throws") {
			@Override
			public void execute(WorkerManager.Worker worker, String threadName) {
				throw new IllegalStateException("failed");
			}
		});
		// The thrown exception must not keep the group from reporting empty.
		await(empty);
		assertFalse(manager.hasWork("failing"));
		manager.stop();
	}

	@Test(timeout = 30000)
	public void aPausedGroupsThreadEndsWhenItIsStopped() throws Exception {
		WorkerManager manager = new WorkerManager();
		manager.createGroup("paused", 1);
		manager.pause("paused");
		Thread.sleep(200);
		Thread thread = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("paused#1-")).findFirst().get();
		manager.stop();
		thread.join(5000);
		// stop must end the thread even though the group is paused.
		assertFalse(thread.isAlive());
	}
}
