// Stand-in for the Paper server API, which no reachable registry serves.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread as ticks pass; nothing passes until tick is called. */
public final class BukkitScheduler {

    private record Task(long due, Runnable body) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * Returns no BukkitTask, so a task cannot be cancelled, unlike Bukkit's scheduler.
     */
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    /** Lets ticks pass; each tick runs the tasks that fell due, in the order they were scheduled. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            List<Task> due = tasks.stream().filter(task -> task.due() <= currentTick).toList();
            tasks.removeAll(due);
            due.forEach(task -> task.body().run());
        }
    }
}
