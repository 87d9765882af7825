// A stand-in for the Bukkit server API: runs tasks on the server's ticks, 20 a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs due tasks on each tick() in the order they were scheduled; the plugin argument is ignored
 * and no task id is returned, unlike Bukkit.
 */
public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period; // -1: runs once
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, period));
    }

    public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(task, currentTick + delay, -1));
    }

    // the server calls this once a tick
    public void tick() {
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due <= currentTick) {
                task.runnable.run();
                if (task.period < 0) {
                    tasks.remove(task);
                } else {
                    task.due = currentTick + task.period;
                }
            }
        }
        currentTick++;
    }
}
