// Stand-in for Forge 1.18.2 net.minecraftforge.eventbus.api.Event: the base of every posted event, with a canceled flag.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
