package hu.sellalix.companioncodex.config;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import hu.sellalix.companioncodex.util.CompanionGate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CodexConfig {
    private static final Logger LOGGER = LogManager.getLogger("CompanionCodex/Config");

    /**
     * Pretty-printed Gson used to read {@code codex.json}. Writing goes through {@link #writer()}.
     */
    private static final Gson READER = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();

    /**
     * Compact, exclusion-free Gson used for the synced Codex block ({@link #toSyncJson()},
     * {@link #acceptSyncedConfig(String)}).
     */
    private static final Gson SYNC = new GsonBuilder().disableHtmlEscaping().create();

    /** Subdirectory under {@code config/} where the Codex mod writes its JSON files. */
    public static final String CONFIG_SUBDIR = "companioncodex";

    private static final String FILE_NAME = "codex.json";

    /**
     * A new Gson is built on every call, so the vault helper check is made when each save happens.
     */
    private static Gson writer() {
        GsonBuilder b = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping();
        if (!CompanionGate.isVaultHelperLoaded()) {
            // Without the vault helper mod, don't persist its tuning knobs to disk.
            b.addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    String n = f.getName();
                    // These are Java field names, not the @SerializedName keys; renaming either
                    // field silently stops it being left out of the file.
                    return n.equals("onlyLeaderPet") || n.equals("nonLeaderPetScaleInVault");
                }
                @Override public boolean shouldSkipClass(Class<?> c) { return false; }
            });
        }
        return b.create();
    }

    /**
     * load() replaces this whole object; acceptSyncedConfig() only swaps its codex field.
     */
    private static CodexConfig instance = new CodexConfig();

    /** Upper bound for {@code companion_codex.base_party_size}. */
    public static final int MAX_PARTY_SIZE = 50;

    /** Challenge stacks that make up one curse under {@link CurseMode#CHALLENGE_STACKS}. */
    public static final int CHALLENGE_STACKS_PER_CURSE = 10;

    public static CodexConfig get() {
        return instance;
    }

    @SerializedName("companion_codex")
    public Codex codex = new Codex();

    public static class Codex {
        /** Party size before any level tiers apply; clamped to 1-{@link #MAX_PARTY_SIZE}. */
        @SerializedName("base_party_size") public int basePartySize = 2;

        /** Level breakpoints, sorted ascending by {@code min_level} on load. */
        @SerializedName("level_tiers") public List<LevelTier> levelTiers = new ArrayList<>(List.of(
            new LevelTier(65, 3),
            new LevelTier(80, 4),
            new LevelTier(90, 5)
        ));

        /** Challenge stacks per extra companion; clamped to at least 0. */
        @SerializedName("challenge_stacks_per_extra_companion")
        public int challengeStacksPerExtraCompanion = 2;

        /**
         * Curse mode id or alias (see {@link CurseMode}). Any unrecognized value falls back to
         * {@code "shared_modifiers"} and logs a warning; the stored value is rewritten to the
         * canonical id.
         */
        @SerializedName("curse_mode") public String curseModeId = CurseMode.SHARED_MODIFIERS.id();

        /** Resolved {@link CurseMode} backing {@link #curseModeId}. Not serialized. */
        private transient CurseMode resolvedCurseMode = CurseMode.SHARED_MODIFIERS;

        /**
         * Only meaningful after normalize(): a freshly parsed Codex still reports SHARED_MODIFIERS
         * whatever curseModeId holds, because the transient field keeps its initializer.
         */
        public CurseMode curseMode() {
            return resolvedCurseMode;
        }

        /** Temporal duration cap for non-leader companions, in seconds; clamped to at least 0. */
        @SerializedName("non_leader_temporal_cap_seconds")
        public int nonLeaderTemporalCapSeconds = 300;

        /** Maximum companions per player; {@code -1} disables the cap. */
        @SerializedName("max_companions_per_player")
        public int maxCompanionsPerPlayer = -1;

        /** Leader-only pet option; only written to the file when the vault helper mod is loaded. */
        @SerializedName("only_leader_pet")
        public boolean onlyLeaderPet = false;

        /**
         * Pet scale for non-leaders inside a vault, clamped to 0.15-1.0; only written to the file
         * when the vault helper mod is loaded.
         */
        @SerializedName("non_leader_pet_scale_in_vault") public float nonLeaderPetScaleInVault = 0.2f;

        /** Sleep time per companion, in seconds; clamped to at least 0. */
        @SerializedName("sleep_time_per_companion_seconds") public int sleepTimePerCompanionSeconds = 0;

        /** Whether companion loyalty expertise is used. */
        @SerializedName("use_companion_loyalty_expertise") public boolean useCompanionLoyaltyExpertise = true;

        /** Codex refresh poll interval in seconds; at least 1. */
        @SerializedName("codex_refresh_poll_seconds") public int codexRefreshPollSeconds = 5;
    }

    /**
     * Options for {@link Codex#curseModeId}. {@link #SHARED_MODIFIERS} is the default.
     */
    public enum CurseMode {
        NONE("none", "0"),
        SHARED_MODIFIERS("shared_modifiers", "1"),
        CHALLENGE_STACKS("challenge_stacks", "2"),
        SHARED_TEMPORALS("shared_temporals"),
        SHARED_MODIFIERS_AND_TEMPORALS("shared_modifiers_and_temporals");

        private final String id;
        private final List<String> aliases;

        CurseMode(String id, String... aliases) {
            this.id = id;
            this.aliases = List.of(aliases);
        }

        public String id() {
            return id;
        }

        /**
         * Case-insensitive parse of {@code raw} (matched against {@link #id} and any accepted
         * aliases, e.g. "1") - {@code null} for anything else, so the caller decides the fallback
         * and whether to log about it.
         */
        public static CurseMode fromId(String raw) {
            if (raw == null) return null;
            // Surrounding spaces and case are ignored, so " Shared_Modifiers " and "1" both give
            // SHARED_MODIFIERS.
            String key = raw.trim();
            if (key.isEmpty()) return null;
            // Constants are tried in declaration order and the first match wins, so an id or alias
            // must not be shared by two constants.
            for (CurseMode mode : values()) {
                if (mode.id.equalsIgnoreCase(key)) return mode;
                for (String alias : mode.aliases) {
                    if (alias.equalsIgnoreCase(key)) return mode;
                }
            }
            return null;
        }

        /** All ids, comma separated, for log/error messages listing the valid values. */
        public static String idList() {
            StringBuilder sb = new StringBuilder();
            for (CurseMode mode : values()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(mode.id);
            }
            return sb.toString();
        }

        /**
         * Curse count for this mode: {@code none} gives 0, {@code challenge_stacks} one per
         * {@link #CHALLENGE_STACKS_PER_CURSE} stacks, and the shared modes count modifiers,
         * temporals, or both. Negative inputs count as 0.
         */
        public int curseCount(int sharedModifierIds, int sharedTemporalIds, int challengeStacks) {
            int modifiers = Math.max(0, sharedModifierIds);
            int temporal = Math.max(0, sharedTemporalIds);
            // The switch has no default, so adding a constant without a case here fails to
            // compile.
            return switch (this) {
                case NONE -> 0;
                case SHARED_MODIFIERS -> modifiers;
                case SHARED_TEMPORALS -> temporal;
                case SHARED_MODIFIERS_AND_TEMPORALS -> modifiers + temporal;
                // Integer division drops partial curses: 25 stacks gives 25 / 10 = 2, and 9 stacks
                // gives 0.
                case CHALLENGE_STACKS -> Math.max(0, challengeStacks) / CHALLENGE_STACKS_PER_CURSE;
            };
        }
    }

    public static class LevelTier {
        @SerializedName("min_level") public int minLevel;
        @SerializedName("size") public int size;
        public LevelTier() {}
        public LevelTier(int minLevel, int size) {
            this.minLevel = minLevel;
            this.size = size;
        }
    }

    /**
     * Compact JSON of only the {@code companion_codex} block, for syncing to clients.
     */
    public static String toSyncJson() {
        // SYNC has no exclusion, so the pet fields are sent even without the vault helper mod;
        // resolvedCurseMode is transient and is never sent.
        return SYNC.toJson(get().codex);
    }

    /**
     * Applies a synced {@code companion_codex} block to the live {@link #get()} instance, in memory
     * only - it is never saved to disk. Values are normalized the same way {@link #load()} does; on
     * any error a warning is logged and the existing live config is kept.
     */
    public static void acceptSyncedConfig(String json) {
        try {
            // Gson returns null for empty input; that is treated as an all-default block.
            Codex c = SYNC.fromJson(json, Codex.class);
            if (c == null) c = new Codex();
            // Normalize on a throwaway holder and swap in only once it finishes, so an exception
            // midway leaves the live block untouched.
            CodexConfig holder = new CodexConfig();
            holder.codex = c;
            holder.normalize();
            instance.codex = holder.codex;
            LOGGER.info("Applied server-synced Codex config");
        } catch (Throwable t) {
            // Throwable, not Exception: malformed input must never break the client.
            LOGGER.warn("Failed to apply server-synced config: {}", t.getMessage());
        }
    }

    public static void load() {
        Path configDir = Paths.get("config").resolve(CONFIG_SUBDIR);
        Path configFile = configDir.resolve(FILE_NAME);
        try {
            if (!Files.exists(configFile)) {
                Files.createDirectories(configDir);
                // instance must be set before save(), which writes whatever instance holds.
                instance = new CodexConfig();
                save();
                LOGGER.info("Wrote default Codex config to {}", configFile);
                return;
            }
            String text = Files.readString(configFile, StandardCharsets.UTF_8);
            // Plain substring checks on the raw text, so a key name appearing anywhere, even
            // inside a string value, counts as present.
            boolean fileHadGated = text.contains("only_leader_pet");
            boolean fileHadCurseMode = text.contains("curse_mode");
            boolean fileHadLoyalty = text.contains("use_companion_loyalty_expertise");
            CodexConfig parsed = READER.fromJson(text, CodexConfig.class);
            if (parsed == null) parsed = new CodexConfig();
            // Captured before normalize(), which overwrites curseModeId; stays null when the block
            // or key is absent.
            String rawCurseMode = parsed.codex == null ? null : parsed.codex.curseModeId;
            parsed.normalize();
            instance = parsed;
            // normalize() has just canonicalized curseModeId (unknown -> default, legacy "1" ->
            // "shared_modifiers", etc.) - if what was on disk doesn't match, rewrite the file
            // below so it mirrors the live values.
            boolean curseModeUpgraded = !parsed.codex.curseModeId.equals(rawCurseMode);
            // A null raw value still forces a rewrite, but there is no old value to report as
            // migrated.
            if (curseModeUpgraded && rawCurseMode != null) {
                LOGGER.info("Migrated curse_mode '{}' to '{}'", rawCurseMode, parsed.codex.curseModeId);
            }
            LOGGER.info("Loaded Codex config from {}", configFile);
            // Rewrite when the file lacks newer fields, or its gated fields don't match whether
            // the vault helper mod is loaded.
            if (fileHadGated != CompanionGate.isVaultHelperLoaded() || !fileHadCurseMode
                    || !fileHadLoyalty || curseModeUpgraded) save();
        } catch (JsonSyntaxException jse) {
            // A user hand-edit that breaks the JSON must NOT wipe their file: warn, keep working
            // on in-memory defaults for this session, and leave the broken file on disk untouched
            // for recovery (no save()).
            LOGGER.warn("Malformed Codex config - using in-memory defaults: {}", jse.getMessage());
            instance = new CodexConfig();
        } catch (IOException ioe) {
            LOGGER.warn("Failed to read Codex config - using defaults: {}", ioe.getMessage());
            // Also reached when creating the directory for a first-run default file fails; nothing
            // is written then.
            instance = new CodexConfig();
        }
    }

    /**
     * Writes the current instance, including a block applied by acceptSyncedConfig() if one
     * replaced it.
     */
    public static void save() {
        Path configDir = Paths.get("config").resolve(CONFIG_SUBDIR);
        Path configFile = configDir.resolve(FILE_NAME);
        try {
            Files.createDirectories(configDir);
            Files.writeString(configFile, writer().toJson(instance), StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            LOGGER.warn("Failed to save Codex config: {}", ioe.getMessage());
        }
    }

    /**
     * Runs on every load and sync, and must be safe to repeat on an already normalized config.
     */
    private void normalize() {
        if (codex == null) codex = new Codex();
        if (codex.basePartySize < 1) codex.basePartySize = 1;
        if (codex.basePartySize > MAX_PARTY_SIZE) codex.basePartySize = MAX_PARTY_SIZE;
        if (codex.challengeStacksPerExtraCompanion < 0) codex.challengeStacksPerExtraCompanion = 0;
        CurseMode mode = CurseMode.fromId(codex.curseModeId);
        if (mode == null) {
            LOGGER.warn("Unknown curse_mode '{}' - falling back to '{}'. Valid values: {}",
                codex.curseModeId, CurseMode.SHARED_MODIFIERS.id(), CurseMode.idList());
            mode = CurseMode.SHARED_MODIFIERS;
        }
        // Resolve first, then overwrite the id, so the stored string always names the resolved
        // mode.
        codex.resolvedCurseMode = mode;
        // Canonicalize the serialized form instead of keeping whatever alias was typed
        // (e.g. the legacy "1").
        codex.curseModeId = mode.id();
        if (codex.nonLeaderTemporalCapSeconds < 0) codex.nonLeaderTemporalCapSeconds = 0;
        if (codex.sleepTimePerCompanionSeconds < 0) codex.sleepTimePerCompanionSeconds = 0;
        if (codex.codexRefreshPollSeconds < 1) codex.codexRefreshPollSeconds = 1;
        // -1 means no cap; anything lower also becomes -1, while 0 stays 0.
        if (codex.maxCompanionsPerPlayer < -1) codex.maxCompanionsPerPlayer = -1;
        // Clamp the in-vault scale to 0.15-1.0.
        if (codex.nonLeaderPetScaleInVault < 0.15f) codex.nonLeaderPetScaleInVault = 0.15f;
        if (codex.nonLeaderPetScaleInVault > 1.0f) codex.nonLeaderPetScaleInVault = 1.0f;
        if (codex.levelTiers == null) codex.levelTiers = new ArrayList<>();
        // Copy first: a previously normalized list is unmodifiable and cannot be sorted in place.
        List<LevelTier> sorted = new ArrayList<>(codex.levelTiers);
        // JSON such as [null, {...}] yields null entries; drop them before sorting.
        sorted.removeIf(t -> t == null);
        // The sort is stable, so tiers with equal min_level keep file order: [(90,5),(65,3)]
        // becomes [(65,3),(90,5)].
        sorted.sort((a, b) -> Integer.compare(a.minLevel, b.minLevel));
        codex.levelTiers = Collections.unmodifiableList(sorted);
    }
}
