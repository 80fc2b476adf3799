package hu.sellalix.companioncodex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.sellalix.companioncodex.client.screen.codex.CodexTabs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Client-local persistence for the Codex GUI state, stored in
 * {@code config/companioncodex/codex-client.json}: whether the tabs and parties panels are open,
 * and the active tab.
 *
 * <p>{@link #tabsOpen} / {@link #partiesOpen} default {@code false}.
 */
public final class CodexGuiConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "codex-client.json";

    public static boolean tabsOpen = false;
    public static boolean partiesOpen = false;

    private static boolean loaded = false;

    private CodexGuiConfig() {}

    private static Path file() {
        return Paths.get("config").resolve(CodexConfig.CONFIG_SUBDIR).resolve(FILE_NAME);
    }

    /** Loads the persisted state once. Missing/unreadable file leaves defaults. */
    public static void ensureLoaded() {
        if (loaded) return;
        // Set before the read so a failing file is not retried on every call.
        loaded = true;
        try {
            Path f = file();
            if (!Files.exists(f)) return;
            // Fields are applied one by one, so a bad value later in the file leaves earlier ones
            // already applied.
            JsonObject obj = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            if (obj.has("tabsOpen")) tabsOpen = obj.get("tabsOpen").getAsBoolean();
            if (obj.has("partiesOpen")) partiesOpen = obj.get("partiesOpen").getAsBoolean();
            if (obj.has("activeTab")) {
                String t = obj.get("activeTab").getAsString();
                // A blank tab id keeps the current value, "all" by default.
                if (t != null && !t.isBlank()) activeTab = t;
            }
        } catch (Throwable ignored) {
            // Never let a corrupt/partial config break the GUI - just stay on the defaults.
        }
    }

    /** Writes the current state back to disk. */
    public static void save() {
        // Writes the fields as they stand; calling this before ensureLoaded() overwrites the file
        // with defaults.
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("tabsOpen", tabsOpen);
            obj.addProperty("partiesOpen", partiesOpen);
            obj.addProperty("activeTab", activeTab);
            Files.writeString(f, GSON.toJson(obj));
        } catch (Throwable ignored) {
            // Best-effort only - losing the GUI state must never affect gameplay.
        }
    }

    /**
     * Last-selected Codex tab id; defaults to "all".
     */
    public static String activeTab = CodexTabs.ID_ALL;
}
