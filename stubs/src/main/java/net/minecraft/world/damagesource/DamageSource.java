// Stand-in for Minecraft's DamageSource: a kind of damage and the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity causingEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }

    public DamageSource(String msgId) { this(msgId, null); }

    /** Melee damage dealt by {@code attacker}. */
    public static DamageSource attackBy(Entity attacker) {
        return new DamageSource(attacker instanceof net.minecraft.world.entity.player.Player ? "player" : "mob", attacker);
    }

    public Entity m_7639_() { return causingEntity; }

    @Override public String toString() { return "DamageSource (" + msgId + ")"; }
}
