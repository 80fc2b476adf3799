// Stand-in for Vault Hunters iskallia.vault.block.CompanionTerrariumBlock: the Companion Terrarium, a Companion Home of another look.
package iskallia.vault.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CompanionTerrariumBlock extends CompanionHomeBlock {
    public CompanionTerrariumBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
