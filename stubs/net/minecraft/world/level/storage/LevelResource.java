// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.storage.LevelResource: a path inside the world save folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT: the world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    /** The relative path (plain helper). */
    public String getId() { return id; }
}
