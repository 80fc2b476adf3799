// Stand-in for Vault Hunters iskallia.vault.client.gui.screen.CompanionHomeScreen: the companion editor screen; shows the companion's name, level and hearts.
package iskallia.vault.client.gui.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import iskallia.vault.container.CompanionHomeContainer;
import iskallia.vault.item.CompanionItem;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class CompanionHomeScreen extends AbstractContainerScreen<CompanionHomeContainer> {
    public CompanionHomeScreen(CompanionHomeContainer menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        super.m_6305_(pose, mouseX, mouseY, partialTick);
        m_7025_(pose, mouseX, mouseY);
    }

    /**
     * Empty, so nothing is drawn behind the labels; in Minecraft this is the method where a
     * container screen draws its background panel.
     */
    @Override
    protected void m_7286_(PoseStack pose, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    protected void m_7027_(PoseStack pose, int mouseX, int mouseY) {
        super.m_7027_(pose, mouseX, mouseY);
        ItemStack companion = m_6262_().getCompanionStack();
        if (companion.m_41619_()) {
            f_96547_.m_92883_(pose, "No companion", 8, 20, 0x404040);
            return;
        }
        f_96547_.m_92883_(pose, CompanionItem.getPetName(companion), 8, 20, 0x404040);
        f_96547_.m_92883_(pose, "Level " + CompanionItem.getCompanionLevel(companion), 8, 30, 0x404040);
        f_96547_.m_92883_(pose, "Hearts " + CompanionItem.getCompanionHearts(companion) + "/"
                + CompanionItem.getCompanionMaxHearts(companion), 8, 40, 0x404040);
    }
}
