// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server's threads: ONE server thread working through a queue (console lines, player
 * commands, global, entity and Bukkit tasks), a pool for async tasks and a timer for delays and
 * fixed-rate tasks. A stand-in has no ticks: a tick is 50 ms of wall time where a delay is asked
 * for in ticks.
 */
final class Scheduler implements AsyncScheduler, GlobalRegionScheduler, BukkitScheduler {

    static final long TICK_MILLIS = 50;

    private final Logger log;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread serverThread;
    private final ExecutorService pool;
    private final ScheduledExecutorService timer;
    // Every task not yet run (or still repeating), so cancelTasks can find a plugin's tasks.
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    Scheduler(Logger log) {
        this.log = log;
        serverThread = new Thread(this::work, "Server thread");
        pool = Executors.newCachedThreadPool(daemons("Async pool"));
        timer = Executors.newScheduledThreadPool(2, daemons("Timer"));
        serverThread.start();
    }

    private static ThreadFactory daemons(String name) {
        AtomicInteger count = new AtomicInteger();
        return work -> {
            Thread thread = new Thread(work, name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** The server thread's loop: runs queued work until stopped and drained. */
    private void work() {
        while (running || !queue.isEmpty()) {
            try {
                Runnable next = queue.poll(100, TimeUnit.MILLISECONDS);
                if (next != null) next.run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                log.log(Level.SEVERE, "A task on the server thread failed", e);
            }
        }
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues work for the server thread. */
    void submit(Runnable work) {
        queue.add(work);
    }

    /** Runs work on the server thread and waits for it; at once when already on it. */
    <T> T call(Callable<T> work) {
        if (isPrimaryThread()) {
            try {
                return work.call();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!serverThread.isAlive()) throw new IllegalStateException("The server thread has stopped");
        FutureTask<T> task = new FutureTask<>(work);
        submit(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the server thread", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Runs work on the server thread after {@code ticks} (none: next in the queue). */
    void later(long ticks, Runnable work) {
        if (ticks <= 0) {
            submit(work);
        } else {
            timer.schedule(() -> submit(work), ticks * TICK_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /** A tracked task of a plugin, whose body runs unless cancelled first. */
    Task task(Plugin plugin) {
        requireEnabled(plugin);
        Task task = new Task(plugin);
        tasks.add(task);
        return task;
    }

    // Paper refuses tasks from a plugin that is not enabled.
    private static void requireEnabled(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled: "
                + plugin.getName());
        }
    }

    // --- AsyncScheduler ---

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> work) {
        Task task = task(plugin);
        pool.execute(() -> task.once(() -> work.accept(task)));
        return task;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> work, long initialDelay,
                                        long period, TimeUnit unit) {
        if (period <= 0) throw new IllegalArgumentException("Period must be above zero");
        Task task = task(plugin);
        task.future = timer.scheduleAtFixedRate(() -> task.again(() -> work.accept(task)),
            Math.max(0, initialDelay), period, unit);
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) task.cancel();
        }
    }

    // --- GlobalRegionScheduler ---

    @Override
    public void execute(Plugin plugin, Runnable work) {
        Task task = task(plugin);
        submit(() -> task.once(work));
    }

    // --- BukkitScheduler ---

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable work) {
        Task task = task(plugin);
        submit(() -> task.once(work));
        return task;
    }

    /** Ends the threads: the server thread after what is queued, the pool after a short wait. */
    void shutdown() {
        for (Task task : tasks) task.cancel();
        running = false;
        if (!isPrimaryThread()) {
            try {
                serverThread.join(TimeUnit.SECONDS.toMillis(10));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        timer.shutdownNow();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /** One plugin's task; the same object serves Paper's and Bukkit's task types. */
    final class Task implements ScheduledTask, BukkitTask {
        private final Plugin plugin;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        private Task(Plugin plugin) {
            this.plugin = plugin;
        }

        /** Runs the body of a one-shot task, unless cancelled, then forgets the task. */
        void once(Runnable body) {
            try {
                if (!cancelled) body.run();
            } catch (Throwable e) {
                log.log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing a task", e);
            } finally {
                tasks.remove(this);
            }
        }

        // A repeating run; a failure is logged and the task keeps its schedule.
        private void again(Runnable body) {
            try {
                if (!cancelled) body.run();
            } catch (Throwable e) {
                log.log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing a task", e);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            Future<?> repeating = future;
            if (repeating != null) repeating.cancel(false);
            tasks.remove(this);
        }
    }
}
