// Stand-in for the Curios (1.18.2) runtime: each player's curios (one "head" slot) with its render toggle, equip checks and tick hooks.
package top.theillusivec4.curios.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.api.type.util.ICuriosHelper;

/**
 * Host side of the Curios stand-in. Host helpers: {@link #of}, {@link #equip}, {@link #unequip},
 * {@link #setRendered}, {@link #tick}, {@link #save}, {@link #load}. Slot changes (also direct setStackInSlot calls) fire the items'
 * onUnequip/onEquip on the next {@link #tick} or equip/unequip call; tick then runs curioTick for each worn curio.
 */
public final class PlayerCurios implements ICuriosItemHandler {
    public static final String HEAD = "head";

    private static final Map<LivingEntity, PlayerCurios> BY_PLAYER = new WeakHashMap<>();

    private final LivingEntity wearer;
    private final StacksHandler head = new StacksHandler(1);
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    private PlayerCurios(LivingEntity wearer) {
        this.wearer = wearer;
        curios.put(HEAD, head);
    }

    /** The curios of a player (created on first use); null for a non-player entity. */
    public static synchronized PlayerCurios of(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        return BY_PLAYER.computeIfAbsent(entity, PlayerCurios::new);
    }

    public Map<String, ICurioStacksHandler> getCurios() { return Collections.unmodifiableMap(curios); }

    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) { return Optional.ofNullable(curios.get(identifier)); }

    /**
     * Puts stack into the first empty head slot, as a player would: refused (false) when no head slot is free or
     * the item's canEquip says no. onEquip fires at once.
     */
    public boolean equip(ItemStack stack) {
        for (int i = 0; i < head.getSlots(); i++) {
            if (!head.getStackInSlot(i).m_41619_()) continue;
            SlotContext ctx = new SlotContext(HEAD, wearer, i);
            if (stack.m_41720_() instanceof ICurioItem c && !c.canEquip(ctx, stack)) return false;
            head.setStackInSlot(i, stack);
            fireChanges();
            return true;
        }
        return false;
    }

    /**
     * Takes the stack out of head slot index, as a player would: refused (EMPTY returned, stack stays) when the
     * item's canUnequip says no. onUnequip fires at once.
     */
    public ItemStack unequip(int index) {
        ItemStack worn = head.getStackInSlot(index);
        if (worn.m_41619_()) return ItemStack.f_41583_;
        if (worn.m_41720_() instanceof ICurioItem c && !c.canUnequip(new SlotContext(HEAD, wearer, index), worn)) return ItemStack.f_41583_;
        head.setStackInSlot(index, ItemStack.f_41583_);
        fireChanges();
        return worn;
    }

    /** The player's render toggle for head slot index (false hides it). */
    public void setRendered(int index, boolean rendered) { head.renders.set(index, rendered); }

    /** The head slots' stacks and render toggles, saved with the player. */
    public CompoundTag save() {
        ListTag slots = new ListTag();
        for (int i = 0; i < head.getSlots(); i++) {
            CompoundTag slot = head.getStackInSlot(i).m_41739_(new CompoundTag());
            slot.m_128379_("Render", head.renders.get(i));
            slots.add(slot);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(HEAD, slots);
        return tag;
    }

    /** Puts saved head slots back; the worn curios' onEquip fires on the next tick. */
    public void load(CompoundTag tag) {
        ListTag slots = tag.m_128437_(HEAD, 10);
        for (int i = 0; i < slots.size() && i < head.getSlots(); i++) {
            head.setStackInSlot(i, ItemStack.m_41712_(slots.m_128728_(i)));
            head.renders.set(i, slots.m_128728_(i).m_128471_("Render"));
        }
    }

    /** One wearer tick: fires equip/unequip hooks for changed slots, then curioTick for each worn curio. */
    public void tick() {
        fireChanges();
        for (int i = 0; i < head.getSlots(); i++) {
            ItemStack s = head.getStackInSlot(i);
            if (!s.m_41619_() && s.m_41720_() instanceof ICurioItem c) c.curioTick(new SlotContext(HEAD, wearer, i), s);
        }
    }

    private void fireChanges() {
        for (int i = 0; i < head.getSlots(); i++) {
            ItemStack prev = head.lastSeen.get(i);
            ItemStack now = head.getStackInSlot(i);
            if (prev == now || (prev.m_41619_() && now.m_41619_())) continue;
            head.lastSeen.set(i, now);
            SlotContext ctx = new SlotContext(HEAD, wearer, i);
            if (!prev.m_41619_() && prev.m_41720_() instanceof ICurioItem c) c.onUnequip(ctx, now, prev);
            if (!now.m_41619_() && now.m_41720_() instanceof ICurioItem c) c.onEquip(ctx, prev, now);
        }
    }

    private static final class StacksHandler implements ICurioStacksHandler, IDynamicStackHandler {
        private final List<ItemStack> stacks = new ArrayList<>();
        private final List<ItemStack> lastSeen = new ArrayList<>();
        private final List<Boolean> renders = new ArrayList<>();

        StacksHandler(int size) {
            for (int i = 0; i < size; i++) {
                stacks.add(ItemStack.f_41583_);
                lastSeen.add(ItemStack.f_41583_);
                renders.add(true);
            }
        }

        public IDynamicStackHandler getStacks() { return this; }
        public List<Boolean> getRenders() { return renders; }
        public int getSlots() { return stacks.size(); }
        public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }
        public void setStackInSlot(int slot, ItemStack stack) { stacks.set(slot, stack == null ? ItemStack.f_41583_ : stack); }
    }

    /** The ICuriosHelper behind CuriosApi.getCuriosHelper(). */
    public static final class Helper implements ICuriosHelper {
        public Optional<ICuriosItemHandler> getCuriosHandler(LivingEntity entity) { return Optional.ofNullable(of(entity)); }

        public Optional<SlotResult> findFirstCurio(LivingEntity entity, Item item) {
            return findFirstCurio(entity, s -> s.m_41720_() == item);
        }

        public Optional<SlotResult> findFirstCurio(LivingEntity entity, Predicate<ItemStack> filter) {
            PlayerCurios pc = of(entity);
            if (pc == null) return Optional.empty();
            for (Map.Entry<String, ICurioStacksHandler> e : pc.curios.entrySet()) {
                IDynamicStackHandler stacks = e.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack s = stacks.getStackInSlot(i);
                    if (!s.m_41619_() && filter.test(s)) return Optional.of(new SlotResult(new SlotContext(e.getKey(), entity, i), s));
                }
            }
            return Optional.empty();
        }
    }
}
