// Stand-in for Minecraft's Entity: id, UUID, position, rotation, motion, synced data, capabilities and NBT save/load.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    private Level level;
    protected final SynchedEntityData f_19804_;
    public int f_19797_;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean sprinting;
    private boolean removed;
    private Component customName;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData();
        m_8097_();
    }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    /** One tick of the entity's own behaviour; the level counts {@code f_19797_} before calling it. */
    public void m_8119_() { }

    // ---- identity ----

    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return f_19820_; }
    public UUID getUUID() { return f_19820_; }
    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }
    public SynchedEntityData m_20088_() { return f_19804_; }

    public Level m_9236_() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    // ---- names ----

    public Component m_7755_() {
        return customName != null ? customName : Component.m_237115_(type.m_20675_());
    }

    public Component m_7770_() { return customName; }

    // ---- position and rotation ----

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public BlockPos m_20183_() { return BlockPos.containing(x, y, z); }

    /**
     * Only the three coordinates change; Minecraft's setPos also moves the bounding box and block
     * and chunk position.
     */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public float m_146909_() { return xRot; }
    /**
     * The pitch is clamped to -90..90 here, while Minecraft's setXRot stores the value without
     * clamping.
     */
    public void m_146926_(float xRot) { this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    public float m_20206_() { return type.m_20679_(); }
    public float m_20192_() { return type.m_20679_() * 0.85F; }
    public double m_20188_() { return y + m_20192_(); }

    /**
     * partialTick is ignored; Minecraft interpolates between the previous and current position.
     */
    public Vec3 m_20299_(float partialTick) { return new Vec3(x, m_20188_(), z); }

    /** Unit look vector: yaw 0 faces +Z (south), yaw 90 faces -X (west), pitch 90 looks down. */
    public Vec3 m_20252_(float partialTick) {
        // partialTick is ignored here as well, so the current rotation is always used rather than
        // one interpolated from the last tick.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 m_20154_() { return m_20252_(1.0F); }

    // ---- box and distance ----

    public AABB m_20191_() {
        double hw = type.m_20678_() / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + type.m_20679_(), z + hw);
    }

    public AABB m_6921_() { return m_20191_(); }
    public float m_6143_() { return 0.0F; }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }

    // ---- interaction flags ----

    public boolean m_6087_() { return false; }
    public boolean m_5829_() { return false; }
    public boolean m_6097_() { return false; }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean m_5833_() { return false; }
    public boolean isSpectator() { return m_5833_(); }
    public boolean m_20310_(int level) { return false; }

    // ---- life ----

    public boolean m_6084_() { return !removed; }
    public boolean m_213877_() { return removed; }

    /** Removes the entity from its level for good. */
    public void m_146870_() {
        if (removed) return;
        removed = true;
        invalidateCaps();
        if (level != null) level.removeEntity(this);
    }

    // ---- NBT ----

    /** Position, motion, rotation, UUID, name, Forge capabilities and the subclass data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        // Rotation goes into separate Yaw and Pitch floats; Minecraft saves a two-float Rotation
        // list instead.
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128379_("OnGround", onGround);
        tag.m_128362_("UUID", f_19820_);
        // The name is stored as plain text, where Minecraft stores the component as JSON.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        tag.m_128365_("ForgeCaps", serializeCaps());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) m_6034_(number(pos, 0), number(pos, 1), number(pos, 2));
        ListTag motion = tag.m_128437_("Motion", 6);
        if (motion.size() == 3) deltaMovement = new Vec3(number(motion, 0), number(motion, 1), number(motion, 2));
        yRot = tag.m_128457_("Yaw");
        xRot = tag.m_128457_("Pitch");
        onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    private static double number(ListTag list, int i) {
        return list.get(i) instanceof NumericTag n ? n.getAsNumber().doubleValue() : 0.0;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + f_19820_ + " at " + x + "," + y + "," + z + "]";
    }
}
