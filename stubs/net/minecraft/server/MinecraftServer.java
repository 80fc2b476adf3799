// Stand-in for Minecraft 1.18.2 net.minecraft.server.MinecraftServer: the integrated server (levels, players, ticks, tasks, save folder).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Path gameDirectory;
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final List<TickTask> tasks = new ArrayList<>();
    private int tickCount;

    /** A server whose world save is gameDirectory/saves/worldName, holding an overworld with its saved blocks. */
    public MinecraftServer(Path gameDirectory, String worldName) {
        this.gameDirectory = gameDirectory;
        this.worldDirectory = gameDirectory.resolve("saves").resolve(worldName);
        getOrCreateLevel(Level.OVERWORLD);
    }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.OVERWORLD); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    /** tell: queues a task; it runs at the start of the first tick whose count has reached its tick. */
    public synchronized void m_6937_(TickTask task) { tasks.add(task); }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    // ---- plain helpers for the host ----

    public Path getGameDirectory() { return gameDirectory; }

    /** The level with that dimension key, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** The level with that dimension key, made on first use with the blocks saved for it, if any. */
    public ServerLevel getOrCreateLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, k -> {
            ServerLevel level = new ServerLevel(this, k);
            File saved = levelFile(k);
            try {
                if (saved.exists()) level.loadBlocks(NbtIo.m_128937_(saved));
            } catch (IOException e) {
                LOGGER.error("Failed to load the blocks of {}", k.m_135782_(), e);
            }
            return level;
        });
    }

    /** Where a level's blocks are saved: dimensions/<namespace>/<path>/blocks.dat in the world save. */
    private File levelFile(ResourceKey<Level> dimension) {
        ResourceLocation id = dimension.m_135782_();
        return worldDirectory.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_()).resolve("blocks.dat").toFile();
    }

    public List<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    /**
     * One server tick: the count goes up, due tasks run, then ServerTickEvent START, every
     * level's tick, each player's tick inside PlayerTickEvent START/END, and ServerTickEvent END.
     */
    public void tick() {
        tickCount++;
        List<TickTask> due = new ArrayList<>();
        synchronized (this) {
            tasks.removeIf(t -> t.getTick() <= tickCount && due.add(t));
        }
        due.forEach(TickTask::run);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (ServerLevel level : getAllLevels()) level.tick();
        for (ServerPlayer player : playerList.m_11314_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            player.m_8119_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /**
     * Logs a player in: made in the overworld at x, y, z with its saved data (playerdata/<uuid>.dat),
     * listed online, then PlayerLoggedInEvent.
     */
    public ServerPlayer logIn(UUID id, String name, double x, double y, double z) {
        ServerLevel overworld = m_129783_();
        ServerPlayer player = new ServerPlayer(this, overworld, new GameProfile(id, name));
        File saved = playerFile(id);
        if (saved.exists()) {
            try {
                player.m_20258_(NbtIo.m_128937_(saved));
            } catch (IOException e) {
                LOGGER.error("Failed to load player data for {}", name, e);
            }
        }
        player.moveTo(overworld, x, y, z);
        playerList.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * Logs a player out: its menu closes, PlayerLoggedOutEvent, its data is saved, then it leaves the
     * list and its level.
     */
    public void logOut(ServerPlayer player) {
        player.closeContainer();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        File file = playerFile(player.m_142081_());
        try {
            Files.createDirectories(file.toPath().getParent());
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            LOGGER.error("Failed to save player data for {}", player.m_36316_().getName(), e);
        }
        playerList.remove(player);
        if (player.f_19853_ != null) player.f_19853_.removeEntity(player);
        player.setDisconnected();
    }

    private File playerFile(UUID id) {
        return worldDirectory.resolve("playerdata").resolve(id + ".dat").toFile();
    }

    /** Stops the server: ServerStoppingEvent, every player is logged out, then each level's blocks are saved. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : playerList.m_11314_()) logOut(player);
        for (ServerLevel level : getAllLevels()) {
            File file = levelFile(level.m_46472_());
            try {
                Files.createDirectories(file.toPath().getParent());
                NbtIo.m_128944_(level.saveBlocks(), file);
            } catch (IOException e) {
                LOGGER.error("Failed to save the blocks of {}", level.m_46472_().m_135782_(), e);
            }
        }
    }
}
