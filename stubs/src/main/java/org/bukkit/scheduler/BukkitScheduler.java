// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server's thread when their tick comes; the server calls tick() 20 times a second. */
public class BukkitScheduler {
    private final List<BukkitTask> pending = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1L, delayTicks));
        pending.add(scheduled);
        return scheduled;
    }

    /** Advances one tick and runs the tasks that fall due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(pending)) {
            if (task.dueTick <= currentTick) {
                pending.remove(task);
                if (!task.cancelled) {
                    task.task.run();
                }
            }
        }
    }
}
