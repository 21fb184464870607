// Stand-in for Curios's CuriosApi: slot type definitions and per-entity curio inventories, saved with each player.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosInventory;
import top.theillusivec4.curios.common.SlotType;

public final class CuriosApi {
    private static final Map<String, SlotType> SLOT_TYPES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, AttachCapabilitiesEvent.class, event -> {
            if (event.getObject() instanceof Player player) event.addCapability(new ResourceLocation("curios", "inventory"), new Saved(player));
        });
    }

    private CuriosApi() {}

    /** Saves a player's curio inventory with the player (under ForgeCaps "curios:inventory") and loads it back. */
    private record Saved(Player player) implements ICapabilityProvider, INBTSerializable<CompoundTag> {
        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return inventory(player).save();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            inventory(player).load(nbt);
        }
    }

    /** The entity's inventory object itself (a player's is made on first use). */
    public static CuriosInventory inventory(LivingEntity entity) {
        return (CuriosInventory) getCuriosInventory(entity).orElse(null);
    }

    /** Defines (or replaces) a slot type; inventories made afterwards get a handler for it. */
    public static void registerSlotType(SlotType type) {
        SLOT_TYPES.put(type.getIdentifier(), type);
    }

    public static Optional<ISlotType> getSlot(String identifier, Level level) {
        return Optional.ofNullable(SLOT_TYPES.get(identifier));
    }

    /**
     * The entity's curio inventory. Players get one on first use, holding every slot type defined
     * at that moment (sorted by order); other entities only after setupInventory.
     */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return LazyOptional.empty();
        CuriosInventory inv = INVENTORIES.get(entity);
        if (inv == null && entity instanceof Player) inv = setupInventory(entity);
        if (inv == null) return LazyOptional.empty();
        CuriosInventory found = inv;
        return LazyOptional.of(() -> found);
    }

    /** Gives the entity a fresh inventory with the currently defined slot types, replacing any old one. */
    public static CuriosInventory setupInventory(LivingEntity entity) {
        List<SlotType> types;
        synchronized (SLOT_TYPES) {
            types = new ArrayList<>(SLOT_TYPES.values());
        }
        types.sort(Comparator.comparingInt(SlotType::getOrder).thenComparing(SlotType::getIdentifier));
        CuriosInventory inv = new CuriosInventory(types);
        INVENTORIES.put(entity, inv);
        return inv;
    }
}
