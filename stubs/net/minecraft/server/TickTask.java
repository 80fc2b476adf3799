// Stand-in for Minecraft 1.18.2 net.minecraft.server.TickTask: work the server runs once its tick count reaches a tick.
package net.minecraft.server;

public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    /** The tick it waits for (plain helper). */
    public int getTick() { return tick; }

    public void run() { runnable.run(); }
}
