// Stand-in for the Paper/Folia server API (no registry here serves it).
package io.papermc.paper.threadedregions.scheduler;

/**
 * A task handed to a Paper or Folia scheduler; passed to the task itself when it runs.
 */
public interface ScheduledTask {
}
