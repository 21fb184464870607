// Stand-in for Minecraft's LivingEntity: health, effects, equipment by slot, hands and timed item use.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LivingEntity extends Entity {
    private float health;
    /**
     * A plain field here; Minecraft reads max health from the entity's attributes.
     */
    private float maxHealth = 20.0F;
    public float f_20883_;
    public float f_20885_;
    public float f_20886_;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = maxHealth;
    }

    // ---- health ----

    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }
    public float m_21233_() { return maxHealth; }
    public void setMaxHealth(float maxHealth) {
        this.maxHealth = maxHealth;
        if (health > maxHealth) health = maxHealth;
    }
    public void m_5634_(float amount) { if (health > 0.0F) m_21153_(health + amount); }
    public boolean m_21224_() { return health <= 0.0F; }

    /** Takes {@code amount} off the health (the host fires the hurt/death events around this). */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_21224_() || amount <= 0.0F) return false;
        // The full amount comes off: no armor, effects or invulnerability time reduce or block it
        // as in Minecraft.
        m_21153_(health - amount);
        return true;
    }

    /** True when no block collision shape lies between the two entities' eyes. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_20299_(1.0F);
        Vec3 to = other.m_20299_(1.0F);
        if (from.m_82557_(to) > 128.0 * 128.0) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    // ---- effects ----

    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Armor points of the worn armor items. */
    public int m_21230_() {
        // Sums ArmorItem defense only; Minecraft reads the armor attribute, which also counts
        // modifiers.
        int total = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && m_6844_(slot).m_41720_() instanceof ArmorItem armor) {
                total += armor.m_40404_();
            }
        }
        return total;
    }

    // ---- item use ----

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        this.f_20935_ = stack;
        this.f_20936_ = stack.m_41779_();
        this.usedHand = hand;
    }

    public boolean m_6117_() { return !f_20935_.m_41619_(); }
    public ItemStack m_21211_() { return f_20935_; }
    public InteractionHand m_7655_() { return usedHand; }

    public void m_5810_() {
        this.f_20935_ = ItemStack.f_41583_;
        this.f_20936_ = 0;
    }

    /** Finishes the current use: the item's finish result goes back into the hand. */
    protected void m_8095_() {
        if (!m_6117_()) return;
        ItemStack used = f_20935_;
        ItemStack result = used.m_41671_(m_9236_(), this);
        if (result != used) m_21008_(usedHand, result);
        m_5810_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_6117_()) {
            // The hand must hold the same stack object; Minecraft compares by item, so a replaced
            // stack of that item keeps the use going.
            if (m_21120_(usedHand) != f_20935_) {
                m_5810_();
            } else if (--f_20936_ <= 0 && !m_9236_().f_46443_) {
                m_8095_();
            }
        }
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) it.remove();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only health is saved; Minecraft also writes active effects, attributes and hurt and
        // death timers.
        tag.m_128350_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
    }

    @Override protected void m_8097_() { }
}
