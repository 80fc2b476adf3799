// Stand-in for Vault Hunters iskallia.vault.core.vault.player.Listeners: the players in a vault.
package iskallia.vault.core.vault.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Listeners {
    private final List<Listener> listeners = new ArrayList<>();

    public void add(Listener listener) {
        listeners.add(listener);
    }

    public void remove(Listener listener) {
        listeners.remove(listener);
    }

    public Collection<Listener> getAll() {
        return listeners;
    }
}
