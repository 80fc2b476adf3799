// An example add-on: another mod, not part of Companion Codex, that makes the three calls Companion
// Codex offers other mods. It is not built or loaded by default; the README shows how to compile it
// into <game dir>/mods/, from where the launcher loads it as Forge loads a mod.
package example.addon;

import hu.sellalix.companioncodex.companion.block.CompanionCodexBlock;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.party.PartySizeBonusRegistry;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.fml.common.Mod;

@Mod(ExampleAddon.MOD_ID)
public class ExampleAddon {
    public static final String MOD_ID = "codexexample";

    public ExampleAddon() {
        // Every player's party has one more slot.
        PartySizeBonusRegistry.register(MOD_ID + ":bonus_slot", player -> 1);
        // The codex stays closed to one player.
        CompanionCodexBlock.setAccessGate(player -> player.m_36316_().getName().equals("Griefer")
                ? new TextComponent("The example add-on keeps Griefer away from codices.") : null);
        // Alex and Steve share a codex: Alex works in Steve's storage.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        CompanionStorageRegistry.setResolver(player -> player.m_36316_().getName().equals("Alex")
                ? CompanionStorageRegistry.getOrLoad(player.m_20194_(), steve) : null);
    }
}
