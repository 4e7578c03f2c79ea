/*
 * Builds named thread pools and provides helpers to wait on and stop them. The factory methods
 * build JDK pools with BasicThreadFactory naming patterns and install a rejection handler that
 * logs instead of throwing. For the single-thread pool they also add a wrapper that shuts the pool
 * down when finalized. NamedExecutorService wraps each submitted task so that it logs start, end
 * and duration and renames the running thread while it runs. shutdownExecutor unwraps one
 * delegating layer to read the naming pattern for its log lines, then calls shutdownNow and
 * optionally waits. awaitFuture bounds a wait and cancels the task on timeout.
 */
package com.evvera.common.utils;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class TaskExecutors {

    private static final Logger logger = Logger.getLogger(NetFileUtils.class.getName());

    /**
     * Forwards every ExecutorService call unchanged to the wrapped executor, so subclasses
     * override only what they change. getDelegate lets shutdownExecutor reach the inner pool.
     */
    private static class DelegatingExecutorService implements ExecutorService {

        private final ExecutorService delegate;

        public DelegatingExecutorService(ExecutorService delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            delegate.execute(command);
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return delegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }

        @Override
        public Future<?> submit(Runnable task) {
            return delegate.submit(task);
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            return delegate.submit(task);
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            return delegate.submit(task, result);
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
            return delegate.invokeAll(tasks);
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.invokeAll(tasks, timeout, unit);
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
            return delegate.invokeAny(tasks);
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return delegate.invokeAny(tasks, timeout, unit);
        }

        public ExecutorService getDelegate() {
            return delegate;
        }
    }

    /**
     * Calls shutdown on the inner pool when the garbage collector finalizes this wrapper, so an
     * unreachable single-thread pool lets its worker exit after queued tasks. Callers therefore
     * have to keep this wrapper, not the inner pool, referenced while using it.
     */
    private static class ShutdownOnFinalizeExecutorService extends DelegatingExecutorService {

        ShutdownOnFinalizeExecutorService(ExecutorService delegate) {
            super(delegate);
        }

        @Override
        protected void finalize() {
            super.shutdown();
        }
    }

    public static class NamedExecutorService extends DelegatingExecutorService {

        public NamedExecutorService(ExecutorService delegate) {
            super(delegate);

            // Only a ThreadPoolExecutor delegate gets this handler, and it replaces any handler
            // set earlier. Because it logs rather than throws, a rejected submit still returns a
            // Future whose task never runs.
            if (delegate instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) delegate).setRejectedExecutionHandler((r, executor) -> {
                    String name = "<unknown>";
                    if (r instanceof LoggingCallable) {
                        LoggingCallable loggingCallable = (LoggingCallable) r;
                        name = loggingCallable.name;
                    }

                    logger.warning(String.format("task: execution rejected (shutdown: %s): %s", executor.isShutdown(), name));
                });
            }
        }

        /**
         * Wraps a task so that it logs and renames the thread. A name ending in ".nolog" turns
         * logging off and has that suffix removed, e.g. "scan.nolog" runs silently as "scan".
         */
        private static class LoggingCallable<V> implements Callable<V> {
            private final boolean logging;
            private final String name;
            private final Callable<V> task;

            public LoggingCallable(String name, Callable<V> task) {

                if (name.endsWith(".nolog")) {
                    logging = false;
                    this.name = name.substring(0, name.length() - ".nolog".length());
                } else {
                    logging = true;
                    this.name = name;
                }

                this.task = task;
            }

            @Override
            public V call() throws Exception {
                Stopwatch stopwatch = new Stopwatch();
                if (logging) {
                    logger.info(String.format("task: start: %s", name));
                }

                Thread thread = Thread.currentThread();

                // The original name is restored in finally, so a pooled thread reused for the next
                // task does not keep this task's name, even when the task throws.
                String origName = thread.getName();
                try {
                    thread.setName(origName + ": " + name);
                    return task.call();
                } finally {
                    thread.setName(origName);
                    if (logging) {
                        logger.info(String.format(Locale.ROOT, "task: end%s, %dms: %s", thread.isInterrupted() ? " interrupted " : "", stopwatch.getElapsedMillis(), name));
                    }
                }
            }
        }

        /**
         * The Future is discarded, so an exception thrown by the task is captured there and never
         * reaches the caller.
         */
        public void executeRunnable(String name, Runnable task) {
            submitRunnable(name, task);
        }

        /**
         * Adapts the Runnable to a Callable returning null, so it goes through the same naming and
         * logging path as submitCallable.
         */
        public Future<Void> submitRunnable(String name, Runnable task) {
            Callable<Void> callable = () -> {
                task.run();
                return null;
            };

            return submitCallable(name, callable);
        }

        public <V> Future<V> submitCallable(String name, Callable<V> task) {
            LoggingCallable<V> loggingCallable = new LoggingCallable<>(name, task);
            return submit(loggingCallable);
        }
    }

    /**
     * One worker with an unbounded queue runs tasks one at a time in submission order. The name is
     * passed as the naming pattern as is.
     */
    public static ExecutorService newSingleThreadExecutor(String name) {
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new BasicThreadFactory.Builder().namingPattern(name).build());

        return new ShutdownOnFinalizeExecutorService(withRejectionLogging(executorService));
    }

    /**
     * Appends " #%d" so BasicThreadFactory numbers each new thread, e.g. name "io" gives threads
     * "io #1", "io #2".
     */
    public static ExecutorService newCachedThreadPool(String name) {
        return withRejectionLogging(Executors.newCachedThreadPool(new BasicThreadFactory.Builder().namingPattern(name + " #%d").build()));
    }

    public static ScheduledExecutorService newScheduledExecutor(String name) {
        ThreadFactory threadFactory = new BasicThreadFactory.Builder()
                .namingPattern(name)
                .build();
        // ScheduledThreadPoolExecutor is a ThreadPoolExecutor, so it also gets the logging
        // rejection handler. It has one core thread, so scheduled tasks run one at a time.
        return withRejectionLogging(new ScheduledThreadPoolExecutor(1, threadFactory));
    }

    /**
     * Returns the executor it was given, so it can wrap a constructor call inline. Anything that
     * is not a ThreadPoolExecutor, including the delegating wrappers here, is returned untouched.
     */
    public static <T extends ExecutorService> T withRejectionLogging(T executor) {
        if (executor instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) executor).setRejectedExecutionHandler((r, e) ->
                    logger.warning(String.format("task: execution rejected (is shutdown: %s)", e.isShutdown())));
        }

        return executor;
    }

    /**
     * A failure inside the task becomes an unchecked RuntimeException wrapping the
     * ExecutionException, and a cancellation becomes an InterruptedException. On timeout the task
     * is cancelled with interruption before the TimeoutException is rethrown. An interruption of
     * the waiting thread itself propagates without cancelling the task.
     */
    public static <V> V awaitFuture(String description, Future<V> future, long timeoutMs) throws InterruptedException, TimeoutException {
        V value;
        try {
            logger.info(String.format(Locale.ROOT, "task: waiting for completion (timeout: %d ms)...: %s", timeoutMs, description));
            value = future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (CancellationException e) {
            logger.info(String.format("task: canceled: %s", description));
            throw new InterruptedException(e.toString());
        } catch (TimeoutException e) {
            logger.info(String.format("task: timeout: %s", description));
            future.cancel(true);
            throw e;
        }
        return value;
    }

    public static boolean shutdownExecutor(ExecutorService executorService, long timeoutMs) {
        String name = "<unknown>";
        ExecutorService inner = executorService;
        if (inner == null) {
            return true;
        }

        // Unwraps one level only; if the inner object is not a ThreadPoolExecutor with a
        // BasicThreadFactory, the logged name stays "<unknown>".
        if (inner instanceof DelegatingExecutorService) {
            inner = ((DelegatingExecutorService) inner).getDelegate();
        }

        if (inner instanceof ThreadPoolExecutor) {
            ThreadFactory threadFactory = ((ThreadPoolExecutor) inner).getThreadFactory();
            if (threadFactory instanceof BasicThreadFactory) {
                name = ((BasicThreadFactory) threadFactory).getNamingPattern();
            }
        }

        Stopwatch stopwatch = new Stopwatch();
        logger.info(String.format("task: shutting down executor '%s'", name));
        // shutdownNow interrupts running tasks and drops queued ones. A timeout of zero or less
        // then returns true at once, without checking that the pool actually terminated.
        executorService.shutdownNow();
        if (timeoutMs <= 0) {
            return true;
        }

        logger.info(String.format(Locale.ROOT, "task: waiting for executor '%s' to terminate (timeout: %d ms)...", name, timeoutMs));
        try {
            if (executorService.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
                logger.info(String.format(Locale.ROOT, "task: executor '%s' terminated in %d ms", name, stopwatch.getElapsedMillis()));
                return true;
            }
            logger.warning(String.format("task: executor '%s' termination timeouted", name));
        } catch (InterruptedException ex) {
            logger.warning(String.format("task: executor '%s' termination interrupted", name));
            // Restores the interrupt flag cleared by the caught exception so callers can still see
            // the interruption. Both this case and a timeout return false.
            Thread.currentThread().interrupt();
        }

        return false;
    }
}
