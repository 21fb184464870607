// Stand-in for Minecraft's LevelResource: a path inside a world folder (root, playerdata).
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; }

    @Override public String toString() { return "/" + id; }
}
