/*
 * Holds one process-wide pair of single-threaded executors, created together with the eagerly
 * built instance, for background work. execute hands tasks to the plain executor one at a time and
 * replaces it if it was shut down. cancelAndShutdown cancels tracked scheduled futures and stops
 * both executors. shutdownExecutor is a static helper that stops any given ExecutorService in two
 * bounded steps.
 */
package cn.jiguang.thread;

import cn.jiguang.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    private static final String[] strings;
    private static TaskExecutor instance;
    /**
     * Weak references let finished futures be collected; entries already cleared are skipped
     * during cancellation.
     */
    private ArrayList<WeakReference<ScheduledFuture<?>>> futures;
    private ExecutorService executor;
    private ScheduledExecutorService scheduledExecutor;
    /**
     * How long cancelAndShutdown waits for each executor, so the call can block for up to twice
     * this many seconds.
     */
    private long timeoutSeconds;

    // Decodes the string table by XOR-ing each char with a repeating five-value key
    static {
        String[] tmp = new String[8];
        for (int index = 0; index < tmp.length; index++) {
            char[] chars = "".toCharArray();
            int length = chars.length;
            int pos = 0;
            while (pos < length) {
                chars[pos] ^= pos % 5 == 0 ? 80 : pos % 5 == 1 ? 125 : pos % 5 == 2 ? 126 : pos % 5 == 3 ? 7 : 96;
                pos++;
            }
            tmp[index] = new String(chars).intern();
        }
        strings = tmp;
        // Built after strings is filled, since every method logs through that table.
        instance = new TaskExecutor();
    }

    private TaskExecutor() {
        futures = new ArrayList<>();
        executor = Executors.newSingleThreadExecutor();
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        timeoutSeconds = 5;
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    /**
     * Asks for an orderly stop first, then forces one, waiting at most 100 ms after each.
     */
    public static void shutdownExecutor(ExecutorService executorService) {
        Logger.debug(strings[0], strings[7]);
        if (executorService == null) {
            Logger.info(strings[0], strings[4]);
            return;
        }
        try {
            executorService.shutdown();
            if (!executorService.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    Logger.debug(strings[0], strings[3]);
                }
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Logger.debug(strings[0], strings[5]);
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // still see it.
            Thread.currentThread().interrupt();
        }
        Logger.debug(strings[0], strings[6]);
    }

    /**
     * Synchronized so two callers cannot both replace a shut-down executor and lose each other's
     * tasks.
     */
    public final synchronized void execute(Runnable runnable) {
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            // A rejected task is logged and dropped; the caller gets no exception.
            Logger.error(strings[0], strings[1] + e);
        }
    }

    public final void cancelAndShutdown() {
        try {
            for (WeakReference<ScheduledFuture<?>> weakReference : futures) {
                ScheduledFuture<?> scheduledFuture = weakReference.get();
                if (scheduledFuture != null) {
                    // Passing false lets a task already running finish instead of interrupting it.
                    scheduledFuture.cancel(false);
                }
            }
            futures.clear();
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            if (!scheduledExecutor.isShutdown()) {
                scheduledExecutor.shutdown();
            }
            executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
            scheduledExecutor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);

        } catch (Exception e) {
            // Also catches the interrupt from either wait, after which the second executor may not
            // have been awaited.
            Logger.warn(strings[0], strings[2] + e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
