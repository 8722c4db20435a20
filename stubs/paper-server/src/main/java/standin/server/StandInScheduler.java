/*
 * Stand-in for a Paper server's scheduler: sync tasks run on the main thread when the server
 * ticks (20 ticks a second when it runs on its own, stepped by hand in tests), async tasks on a
 * pool of other threads.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> pendingAsync = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async Task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, Math.max(1, delay), Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Future<?> future = submitAsync(task);
        return () -> future.cancel(false);
    }

    Future<?> submitAsync(Runnable task) {
        synchronized (pendingAsync) {
            Future<?> future = async.submit(() -> run(task));
            pendingAsync.add(future);
            return future;
        }
    }

    private synchronized BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    /**
     * Runs the sync tasks due in the next tick; tasks they schedule wait for a later tick.
     */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            run(task.runnable);
            synchronized (this) {
                if (task.period > 0) {
                    task.nextRun += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    /**
     * Waits until every async task submitted so far, and those they submit, has finished.
     */
    void awaitAsync() throws InterruptedException {
        while (true) {
            Future<?> future;
            synchronized (pendingAsync) {
                if (pendingAsync.isEmpty()) {
                    return;
                }
                future = pendingAsync.remove(0);
            }
            try {
                future.get();
            } catch (CancellationException | ExecutionException ignored) {
                // run() has already logged a failure, and a cancelled task has nothing to wait for.
            }
        }
    }

    void shutdown() {
        async.shutdownNow();
    }

    private void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            server.log(Level.WARNING, "A task generated an exception: " + e);
        }
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Runnable runnable, long nextRun, long period) {
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
