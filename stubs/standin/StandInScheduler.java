// Stand-in server, not an API type: the stand-in server's scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks by server ticks: sync ones on the ticking thread, async ones on daemon workers.
 * A task runs at the earliest on the tick after it was scheduled, but for the async scheduler's
 * runNow. Serves Bukkit's scheduler and Paper's global region and async schedulers alike; those
 * take time units, counted as ticks of 50 ms.
 */
public class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StandIn-async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /** A scheduled task; a period of 0 or less runs it once. */
    final class Task implements BukkitTask, ScheduledTask {
        private final Consumer<ScheduledTask> body;
        private final boolean async;
        private final long period;
        private long due;

        Task(Consumer<ScheduledTask> body, boolean async, long delay, long period) {
            this.body = body;
            this.async = async;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        void run() {
            body.accept(this);
        }
    }

    synchronized Task schedule(Consumer<ScheduledTask> body, boolean async, long delay, long period) {
        Task task = new Task(body, async, delay, period);
        tasks.add(task);
        return task;
    }

    /** The number of ticks run so far. */
    public synchronized long currentTick() { return currentTick; }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.due > currentTick) continue;
                due.add(task);
                if (task.period > 0) task.due += task.period;
                else it.remove();
            }
        }
        // An exception from a sync task leaves this tick at once, so tasks due after it in this
        // tick do not run, and any one-off ones among them are already removed; CraftBukkit's
        // scheduler instead logs the exception and goes on with the other tasks.
        for (Task task : due) {
            if (task.async) runOnWorker(task);
            else task.run();
        }
    }

    private void runOnWorker(Task task) {
        running.incrementAndGet();
        workers.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                running.decrementAndGet();
            }
        });
    }

    void awaitAsync() {
        while (running.get() > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void runUntilIdle() {
        for (int i = 0; i < 1000; i++) {
            tick();
            awaitAsync();
            synchronized (this) {
                if (tasks.stream().allMatch(t -> t.period > 0)) return;
            }
        }
        throw new IllegalStateException("tasks still waiting after 1000 ticks");
    }

    // =========================================================================
    // Bukkit
    // =========================================================================

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(t -> task.run(), false, 0, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(t -> task.run(), false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(t -> task.run(), false, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(t -> task.run(), true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(t -> task.run(), true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(t -> task.run(), true, delay, period);
    }

    // =========================================================================
    // Paper and Folia
    // =========================================================================

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(task, false, 0, 0); }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        atLeastOne(delayTicks);
        return schedule(task, false, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        atLeastOne(initialDelayTicks);
        atLeastOne(periodTicks);
        return schedule(task, false, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task now = new Task(task, true, 0, 0);
        runOnWorker(now);
        return now;
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        // Wall-clock time becomes whole ticks, rounded down (120 ms gives 2 ticks), and the task
        // waits for tick calls, whereas Paper's async scheduler waits real time.
        return schedule(task, true, unit.toMillis(delay) / 50, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        atLeastOne(unit.toMillis(period) / 50);
        return schedule(task, true, unit.toMillis(initialDelay) / 50, unit.toMillis(period) / 50);
    }

    private static void atLeastOne(long ticks) {
        if (ticks < 1) throw new IllegalArgumentException("delay and period must be at least 1 tick: " + ticks);
    }
}
