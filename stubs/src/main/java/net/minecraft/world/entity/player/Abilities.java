// Stand-in for Minecraft's Abilities: what a player's game mode lets it do (f_35937_ = instant build, creative).
package net.minecraft.world.entity.player;

import net.minecraft.world.level.GameType;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;

    /** Sets the flags for a game mode. */
    public void update(GameType mode) {
        f_35937_ = mode == GameType.CREATIVE;
        f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        f_35934_ = f_35936_;
        f_35938_ = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        if (!f_35936_) f_35935_ = false;
        if (mode == GameType.SPECTATOR) f_35935_ = true;
    }
}
