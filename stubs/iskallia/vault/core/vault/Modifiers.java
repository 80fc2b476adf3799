// Stand-in for Vault Hunters iskallia.vault.core.vault.Modifiers: the list of modifiers added to a vault, one entry per stack.
package iskallia.vault.core.vault;

import iskallia.vault.core.random.JavaRandom;
import iskallia.vault.core.vault.modifier.spi.ModifierContext;
import iskallia.vault.core.vault.modifier.spi.VaultModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public class Modifiers {
    /** One added stack of a modifier with its own context. */
    public record Entry(VaultModifier<?> modifier, ModifierContext context) {}

    private final List<Entry> entries = new ArrayList<>();

    public void addModifier(VaultModifier<?> modifier, int count, boolean display, JavaRandom random) {
        addModifier(modifier, count, display, random, context -> {});
    }

    public void addModifier(VaultModifier<?> modifier, int count, boolean display, JavaRandom random,
                            Consumer<ModifierContext> contextSetup) {
        for (int i = 0; i < count; i++) {
            ModifierContext context = new ModifierContext();
            contextSetup.accept(context);
            entries.add(new Entry(modifier, context));
        }
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /** How many stacks of the modifier with this id the vault holds. */
    public int count(ResourceLocation id) {
        int n = 0;
        for (Entry e : entries) {
            if (e.modifier().getId().equals(id)) n++;
        }
        return n;
    }
}
