/*
 * Tests the TaskExecutor singleton under Robolectric: tasks passed to execute run in order on a
 * single background thread, cancelAndShutdown lets a running task finish and leaves the executor
 * accepting work, and the static shutdownExecutor stops a pool stuck in a blocking wait and
 * accepts null.
 */
package cn.jiguang.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    @Test
    public void executeRunsTasksInOrderOnWorkerThread() throws Exception {
        // These are copy-on-write lists because the worker thread writes to them while the test
        // thread reads them.
        List<Integer> order = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            final int n = i;
            TaskExecutor.getInstance().execute(() -> {
                order.add(n);
                threads.add(Thread.currentThread());
                done.countDown();
            });
        }
        // The wait is bounded, so a stuck executor fails the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 1, 2), order);
        assertNotSame(Thread.currentThread(), threads.get(0));
        // One distinct thread across all three tasks shows that they share a single worker.
        assertEquals(1, new HashSet<>(threads).size());
    }

    @Test
    public void cancelAndShutdownWaitsForRunningTaskAndExecuteRunsAgain() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean finished = new AtomicBoolean();
        TaskExecutor.getInstance().execute(() -> {
            started.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Returning early on interrupt leaves finished false, so the later check also
                // shows that the task was not interrupted.
                return;
            }
            finished.set(true);
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        TaskExecutor.getInstance().cancelAndShutdown();
        // This is read right after cancelAndShutdown returns, so it passes only if that call
        // blocked until the 300 ms sleep ended.
        assertTrue(finished.get());

        CountDownLatch again = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(again::countDown);
        assertTrue(again.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void shutdownExecutorStopsExecutorWithEndlessTask() throws Exception {
        ExecutorService service = Executors.newSingleThreadExecutor();
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean interrupted = new AtomicBoolean();
        service.execute(() -> {
            started.countDown();
            try {
                // The latch is never counted down, so only an interrupt can end this task.
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                interrupted.set(true);
            }
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        TaskExecutor.shutdownExecutor(service);
        assertTrue(service.awaitTermination(5, TimeUnit.SECONDS));
        // This passes only if shutdownExecutor interrupted the running task.
        assertTrue(interrupted.get());

        // A null executor must return without throwing.
        TaskExecutor.shutdownExecutor(null);
    }
}
