// Stand-in for Vault Hunters iskallia.vault.client.render.hud.InventoryHudHelper: draws an item on the HUD (drawing is not rebuilt).
package iskallia.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemStack;

public class InventoryHudHelper {
    public static void renderScaledGuiItem(PoseStack poseStack, ItemStack stack, int x, int y, boolean decorations) {
    }
}
