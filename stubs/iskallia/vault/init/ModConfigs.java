// Stand-in for Vault Hunters iskallia.vault.init.ModConfigs: the companion config values the mod reads, plainly settable.
package iskallia.vault.init;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class ModConfigs {
    /** Companion settings. */
    public static class CompanionsConfig {
        /** Extra cooldown per companion level, as a fraction of the base cooldown. */
        public float cooldownMultiplier = 0.5F;
        /** Share of vault completion XP given to each party companion. */
        public float completionXpShare = 0.10F;
        /** Ids a companion's random temporal modifier is drawn from (registered ones only). */
        public List<ResourceLocation> temporalModifierPool = new ArrayList<>();
        /** Temporal duration, in ticks, given with a newly set temporal modifier. */
        public int temporalDurationTicks = 6000;

        public float getCooldownMultiplier() {
            return cooldownMultiplier;
        }

        public float getCompletionXpShare() {
            return completionXpShare;
        }
    }

    public static CompanionsConfig COMPANIONS = new CompanionsConfig();
}
