// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable task;
    final long dueTick;
    boolean cancelled;

    BukkitTask(Runnable task, long dueTick) {
        this.task = task;
        this.dueTick = dueTick;
    }

    public void cancel() {
        cancelled = true;
    }
}
