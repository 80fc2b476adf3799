/*
 * Checks how the codex config is loaded from disk. The file is deleted before each test, so the
 * first load writes it fresh with defaults. A hand edit with a numeric curse mode and an oversized
 * party size is normalised and written back. A malformed file is left byte for byte and the
 * defaults are used.
 */
package hu.sellalix.companioncodex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The config job: codex.json written, normalised and rewritten, and a broken file kept. */
class CodexConfigTest {

    private static final Path FILE = Path.of("config", "companioncodex", "codex.json");

    @BeforeEach
    void clear() throws Exception {
        // Without this delete, a file left by an earlier test would replace the defaults the first
        // load is expected to write.
        Files.deleteIfExists(FILE);
    }

    @Test
    void writesDefaultsNormalisesHandEditsAndKeepsMalformedFile() throws Exception {
        CodexConfig.load();
        assertTrue(Files.exists(FILE));
        assertEquals(2, CodexConfig.get().codex.basePartySize);

        Files.writeString(FILE, "{\"companion_codex\":{\"curse_mode\":\"1\",\"base_party_size\":99}}");
        CodexConfig.load();
        // 99 is brought down to 50, and the curse mode "1" is read as shared_modifiers; both
        // values are written back to the file by name.
        assertEquals(50, CodexConfig.get().codex.basePartySize);
        assertEquals(CodexConfig.CurseMode.SHARED_MODIFIERS, CodexConfig.get().codex.curseMode());
        JsonObject written = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject()
                .getAsJsonObject("companion_codex");
        assertEquals("shared_modifiers", written.get("curse_mode").getAsString());
        assertEquals(50, written.get("base_party_size").getAsInt());

        String broken = "{\"companion_codex\": {\"base_party_size\": 7,,}";
        Files.writeString(FILE, broken);
        CodexConfig.load();
        // The broken text is kept unchanged on disk, while the loaded values fall back to the
        // default party size of 2.
        assertEquals(broken, Files.readString(FILE, StandardCharsets.UTF_8));
        assertEquals(2, CodexConfig.get().codex.basePartySize);
    }
}
