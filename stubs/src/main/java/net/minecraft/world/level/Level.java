// Stand-in for Minecraft's Level: blocks, block entities and entities of one dimension, with game time and random.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", "overworld"));

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final GameRules gameRules = new GameRules();
    private long gameTime;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Set<BlockPos> blockUpdates = new LinkedHashSet<>();
    private final List<PlayedSound> sounds = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                              float volume, float pitch) { }

    // ---- side, time, rules ----

    @Override public boolean m_5776_() { return f_46443_; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public long m_46467_() { return gameTime; }
    public GameRules m_46469_() { return gameRules; }
    public RandomSource m_213780_() { return f_46441_; }
    public MinecraftServer m_7654_() { return null; }
    /** Registry access; the registries are global here, so the level stands for them. */
    public Object m_9598_() { return this; }
    /**
     * Build limits are fixed at -64 and 320 here; the game takes them from the level's dimension
     * type.
     */
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }

    /** One game tick: advances time, ticks every non-player entity and every ticking block entity. Players are
     *  ticked by their owner (server connection / client) through {@link #tickEntity}. */
    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!(e instanceof Player)) tickEntity(e);
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.m_58901_()) continue;
            BlockState state = m_8055_(be.m_58899_());
            if (state.m_60734_() instanceof EntityBlock eb) tickBlockEntity(eb, state, be);
        }
    }

    public void tickEntity(Entity e) {
        if (e.m_213877_()) return;
        // Old position and rotation are not saved before the tick and passengers are not ticked
        // after it, both of which the game's server does.
        e.f_19797_++;
        e.m_8119_();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, BlockState state, BlockEntity be) {
        BlockEntityTicker<T> ticker = block.m_142354_(this, state, (BlockEntityType<T>) be.m_58903_());
        if (ticker != null) ticker.tick(this, be.m_58899_(), state, (T) be);
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_7949_());
        return state == null ? Blocks.AIR.m_49966_() : state;
    }

    /** The world has no chunks: every position is loaded. */
    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    public Map<BlockPos, BlockState> getBlocks() { return Collections.unmodifiableMap(blocks); }

    /** Flags: 1 = notify neighbours, 2 = send to clients. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(pos); else blocks.put(pos, state);
        boolean blockChanged = old.m_60734_() != state.m_60734_();
        if (!f_46443_) old.m_60734_().m_6810_(old, this, pos, state, false);
        else if (blockChanged) removeBlockEntity(pos);
        if (state.m_60734_() instanceof EntityBlock eb) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null || existing.m_58901_() || blockChanged) {
                BlockEntity be = eb.m_142194_(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                existing.m_155250_(state);
            }
        }
        if (!f_46443_) {
            state.m_60734_().m_6807_(state, this, pos, old, false);
            if ((flags & 1) != 0) updateNeighborsAt(pos, state.m_60734_());
        }
        if ((flags & 2) != 0) blockUpdates.add(pos);
        return true;
    }


    /** Puts a saved block back as a loaded chunk does: no place callbacks; its block entity loads from {@code blockEntity}. */
    public void loadBlock(BlockPos pos, BlockState state, CompoundTag blockEntity) {
        pos = pos.m_7949_();
        blocks.put(pos, state);
        blockUpdates.add(pos);
        if (!(state.m_60734_() instanceof EntityBlock eb)) return;
        BlockEntity be = eb.m_142194_(pos, state);
        if (be == null) return;
        if (blockEntity != null) be.m_142466_(blockEntity);
        setBlockEntity(be);
    }

    /**
     * isMoving is ignored and air always replaces the block; the game puts back the fluid left in
     * the block and adds the moving flag.
     */
    public boolean m_7471_(BlockPos pos, boolean isMoving) { return m_7731_(pos, Blocks.AIR.m_49966_(), 3); }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState ns = m_8055_(n);
            if (!ns.m_60795_()) ns.m_60734_().m_6861_(ns, this, n, block, pos, false);
        }
    }

    /** Asks for the block at {@code pos} (state and block entity) to be sent to clients. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos.m_7949_());
    }

    /** The positions changed since the last call, for the host to copy to the other side. */
    public List<BlockPos> drainBlockUpdates() {
        List<BlockPos> out = new ArrayList<>(blockUpdates);
        blockUpdates.clear();
        return out;
    }

    // ---- block entities ----

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.m_7949_());
        return be == null || be.m_58901_() ? null : be;
    }

    /**
     * The game keeps a block entity only when the block at its position has one and the position
     * is inside the build height; here it is stored unchecked.
     */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.m_58899_();
        be.m_142339_(this);
        be.m_6339_();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.m_7651_();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.m_7949_());
        if (be != null) be.m_7651_();
    }

    // ---- entities ----

    public boolean m_7967_(Entity entity) {
        // An entity whose UUID is already known replaces the earlier one in the lookup here; the
        // server refuses to add an entity whose UUID is in use.
        if (entity.m_213877_()) return false;
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        return true;
    }

    /** Called by {@link Entity#m_146870_()} and friends. */
    public void removeEntity(Entity entity) {
        if (entities.get(entity.m_19879_()) == entity) entities.remove(entity.m_19879_());
        if (entitiesByUuid.get(entity.m_20148_()) == entity) entitiesByUuid.remove(entity.m_20148_());
    }

    public Entity m_6815_(int id) { return entities.get(id); }
    public Entity getEntityByUuid(UUID uuid) { return entitiesByUuid.get(uuid); }
    public Collection<Entity> getAllEntities() { return Collections.unmodifiableCollection(entities.values()); }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!type.isInstance(e) || e.m_213877_() || !e.m_20191_().m_82381_(box)) continue;
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }


    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = m_6443_(Entity.class, box, filter);
        out.remove(except);
        return out;
    }

    // ---- sounds ----

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        // Sounds are only recorded for drainSounds; unlike the game, nothing is sent to players or
        // played.
        sounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }

    /** The sounds played since the last call, for the host to forward or inspect. */
    public List<PlayedSound> drainSounds() {
        List<PlayedSound> out = new ArrayList<>(sounds);
        sounds.clear();
        return out;
    }

    // ---- ray casts ----

    /** Walks the blocks along the ray and returns the first shape box it enters. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int ex = (int) Math.floor(to.f_82479_), ey = (int) Math.floor(to.f_82480_), ez = (int) Math.floor(to.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 : x) - from.f_82479_) / dx;
        double ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 : y) - from.f_82480_) / dy;
        double tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 : z) - from.f_82481_) / dz;
        // The walk stops after 10,000 cells even if the ray goes on; the game's block traversal
        // has no such cap.
        for (int guard = 0; guard < 10_000; guard++) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                x += sx; tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1) break;
                y += sy; ty += tdy;
            } else {
                if (tz > 1) break;
                z += sz; tz += tdz;
            }
        }
        return BlockHitResult.miss(to, BlockPos.containing(to.f_82479_, to.f_82480_, to.f_82481_));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : context.m_45694_(state, this, pos).m_83299_()) {
            AABB moved = box.move(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            Vec3 hit = moved.m_82371_(from, to).orElse(null);
            if (hit == null) continue;
            double dist = hit.m_82557_(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = new BlockHitResult(hit, pos);
            }
        }
        return best;
    }
}
