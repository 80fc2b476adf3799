// Stand-in for Minecraft 1.18.2 net.minecraft.world.entity.player.Player: a player with inventory, menus and received messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import top.theillusivec4.curios.common.PlayerCurios;

public class Player extends LivingEntity {
    /** One line the player was shown: channel "chat" or "actionbar" (plain record for the host). */
    public record ReceivedMessage(String channel, String text) {
        public String toString() { return "[" + channel + "] " + text; }
    }

    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** inventoryMenu: the menu open when no other is. */
    public final AbstractContainerMenu f_36095_ = new InventoryMenu();
    /** containerMenu: the open menu. */
    public AbstractContainerMenu f_36096_ = f_36095_;
    /** Every chat and action-bar line the player received, in order (plain name). */
    public final List<ReceivedMessage> receivedMessages = new ArrayList<>();

    public Player(Level level, GameProfile profile) {
        super(null, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    /** getDisplayName */
    public Component m_5446_() { return new TextComponent(profile.getName()); }

    /** getName */
    @Override
    public Component m_7755_() { return m_5446_(); }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** getAbilities */
    public Abilities m_150110_() { return abilities; }

    /** saveWithoutId: the inventory, the selected slot and Forge's capabilities (here the Curios inventory). */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.selected);
        CompoundTag caps = new CompoundTag();
        caps.m_128365_("curios:inventory", PlayerCurios.of(this).save());
        tag.m_128365_("ForgeCaps", caps);
        return tag;
    }

    /** load: what saveWithoutId wrote. */
    public void m_20258_(CompoundTag tag) {
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.selected = tag.m_128451_("SelectedItemSlot");
        PlayerCurios.of(this).load(tag.m_128469_("ForgeCaps").m_128469_("curios:inventory"));
    }

    /** isSpectator: never, here. */
    public boolean m_5833_() { return false; }

    /** sendMessage: a chat line. */
    public void m_6352_(Component message, UUID sender) {
        receivedMessages.add(new ReceivedMessage("chat", message.getString()));
    }

    /** displayClientMessage: on the action bar when actionBar, else in chat. */
    public void m_5661_(Component message, boolean actionBar) {
        receivedMessages.add(new ReceivedMessage(actionBar ? "actionbar" : "chat", message.getString()));
    }

    /** drop: the stack falls into the level at the player's feet. */
    public void m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_() || f_19853_ == null) return;
        f_19853_.addFreshEntity(new ItemEntity(f_19853_, m_20185_(), m_20186_(), m_20189_(), stack));
    }
}
