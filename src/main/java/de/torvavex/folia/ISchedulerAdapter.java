package de.torvavex.folia;

/**
 * Scheduler task compatible with both Paper/Spigot and Folia.
 */
public interface ISchedulerAdapter {
    /**
     * Run a task on the server tick thread.
     * @param task task to execute
     */
    void runTask(Runnable task);

    /**
     * Run a delayed task on the server tick thread.
     */
    void runTaskLater(Runnable task, long delay);

    /**
     * Start a repeating task.
     */
    void runTaskTimer(Runnable task, long initialDelay, long period);

    /**
     * Run a task asynchronously on worker threads.
     */
    void runTaskAsync(Runnable task);

    /**
     * Run a delayed async task.
     */
    void runTaskLaterAsync(Runnable task, long delay);

    /**
     * Repeat an async task.
     */
    void runTaskTimerAsync(Runnable task, long initialDelay, long period);
}
