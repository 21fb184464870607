// Stand-in for Minecraft's DamageSource: a kind of damage and the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(String msgId) { this(msgId, null, null); }

    /** Melee damage dealt by {@code attacker}. */
    public static DamageSource attackBy(Entity attacker) {
        return new DamageSource(attacker instanceof net.minecraft.world.entity.player.Player ? "player" : "mob", attacker, attacker);
    }

    public Entity m_7639_() { return causingEntity; }

    @Override public String toString() { return "DamageSource (" + msgId + ")"; }
}
