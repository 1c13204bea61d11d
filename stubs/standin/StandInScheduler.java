// Stand-in server, not an API type: the stand-in server's scheduler.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks by server ticks: sync ones on the ticking thread, async ones on daemon workers.
 * A task runs at the earliest on the tick after it was scheduled.
 */
public class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StandIn-async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /** A scheduled task; a period of 0 or less runs it once. */
    final class Task implements BukkitTask {
        private final Runnable body;
        private final boolean async;
        private final long period;
        private long due;

        Task(Runnable body, boolean async, long delay, long period) {
            this.body = body;
            this.async = async;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }
    }

    synchronized Task schedule(Runnable body, boolean async, long delay, long period) {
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
        for (Task task : due) {
            if (task.async) runOnWorker(task.body);
            else task.body.run();
        }
    }

    void runOnWorker(Runnable body) {
        running.incrementAndGet();
        workers.execute(() -> {
            try {
                body.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                running.decrementAndGet();
            }
        });
    }

    void runUntilIdle() {
        for (int i = 0; i < 1000; i++) {
            tick();
            while (running.get() > 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            synchronized (this) {
                if (tasks.stream().allMatch(t -> t.period > 0)) return;
            }
        }
        throw new IllegalStateException("tasks still waiting after 1000 ticks");
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, false, 0, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, false, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(task, true, 0, 0); }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, period);
    }
}
