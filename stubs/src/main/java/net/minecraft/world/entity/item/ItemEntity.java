// Stand-in for Minecraft's ItemEntity: a dropped stack with pickup delay, age, and simple falling onto block shapes.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.UUID;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;

    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        m_32045_(stack);
    }

    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { this.item = stack == null ? ItemStack.f_41583_ : stack; }

    public void m_32060_() { this.pickupDelay = 10; }
    public void m_32010_(int delay) { this.pickupDelay = delay; }
    public int getPickupDelay() { return pickupDelay; }
    public void setThrower(UUID thrower) { this.thrower = thrower; }

    @Override protected void m_8097_() { }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        age++;
        // Unlike Minecraft, where a dropped item also moves on the client and merges with nearby
        // stacks of the same item, this stub moves items only on the server and never merges them.
        if (m_9236_().f_46443_) return;
        move();
        if (age >= LIFETIME) m_146870_();
    }

    /** Applies motion and gravity; lands on the top of the collision shape below, or on the level's floor. */
    private void move() {
        Vec3 motion = m_20184_();
        if (m_20096_() && motion.m_82556_() < 1.0E-7) return;
        motion = motion.m_82520_(0.0, -0.04, 0.0);
        double nx = m_20185_() + motion.f_82479_;
        double ny = m_20186_() + motion.f_82480_;
        double nz = m_20189_() + motion.f_82481_;
        boolean landed = false;
        BlockPos below = BlockPos.containing(nx, ny, nz);
        // Unlike Minecraft's full collision, only the block at the new position is tested, so an
        // item passes sideways through walls and stops only on a surface it reaches from above; it
        // is also held at the level's minimum height instead of falling below it.
        VoxelShape shape = m_9236_().m_8055_(below).m_60812_(m_9236_(), below);
        if (!shape.m_83281_()) {
            double top = below.m_123342_() + shape.m_83215_().f_82292_;
            if (ny < top && m_20186_() >= top - 1.0E-6) {
                ny = top;
                landed = true;
            }
        }
        if (ny < m_9236_().m_141937_()) {
            ny = m_9236_().m_141937_();
            landed = true;
        }
        m_6034_(nx, ny, nz);
        m_6853_(landed);
        m_20256_(landed ? Vec3.f_82478_ : motion.m_82490_(0.98));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) tag.m_128365_("Item", item.save(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        m_32045_(new ItemStack(tag.m_128469_("Item")));
    }
}
