/*
 * Checks the Folia adapter on a server whose Bukkit scheduler throws, so any task routed there
 * would fail. Sync tasks must run on the tick thread and async ones on another thread. Each record
 * shows the tick in which a task ran, which checks that tick delays were turned into matching
 * times.
 */
package de.torvavex.folia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import standin.StandInScheduler;
import standin.StandInServer;

class FoliaSchedulerAdapterTest {

    /**
     * Volatile because async tasks read the current tick from other threads.
     */
    private volatile int tick;

    @Test
    void syncTasksRunOnTheGlobalRegionSchedulerAndAsyncOnesOnTheAsyncScheduler() {
        StandInServer folia = new StandInServer() {
            @Override
            public StandInScheduler getScheduler() {
                throw new UnsupportedOperationException("Folia has no Bukkit scheduler");
            }
        };
        Thread tickThread = Thread.currentThread();
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        ISchedulerAdapter adapter = new FoliaSchedulerAdapter(new Plugin() {});
        Function<String, Runnable> record =
                name -> () -> ran.add(name + "@" + tick + (Thread.currentThread() == tickThread ? " sync" : " async"));

        adapter.runTask(record.apply("now"));
        // A zero delay is raised to one tick, so later0 runs at tick 1 like runTask.
        adapter.runTaskLater(record.apply("later0"), 0);
        adapter.runTaskLater(record.apply("later3"), 3);
        adapter.runTaskTimer(record.apply("timer"), 0, 2);
        adapter.runTaskAsync(record.apply("asyncNow"));
        adapter.runTaskLaterAsync(record.apply("asyncLater2"), 2);
        adapter.runTaskTimerAsync(record.apply("asyncTimer"), 1, 2);
        folia.awaitAsync();
        // Each tick is followed by waiting for async tasks, so their records show the tick they
        // fell due in, and sorting removes differences in thread order. Timers with a period of 2
        // fire at ticks 1, 3 and 5.
        for (tick = 1; tick <= 5; tick++) {
            folia.tick();
            folia.awaitAsync();
        }

        List<String> sorted = new ArrayList<>(ran);
        Collections.sort(sorted);
        assertEquals(List.of("asyncLater2@2 async", "asyncNow@0 async", "asyncTimer@1 async", "asyncTimer@3 async",
                "asyncTimer@5 async", "later0@1 sync", "later3@3 sync", "now@1 sync", "timer@1 sync", "timer@3 sync",
                "timer@5 sync"), sorted);
    }
}
