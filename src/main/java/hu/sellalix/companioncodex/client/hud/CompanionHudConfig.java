/*
 * Holds the party row and temporal wheel settings in static fields and persists them as one JSON
 * object in a file under a vault-settings folder. load fills each field from the file, using a
 * per-key default when a key is absent. If the file cannot be read or parsed, load resets every
 * field through setDefaults. save writes the current fields back. On load, the row count and wheel
 * scale pass through clampPerRow and clampWheel, so stored values outside their ranges are pulled
 * back in.
 */
package hu.sellalix.companioncodex.client.hud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import iskallia.vault.client.render.HudPosition;
import iskallia.vault.util.Alignment;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/** Client-saved settings for the Companion HUD modules (Party row + temporal wheel). */
public class CompanionHudConfig {
    private static final Gson GSON = new Gson();

    /**
     * Stays null until load or setDefaults assigns it; writePos leaves a null position out of the
     * saved file.
     */
    public static HudPosition partyHudPos = null;
    public static float partyHudScale = 1.0f;
    // Anchor side of the party row; it also decides which way the row grows (RIGHT anchor grows to the
    // left, LEFT anchor grows to the right). Default CENTER.
    public static Alignment.Horizontal partyHudAnchorH = Alignment.Horizontal.CENTER;
    /** Whether to show each companion's remaining temporal duration (e.g. "3m") on its HUD icon. */
    public static boolean showTemporalDuration = true;
    /** Max icons per row before the party HUD wraps to a new line (primary stacks + extras). */
    public static int partyHudMaxPerRow = 8;
    /** Master on/off for the party row. Default on. */
    public static boolean partyHudEnabled = true;
    /** Size of the in-vault radial temporal wheel, as a clamped multiplier (0.5f–1.5f, default 1.0f). */
    public static float temporalWheelScale = 1.0f;

    public static void load() {
        try {
            Path f = getFile();
            // A missing file is not an error: every field gets its default and nothing is written
            // until save is called.
            if (!Files.exists(f)) { setDefaults(); return; }
            // A parse failure or a non-object root throws into the catch, which resets every
            // field, including any already read.
            JsonObject obj = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            partyHudPos = readPos(obj, "partyHud", Alignment.Horizontal.CENTER, Alignment.Vertical.MIDDLE, 0f, 0f);
            partyHudScale = getFloat(obj, "partyHudScale", 1.0f);
            partyHudAnchorH = readHorizontal(obj, "partyHudAnchorH", Alignment.Horizontal.CENTER);
            showTemporalDuration = getBool(obj, "showTemporalDuration", true);
            // Stored values outside 2..16 are clamped, e.g. 20 becomes 16 and 0 becomes 2.
            partyHudMaxPerRow = clampPerRow(getInt(obj, "partyHudMaxPerRow", 8));
            partyHudEnabled = getBool(obj, "partyHudEnabled", true);
            // A stored 3.0 becomes 1.5, and NaN becomes 1.0.
            temporalWheelScale = clampWheel(getFloat(obj, "temporalWheelScale", 1.0f));
        } catch (Exception e) { setDefaults(); }
    }

    public static void save() {
        try {
            Path f = getFile();
            // Creates the vault-settings folder on first save so the write does not fail on a
            // missing parent.
            Files.createDirectories(f.getParent());
            JsonObject obj = new JsonObject();
            writePos(obj, "partyHud", partyHudPos);
            obj.addProperty("partyHudScale", partyHudScale);
            obj.addProperty("partyHudAnchorH", partyHudAnchorH.name());
            obj.addProperty("showTemporalDuration", showTemporalDuration);
            obj.addProperty("partyHudMaxPerRow", partyHudMaxPerRow);
            obj.addProperty("partyHudEnabled", partyHudEnabled);
            obj.addProperty("temporalWheelScale", temporalWheelScale);
            // Write errors are swallowed, so a failed save leaves the file as it was while the
            // in-memory values stay in effect.
            Files.writeString(f, GSON.toJson(obj));
        } catch (Exception ignored) {}
    }

    private static void setDefaults() {
        partyHudPos = HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.MIDDLE, 0, 0);
        partyHudScale = 1.0f;
        partyHudAnchorH = Alignment.Horizontal.CENTER;
        showTemporalDuration = true;
        partyHudEnabled = true;
        temporalWheelScale = 1.0f;
        partyHudMaxPerRow = 8;
    }

    private static Path getFile() {
        // The file is companion_hud.json inside a vault-settings folder under the client's
        // directory.
        return Minecraft.m_91087_().f_91069_.toPath().resolve("vault-settings").resolve("companion_hud.json");
    }

    /**
     * The position is stored as four keys sharing a prefix (partyHudH, partyHudV, partyHudX,
     * partyHudY). Whether the others are read depends only on the H key, and any missing or
     * invalid part falls back to the given defaults.
     */
    private static HudPosition readPos(JsonObject obj, String key, Alignment.Horizontal h, Alignment.Vertical v, float dx, float dy) {
        try {
            if (obj.has(key + "H"))
                return HudPosition.of(Alignment.Horizontal.valueOf(obj.get(key + "H").getAsString()),
                        Alignment.Vertical.valueOf(obj.get(key + "V").getAsString()),
                        obj.get(key + "X").getAsFloat(), obj.get(key + "Y").getAsFloat());
        } catch (Exception ignored) {}
        return HudPosition.of(h, v, dx, dy);
    }

    private static void writePos(JsonObject obj, String key, HudPosition pos) {
        if (pos == null) return;
        obj.addProperty(key + "H", pos.getScreenAnchor().getHorizontal().name());
        obj.addProperty(key + "V", pos.getScreenAnchor().getVertical().name());
        obj.addProperty(key + "X", pos.getOffsetX());
        obj.addProperty(key + "Y", pos.getOffsetY());
    }

    private static Alignment.Horizontal readHorizontal(JsonObject obj, String key, Alignment.Horizontal def) {
        // An unknown enum name falls back to the default instead of failing the whole load.
        try { if (!obj.has(key)) return def; return Alignment.Horizontal.valueOf(obj.get(key).getAsString()); } catch (Exception e) { return def; }
    }

    private static float getFloat(JsonObject obj, String key, float def) {
        // A malformed value throws here, unlike in getInt and readHorizontal, so load then resets
        // all settings.
        return obj.has(key) ? obj.get(key).getAsFloat() : def;
    }

    private static boolean getBool(JsonObject obj, String key, boolean def) {
        return obj.has(key) ? obj.get(key).getAsBoolean() : def;
    }

    private static int getInt(JsonObject obj, String key, int def) {
        try { return obj.has(key) ? obj.get(key).getAsInt() : def; } catch (Exception e) { return def; }
    }

    /**
     * Keeps the row count in 2..16; the max-per-row slider maps its 0..1 value onto this range.
     */
    public static int clampPerRow(int v) { return Math.max(2, Math.min(16, v)); }

    public static float clampWheel(float v) {
        // NaN is checked first because Math.max and Math.min would pass it through unchanged.
        if (Float.isNaN(v)) return 1.0f;
        return Math.max(0.5f, Math.min(1.5f, v));
    }
}
