// Stand-in for Minecraft's Abilities: what a player's game mode lets it do (f_35937_ = instant build, creative).
package net.minecraft.world.entity.player;

import net.minecraft.world.level.GameType;

public class Abilities {
    public boolean f_35937_;

    /** Sets the flags for a game mode. */
    public void update(GameType mode) {
        f_35937_ = mode == GameType.CREATIVE;
    }
}
