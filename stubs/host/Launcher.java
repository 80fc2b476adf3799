// Host launcher: does what Forge and Minecraft do for the mod, and no more. It applies the mixins,
// constructs the @Mod class, fires the registry and setup events, runs an integrated server with
// one client in this JVM, and reads a player's or operator's actions as lines from standard input,
// printing what the game shows.
package host;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import iskallia.vault.client.render.HudPosition;
import iskallia.vault.client.render.InventoryHudRenderer;
import iskallia.vault.client.render.hud.module.AbstractHudModule;
import iskallia.vault.client.render.hud.module.settings.ButtonSetting;
import iskallia.vault.client.render.hud.module.settings.ModuleSetting;
import iskallia.vault.client.render.hud.module.settings.SliderSetting;
import iskallia.vault.core.vault.ClassicLootLogic;
import iskallia.vault.core.vault.ClientVaults;
import iskallia.vault.core.vault.Modifiers;
import iskallia.vault.core.vault.Vault;
import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;
import iskallia.vault.core.vault.modifier.spi.VaultModifier;
import iskallia.vault.core.vault.player.Runner;
import iskallia.vault.entity.entity.PetEntity;
import iskallia.vault.init.ModCapabilities;
import iskallia.vault.init.ModGameRules;
import iskallia.vault.init.VaultSetup;
import iskallia.vault.util.Alignment;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.world.VaultMode;
import iskallia.vault.world.data.PlayerExpertisesData;
import iskallia.vault.world.data.PlayerVaultStatsData;
import iskallia.vault.world.data.ServerVaults;
import iskallia.vault.event.event.VaultJoinEvent;
import iskallia.vault.event.event.VaultLeaveEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import top.theillusivec4.curios.common.PlayerCurios;

public final class Launcher {

    static final String USAGE = """
            actions (one a line; <p> is a player's name, the first one logged in is the client's):
              login <p> [op] | logout <p> | tick [n] | stop | start [world]
              give <p> <item id> [count] | give <p> companion <name> [hearts=N] [max=N] [level=N] [xp=N]
                  [owner=<p>] [relic=<slot>:<value>:<ns:id>,..;..] [ancient=<value>:<ns:id>,..] [temporal=<id>]
                  [extra=<id>,..] [cooldown=<seconds>] [runs=N]
              select <p> <hotbar slot> | place <p> x y z | break <p> x y z | use <p> x y z | sneakuse <p> x y z
              shift <menu slot> | click x y [button] | type <text> | press <key code> | close | screen [x y]
              bind <key code> | hold [key code] | release [key code] | equip <p> <inventory slot> | unequip <p> | hidehead <p>
              craft <p> <recipe id> | die <p> | cmd <p|console> <command> | modifier <id> [name]
              vault start <p> [special] [companionless] [norelics] [casual] | vault complete <p> <xp>
              vault leave <p> | vault loot <p> | vault level <p> <n> | expertise <p> <id> <level>
              drop <p> <slot> | pickup <p> | hud | tooltip <p> <slot> | inv <p> | entities <p>
              hudset <module id> <setting id> [slider 0..1] | hudset <module id> position <H> <V> <x> <y> | hudset <module id> reset""";

    private static boolean booted;
    private static Minecraft client;

    private final PrintStream out;
    private final Path gameDir;
    private Commands commands;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<ServerPlayer, Integer> shownMessages = new LinkedHashMap<>();
    private final Map<ServerPlayer, Level> vaultReturn = new LinkedHashMap<>();
    private final java.util.Set<ServerPlayer> operators = new java.util.HashSet<>();
    private MinecraftServer server;
    private String world = "world";
    private int mouseX, mouseY;
    private int vaultCount;

    public Launcher(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath(), System.out);
        launcher.boot();
        launcher.startServer("world");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            launcher.run(line);
        }
        launcher.stopServer();
    }

    /** Loads the mod once a JVM, as Forge does: mixins, the @Mod constructor, registries, setup. */
    public synchronized void boot() throws Exception {
        if (booted) return;
        booted = true;
        HostMixins.apply();
        for (String id : List.of("minecraft", "forge", "the_vault", "curios", "companioncodex"))
            ModList.get().addLoadedMod(id);
        client = new Minecraft(gameDir.toFile());
        net.minecraft.world.item.Items.register();
        VaultSetup.common();
        VaultSetup.client();
        // Curios ticks every worn curio at the end of each player tick.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.PlayerTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) PlayerCurios.of(e.player).tick();
        });
        for (Class<?> modClass : findModClasses()) modClass.getConstructor().newInstance();
        // Other mods, as Forge loads them from the game directory's mods/ folder (here: their class files).
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            ClassLoader loader = new URLClassLoader(new URL[] {mods.toUri().toURL()}, Launcher.class.getClassLoader());
            for (Class<?> modClass : findModClasses(mods, loader)) modClass.getConstructor().newInstance();
        }
        RegisterEvent.fireAll(FMLJavaModLoadingContext.get().getModEventBus());
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(common);
        common.runEnqueuedWork();
        FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(clientSetup);
        clientSetup.runEnqueuedWork();
    }

    /** The classes that carry @Mod, read from the class files beside META-INF/mods.toml. */
    static List<Class<?>> findModClasses() throws Exception {
        URL toml = Launcher.class.getClassLoader().getResource("META-INF/mods.toml");
        return findModClasses(Path.of(toml.toURI()).getParent().getParent(), Launcher.class.getClassLoader());
    }

    /** The classes under root that carry @Mod, loaded through loader. */
    static List<Class<?>> findModClasses(Path root, ClassLoader loader) throws Exception {
        List<Class<?>> found = new ArrayList<>();
        String mod = "L" + Mod.class.getName().replace('.', '/') + ";";
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                List<AnnotationNode> annotations = node.visibleAnnotations == null ? List.of() : node.visibleAnnotations;
                if (annotations.stream().anyMatch(a -> a.desc.equals(mod)))
                    found.add(Class.forName(node.name.replace('/', '.'), true, loader));
            }
        }
        return found;
    }

    public void startServer(String worldName) {
        world = worldName;
        server = new MinecraftServer(gameDir, worldName);
        // Each server start builds its commands and asks the mods for theirs.
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        client.singleplayerServer = server;
        players.clear();
        shownMessages.clear();
    }

    public void stopServer() {
        if (server == null) return;
        if (client.f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedOutEvent());
        client.m_91152_(null);
        // The client has left before the server stops: what the stopping server sends reaches no one.
        client.f_91074_ = null;
        client.f_91073_ = null;
        server.stop();
        server = null;
    }

    public MinecraftServer server() { return server; }
    public Minecraft client() { return client; }
    public ServerPlayer player(String name) { return players.get(name); }

    /** Runs one action line, then prints the chat and action-bar lines it caused. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            if (!act(a, line.trim())) out.println("usage: " + USAGE);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            out.println("bad arguments (" + e.getMessage() + "); usage: " + USAGE);
        }
        printMessages();
    }

    private boolean act(String[] a, String line) {
        if (server == null && !a[0].equals("start")) throw new IllegalArgumentException("the server is stopped: start it first");
        switch (a[0]) {
            case "login" -> login(a[1], a.length > 2 && a[2].equals("op"));
            case "logout" -> logout(need(a[1]));
            case "tick" -> ticks(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "stop" -> stopServer();
            case "start" -> startServer(a.length > 1 ? a[1] : world);
            case "give" -> give(need(a[1]), Arrays.copyOfRange(a, 2, a.length));
            case "select" -> need(a[1]).m_150109_().selected = Integer.parseInt(a[2]);
            case "place" -> place(need(a[1]), pos(a, 2));
            case "break" -> breakBlock(need(a[1]), pos(a, 2));
            case "use", "sneakuse" -> use(need(a[1]), pos(a, 2), a[0].equals("sneakuse"));
            case "shift" -> shiftClick(Integer.parseInt(a[1]));
            case "click" -> click(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "type" -> type(line.substring(line.indexOf(' ') + 1));
            case "press" -> press(Integer.parseInt(a[1]));
            case "close" -> close();
            case "screen" -> screen(a.length > 2 ? Integer.parseInt(a[1]) : mouseX, a.length > 2 ? Integer.parseInt(a[2]) : mouseY);
            case "bind" -> ModKey.bind(Integer.parseInt(a[1]));
            case "hold" -> { if (a.length > 1) InputConstants.setKeyDown(Integer.parseInt(a[1]), true); else ModKey.set(true); }
            case "release" -> { if (a.length > 1) InputConstants.setKeyDown(Integer.parseInt(a[1]), false); else ModKey.set(false); }
            case "equip" -> equip(need(a[1]), Integer.parseInt(a[2]));
            case "unequip" -> unequip(need(a[1]));
            case "hidehead" -> PlayerCurios.of(need(a[1])).setRendered(0, false);
            case "craft" -> craft(need(a[1]), new ResourceLocation(a[2]));
            // Only LivingDeathEvent is posted; the launcher itself drops nothing and respawns no
            // one, as a real death would.
            case "die" -> MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(need(a[1])));
            case "cmd" -> command(a[1], line.substring(line.indexOf(a[1], 4) + a[1].length()).trim());
            case "modifier" -> VaultModifierRegistry.register(new VaultModifier<>(new ResourceLocation(a[1]), null,
                    a.length > 2 ? a[2] : a[1], 0xFFFFFF, null));
            case "vault" -> vault(a);
            case "hud" -> hud();
            case "hudset" -> hudSet(a);
            case "tooltip" -> tooltip(need(a[1]), Integer.parseInt(a[2]));
            case "inv" -> inventory(need(a[1]));
            case "entities" -> entities(need(a[1]));
            case "drop" -> drop(need(a[1]), Integer.parseInt(a[2]));
            case "pickup" -> pickup(need(a[1]));
            case "expertise" -> PlayerExpertisesData.get(server.m_129783_()).getExpertises(need(a[1]))
                    .learn(a[2], Integer.parseInt(a[3]));
            default -> { return false; }
        }
        return true;
    }

    private ServerPlayer need(String name) {
        ServerPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    public ServerPlayer login(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        boolean first = client.f_91074_ == null;
        if (first) {
            client.f_91073_ = new ClientLevel(Level.OVERWORLD);
        }
        // Every player is logged in at the fixed point 0.5, 64, 0.5, not at the world's spawn as
        // in Minecraft.
        ServerPlayer player = server.logIn(id, name, 0.5, 64, 0.5);
        if (op) operators.add(player);
        players.put(name, player);
        shownMessages.put(player, 0);
        if (first) {
            client.f_91074_ = player;
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedInEvent());
        }
        return player;
    }

    private void logout(ServerPlayer player) {
        if (player == client.f_91074_) {
            client.m_91152_(null);
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedOutEvent());
            client.f_91074_ = null;
            client.f_91073_ = null;
        }
        server.logOut(player);
        players.values().remove(player);
    }

    /** One game tick: the server's, then the client's (ClientTickEvent and the open screen). */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            client.tickScreen();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    private void give(ServerPlayer player, String[] a) {
        ItemStack stack;
        if (a[0].equals("companion")) {
            stack = companion(a);
        } else {
            stack = new ItemStack(item(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 1);
        }
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }

    private static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null) throw new IllegalArgumentException("no item " + id);
        return item;
    }

    /** A companion as Vault Hunters keeps it: its data in the stack's tag, set from key=value words. */
    private ItemStack companion(String[] a) {
        Map<String, String> opts = new LinkedHashMap<>();
        for (int i = 2; i < a.length; i++) opts.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
        ServerPlayer owner = opts.containsKey("owner") ? need(opts.get("owner")) : null;
        int max = Integer.parseInt(opts.getOrDefault("max", "10"));
        ItemStack stack = CompanionItem.create(a[1], opts.getOrDefault("type", "wolf"), owner == null ? null : owner.m_142081_(), max);
        CompoundTag tag = stack.m_41784_();
        CompanionItem.setCompanionHearts(stack, Integer.parseInt(opts.getOrDefault("hearts", String.valueOf(max))));
        tag.m_128405_("level", Integer.parseInt(opts.getOrDefault("level", "1")));
        tag.m_128405_("xp", Integer.parseInt(opts.getOrDefault("xp", "0")));
        tag.m_128405_("vaultRuns", Integer.parseInt(opts.getOrDefault("runs", "0")));
        if (opts.containsKey("cooldown"))
            tag.m_128356_("cooldownExpiry", System.currentTimeMillis() + 1000L * Long.parseLong(opts.get("cooldown")));
        if (opts.containsKey("temporal")) CompanionItem.setTemporalModifier(stack, new ResourceLocation(opts.get("temporal")));
        for (String relic : opts.getOrDefault("relic", "").split(";")) {
            if (relic.isEmpty()) continue;
            String[] r = relic.split(":", 3);
            CompanionItem.addRelic(stack, Integer.parseInt(r[0]), Integer.parseInt(r[1]), ids(r[2]));
        }
        if (opts.containsKey("ancient")) {
            String[] r = opts.get("ancient").split(":", 2);
            CompanionItem.setAncientRelic(stack, Integer.parseInt(r[0]), ids(r[1]));
        }
        if (opts.containsKey("extra")) {
            ListTag extras = new ListTag();
            for (ResourceLocation id : ids(opts.get("extra"))) extras.add(StringTag.m_129297_(id.toString()));
            tag.m_128365_("LotusExtraTemporals", extras);
        }
        return stack;
    }

    /** Comma-separated ids; each id is namespace:path. */
    private static List<ResourceLocation> ids(String list) {
        List<ResourceLocation> ids = new ArrayList<>();
        String[] parts = list.split(",");
        for (String part : parts) ids.add(new ResourceLocation(part));
        return ids;
    }

    private void place(ServerPlayer player, BlockPos pos) {
        ItemStack held = player.m_150109_().getSelected();
        if (!(held.m_41720_() instanceof BlockItem item)) throw new IllegalArgumentException("no block item in hand");
        // The click always hits the top face and uses the main hand; in Minecraft both come from
        // the player's actual click.
        item.place(new BlockPlaceContext(player.f_19853_, player, InteractionHand.MAIN_HAND, held,
                new BlockHitResult(pos, Direction.UP)));
    }

    private void breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = (ServerLevel) player.f_19853_;
        List<ItemStack> drops = level.destroyBlock(pos, player);
        for (ItemStack drop : drops) out.println("dropped " + describe(drop));
    }

    /** A right click on a block: Forge's RightClickBlock event first, then the block's use. */
    private void use(ServerPlayer player, BlockPos pos, boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        try {
            ItemStack held = player.m_150109_().getSelected();
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, pos, held);
            InteractionResult result;
            // The sneak bypass below looks only at the main hand; Minecraft skips the block's use
            // when either hand holds an item.
            if (MinecraftForge.EVENT_BUS.post(event)) {
                result = event.getCancellationResult();
            } else if (sneaking && !held.m_41619_()) {
                // Sneaking with an item in hand skips the block's own use.
                result = InteractionResult.PASS;
            } else {
                // Only the block's use runs; when it passes, Minecraft would go on to the held
                // item's use on the block, which is not tried here.
                BlockState state = player.f_19853_.m_8055_(pos);
                result = state.m_60734_().m_6227_(state, player.f_19853_, pos, player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(pos, Direction.UP));
            }
            out.println("use: " + result);
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    private void shiftClick(int slot) {
        Player player = client.f_91074_;
        AbstractContainerMenu menu = player.f_36096_;
        // quickMoveStack runs once; Minecraft's shift-click repeats it while the slot still holds
        // the same kind of item.
        ItemStack moved = menu.m_7648_(player, slot);
        out.println("shift-click slot " + slot + ": " + describe(moved));
    }

    private void click(int x, int y, int button) {
        mouseX = x;
        mouseY = y;
        if (client.f_91080_ == null) throw new IllegalArgumentException("no screen open");
        client.renderFrame(x, y);
        client.f_91080_.m_6375_(x, y, button);
        client.f_91080_.m_6348_(x, y, button);
    }

    private void type(String text) {
        if (client.f_91080_ == null) throw new IllegalArgumentException("no screen open");
        for (char c : text.toCharArray()) client.f_91080_.charTyped(c, 0);
    }

    private void press(int keyCode) {
        if (client.f_91080_ == null) throw new IllegalArgumentException("no screen open");
        client.f_91080_.m_7933_(keyCode, 0, 0);
    }

    private void close() {
        if (client.f_91080_ != null) client.f_91080_.m_7379_();
    }

    private void screen(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (client.f_91080_ == null) {
            out.println("screen: none");
            return;
        }
        client.renderFrame(x, y);
        out.println("screen: " + client.f_91080_.getClass().getSimpleName());
        out.print(RenderLog.format());
    }

    private void equip(ServerPlayer player, int slot) {
        ItemStack stack = player.m_150109_().m_8020_(slot);
        if (PlayerCurios.of(player).equip(stack.m_41777_())) {
            player.m_150109_().setItem(slot, ItemStack.f_41583_);
            out.println("equipped " + describe(stack));
        } else {
            out.println("cannot equip " + describe(stack));
        }
    }

    private void unequip(ServerPlayer player) {
        ItemStack removed = PlayerCurios.of(player).unequip(0);
        if (removed.m_41619_()) {
            out.println("cannot unequip");
        } else {
            out.println("unequipped " + describe(removed));
            if (!player.m_150109_().m_36054_(removed)) player.m_36176_(removed, false);
        }
    }

    /** Crafts a shapeless recipe from data/<ns>/recipes/<path>.json out of the player's inventory. */
    private void craft(ServerPlayer player, ResourceLocation recipe) {
        String path = "data/" + recipe.m_135827_() + "/recipes/" + recipe.m_135815_() + ".json";
        JsonObject json;
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("no recipe " + recipe);
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        Map<Item, Integer> needed = new LinkedHashMap<>();
        // Only each ingredient's "item" is read, counted once per entry; Minecraft's shapeless
        // recipes may also name a tag instead.
        for (JsonElement ingredient : json.getAsJsonArray("ingredients"))
            needed.merge(item(ingredient.getAsJsonObject().get("item").getAsString()), 1, Integer::sum);
        for (Map.Entry<Item, Integer> need : needed.entrySet()) {
            int have = 0;
            for (ItemStack s : player.m_150109_().items) if (s.m_41720_() == need.getKey()) have += s.m_41613_();
            if (have < need.getValue()) {
                out.println("cannot craft " + recipe + ": missing " + ForgeRegistries.ITEMS.getKey(need.getKey()));
                return;
            }
        }
        needed.forEach((item, count) -> {
            for (int i = 0; i < player.m_150109_().m_6643_() && count > 0; i++) {
                if (player.m_150109_().m_8020_(i).m_41720_() != item) continue;
                count -= player.m_150109_().m_7407_(i, count).m_41613_();
            }
        });
        // The result is always one item: a "count" under result, which Minecraft honours, is not
        // read.
        ItemStack crafted = new ItemStack(item(json.getAsJsonObject("result").get("item").getAsString()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, crafted));
        out.println("crafted " + describe(crafted));
        if (!player.m_150109_().m_36054_(crafted)) player.m_36176_(crafted, false);
    }

    private void command(String who, String command) {
        ServerPlayer player = who.equals("console") ? null : need(who);
        // Operators get permission level 2 and other players 0; a dedicated Minecraft server gives
        // operators level 4 by default.
        CommandSourceStack source = new CommandSourceStack(server, player, player == null ? 4 : operators.contains(player) ? 2 : 0);
        commands.performCommand(source, command);
        for (Component c : source.consoleOutput) out.println("[console] " + c.getString());
    }

    private void vault(String[] a) {
        ServerPlayer player = need(a[2]);
        switch (a[1]) {
            case "start" -> {
                Vault vault = new Vault(UUID.randomUUID());
                List<String> flags = Arrays.asList(a).subList(3, a.length);
                vault.special = flags.contains("special");
                vault.companionless = flags.contains("companionless");
                vault.companionRelicsDisabled = flags.contains("norelics");
                ServerLevel level = server.getOrCreateLevel(Level.key(new ResourceLocation("the_vault", "vault_" + (++vaultCount))));
                level.m_46469_().m_46170_(ModGameRules.MODE).set(flags.contains("casual") ? VaultMode.CASUAL : VaultMode.STANDARD);
                ServerVaults.add(level, vault);
                vault.get(Vault.LISTENERS).add(new Runner(player));
                vaultReturn.put(player, player.f_19853_);
                player.moveTo(level, 0.5, 64, 0.5);
                if (player == client.f_91074_) {
                    client.f_91073_ = new ClientLevel(level.m_46472_());
                    ClientVaults.setActive(vault);
                }
                MinecraftForge.EVENT_BUS.post(new VaultJoinEvent(player, vault));
                out.println("vault " + vault.get(Vault.ID) + " started");
                // The vault's modifiers as Vault Hunters lists them: each modifier once, with its stack count.
                Map<VaultModifier<?>, Integer> stacks = new LinkedHashMap<>();
                for (Modifiers.Entry entry : vault.get(Vault.MODIFIERS).getEntries()) stacks.merge(entry.modifier(), 1, Integer::sum);
                stacks.forEach((modifier, count) -> out.println("vault modifier: " + modifier.getChatDisplayNameComponent(count).getString()));
            }
            case "complete" -> CompanionItem.grantVaultCompletionXP(player, Integer.parseInt(a[3]));
            case "level" -> PlayerVaultStatsData.get(server.m_129783_()).getVaultStats(player).setVaultLevel(Integer.parseInt(a[3]));
            case "loot" -> {
                List<ItemStack> loot = new ArrayList<>();
                ClassicLootLogic logic = new ClassicLootLogic();
                logic.generateRelicFragments(player, loot);
                logic.generateAncientRelics(player, loot);
                out.println("loot: " + loot.stream().map(Launcher::describe).toList());
            }
            case "leave" -> {
                Level vaultLevel = player.f_19853_;
                Vault vault = ServerVaults.get(vaultLevel).orElseThrow(() -> new IllegalArgumentException("not in a vault"));
                MinecraftForge.EVENT_BUS.post(new VaultLeaveEvent(player, vault));
                Level back = vaultReturn.getOrDefault(player, server.m_129783_());
                player.moveTo(back, 0.5, 64, 0.5);
                if (player == client.f_91074_) {
                    client.f_91073_ = new ClientLevel(back.m_46472_());
                    ClientVaults.setActive(null);
                }
                ServerVaults.remove(vaultLevel);
                out.println("left the vault");
            }
            default -> throw new IllegalArgumentException("vault " + a[1]);
        }
    }

    /** The HUD editor: press or slide a module's setting, drag the module to a position, or reset it. */
    private void hudSet(String[] a) {
        if (InventoryHudRenderer.getModules().isEmpty()) InventoryHudRenderer.initModules();
        AbstractHudModule<?> module = InventoryHudRenderer.getModules().stream().filter(m -> m.getId().equals(a[1]))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no HUD module " + a[1]));
        switch (a[2]) {
            case "position" -> module.setPosition(HudPosition.of(Alignment.Horizontal.valueOf(a[3]),
                    Alignment.Vertical.valueOf(a[4]), Float.parseFloat(a[5]), Float.parseFloat(a[6])));
            case "reset" -> module.resetToDefaultPosition();
            default -> {
                ModuleSetting setting = module.getSettings().stream().filter(s -> s.getId().equals(a[2]))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no setting " + a[2]));
                if (setting instanceof ButtonSetting button) {
                    button.press();
                    out.println(button.getLabel().getString());
                } else if (setting instanceof SliderSetting slider) {
                    slider.setValue(Float.parseFloat(a[3]));
                    out.println(slider.getLabel().getString());
                }
            }
        }
    }

    private void hud() {
        RenderLog.clear();
        InventoryHudRenderer.render(new PoseStack(), false);
        out.print(RenderLog.format());
    }

    private void tooltip(ServerPlayer player, int slot) {
        ItemStack stack = player.m_150109_().m_8020_(slot);
        for (Component line : stack.m_41651_(player, TooltipFlag.Default.NORMAL)) out.println("  " + line.getString());
    }

    private void inventory(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (!s.m_41619_()) out.println("slot " + i + ": " + describe(s));
        }
        ItemStack head = PlayerCurios.of(player).getStacksHandler(PlayerCurios.HEAD).get().getStacks().getStackInSlot(0);
        out.println("head: " + (head.m_41619_() ? "empty" : describe(head)));
        for (Entity e : player.f_19853_.getEntities())
            if (e instanceof ItemEntity item) out.println("on the ground: " + describe(item.m_32055_()));
    }

    /** The entities in the player's level, as the player sees them: kind, name, position and scale. */
    private void entities(ServerPlayer player) {
        for (Entity e : player.f_19853_.getEntities()) {
            String scale = e instanceof PetEntity pet ? pet.getCapability(ModCapabilities.ENTITY_SCALE)
                    .map(data -> String.format(" scale %.2f", data.getScale())).orElse("") : "";
            out.printf("entity: %s %s at %.1f %.1f %.1f%s%n", e.getClass().getSimpleName(), e.m_7755_().getString(),
                    e.m_20185_(), e.m_20186_(), e.m_20189_(), scale);
        }
    }

    /** The player throws a whole stack of its inventory on the ground at its feet. */
    private void drop(ServerPlayer player, int slot) {
        ItemStack stack = player.m_150109_().m_8016_(slot);
        if (stack.m_41619_()) throw new IllegalArgumentException("slot " + slot + " is empty");
        player.m_36176_(stack, true);
        out.println("dropped " + describe(stack));
    }

    /** The player picks up the items lying where it stands (its box grown by one block sideways, half a block up and down). */
    private void pickup(ServerPlayer player) {
        AABB reach = player.m_142469_().m_82377_(1.0, 0.5, 1.0);
        for (ItemEntity item : player.f_19853_.m_45976_(ItemEntity.class, reach)) {
            String seen = describe(item.m_32055_());
            item.m_6123_(player);
            out.println("picked up " + seen + (item.m_32055_().m_41619_() ? "" : " (" + item.m_32055_().m_41613_() + " left, inventory full)"));
        }
    }

    static String describe(ItemStack stack) {
        if (stack.m_41619_()) return "nothing";
        return stack.m_41613_() + " x " + stack.m_41786_().getString() + (stack.m_41783_() != null ? " " + stack.m_41783_() : "");
    }

    private void printMessages() {
        for (Map.Entry<ServerPlayer, Integer> e : shownMessages.entrySet()) {
            List<Player.ReceivedMessage> messages = e.getKey().receivedMessages;
            for (int i = e.getValue(); i < messages.size(); i++)
                out.println(e.getKey().m_36316_().getName() + " " + messages.get(i));
            e.setValue(messages.size());
        }
    }

    /** The mod's key binding, as the player sets it in the controls options, and the keyboard. */
    static final class ModKey {
        private static int code = -1;

        static void bind(int keyCode) {
            code = keyCode;
            client.f_91066_.keyMapping("key.companioncodex.activate_party_temporal").bind(keyCode);
        }

        static void set(boolean down) {
            if (code < 0) throw new IllegalArgumentException("bind the key first");
            InputConstants.setKeyDown(code, down);
        }
    }
}
