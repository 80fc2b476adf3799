package hu.sellalix.companioncodex.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-side Codex HUD settings.
 */
public final class CodexClientConfig {

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue SHOW_TEMPORAL_DURATION;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Companion Codex - client-side HUD settings")
                .push("hud");
        SHOW_TEMPORAL_DURATION = b
                .comment("Show each companion's temporal duration (e.g. \"3m\" / \"2.5m\") in the in-vault party HUD.")
                .define("showTemporalDuration", true);
        // pop() closes the "hud" section before build(), so the key lives at
        // hud.showTemporalDuration.
        b.pop();
        SPEC = b.build();
    }

    private CodexClientConfig() {
    }

    /**
     * Whether the HUD should render temporal durations. Safe to call before the config has
     * finished loading (returns {@code true} as a sensible default).
     */
    public static boolean showTemporalDuration() {
        // get() throws IllegalStateException until the config is loaded; answer true, matching the
        // defined default.
        try {
            return SHOW_TEMPORAL_DURATION.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }
}
