// Stand-in for Vault Hunters iskallia.vault.block.CompanionHomeBlock: the Companion Home block; using it opens its companion editor.
package iskallia.vault.block;

import iskallia.vault.block.entity.CompanionHomeTileEntity;
import iskallia.vault.container.CompanionHomeContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class CompanionHomeBlock extends BaseEntityBlock {
    public CompanionHomeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CompanionHomeTileEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp) || !(level.m_7702_(pos) instanceof CompanionHomeTileEntity)) {
            return InteractionResult.PASS;
        }
        NetworkHooks.openGui(sp, new CompanionHomeContainer.Provider(pos), buf -> buf.m_130064_(pos));
        return InteractionResult.CONSUME;
    }
}
