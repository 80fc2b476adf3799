/*
 * Starts a game and checks the mod's startup: its blocks, item, block entity and container are
 * registered, its server config file is written, and its network channels exist. It then sends one
 * codex packet and checks that every mixin listed in the mod's mixin config was applied to a
 * loaded target class. The mixin check reads the compiled bytes of each mixin class with ASM,
 * without loading the class. It finds the target in the @Mixin annotation, loads that target, and
 * looks it up in the host's record of transformed classes.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import hu.sellalix.companioncodex.network.CompanionAuthNetwork;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;
import hu.sellalix.companioncodex.network.codex.ServerboundCyclePartySelectionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** The start job: mixins applied, the mod constructed and registered, config written, channels up. */
class StartTest {

    @Test
    void launcherLoadsTheMod() throws Exception {
        try (Game game = new Game()) {
            assertNotNull(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("companioncodex", "companion_codex")));
            assertNotNull(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("companioncodex", "streamer_codex")));
            assertNotNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("companioncodex", "companion_crest")));
            assertNotNull(ForgeRegistries.BLOCK_ENTITIES.getValue(new ResourceLocation("companioncodex", "companion_codex")));
            assertNotNull(ForgeRegistries.CONTAINERS.getValue(new ResourceLocation("companioncodex", "companion_codex")));
            assertTrue(Files.exists(Path.of("config", "companioncodex", "codex.json")));
            assertNotNull(CompanionAuthNetwork.CHANNEL);

            // A player must be logged in for the client to have a server connection to send the
            // packet over.
            game.run("login Alex");
            // Registered under id 3: sending it does not fail as an unregistered message would.
            CompanionCodexNetwork.CHANNEL.sendToServer(
                    new ServerboundCyclePartySelectionPacket(ServerboundCyclePartySelectionPacket.Direction.FORWARD));

            JsonObject config = JsonParser.parseReader(new InputStreamReader(
                    StartTest.class.getResourceAsStream("/companioncodex.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            // Names in the config arrays are relative to this package, so each one is joined to it
            // to form the class resource path.
            String pkg = config.get("package").getAsString();
            int mixins = 0;
            for (String list : new String[] {"mixins", "client"}) {
                for (JsonElement name : config.getAsJsonArray(list)) {
                    ClassNode mixin = new ClassNode();
                    new ClassReader(StartTest.class.getResourceAsStream(
                            "/" + (pkg + "." + name.getAsString()).replace('.', '/') + ".class")).accept(mixin, 0);
                    // The @Mixin annotation is read from invisibleAnnotations. ASM puts
                    // annotations there when they are kept in the class file but are not visible
                    // at runtime.
                    AnnotationNode annotation = mixin.invisibleAnnotations.stream()
                            .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")).findFirst().orElseThrow();
                    // ASM stores annotation values as a flat list of alternating names and values,
                    // so the entry after "value" is the list of target types. Only the first
                    // target is checked.
                    String target = ((List<?>) annotation.values.get(annotation.values.indexOf("value") + 1)).get(0).toString();
                    // The target is a type descriptor such as "La/b/C;". The code strips the
                    // leading L and the trailing semicolon and turns slashes into dots, which
                    // gives "a.b.C".
                    target = target.substring(1, target.length() - 1).replace('/', '.');
                    // Loading the target triggers the host's transformer, so the TRANSFORMED
                    // lookup on the next line sees the class even if nothing else has loaded it
                    // yet.
                    Class.forName(target);
                    assertTrue(HostMixins.TRANSFORMED.contains(target), name + " not applied to " + target);
                    mixins++;
                }
            }
            // Seven is the total of both arrays, so adding or removing a mixin in the config means
            // updating this count.
            assertEquals(7, mixins);
            assertTrue(HostMixins.ERRORS.isEmpty(), HostMixins.ERRORS.toString());
        }
    }
}
