package com.pribetor.hdws.gear;

import com.pribetor.hdws.network.AutoUsePacket;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

import org.slf4j.Logger;

/**
 * Bridge between HDWS and Curios / Forge item-handler APIs for Zero Contact plate armor. The vest is
 * worn in the chest slot or in the {@code rigs} curios slot; plates go into the {@code front_plate} /
 * {@code back_plate} curios slots.
 *
 * <p>All Curios and item-handler access goes through reflection resolved once at class load, so the
 * class works (reporting nothing equipped) when Curios is absent or its API shape differs.
 */
public final class PlateArmorBridge {

    /** Curios slot types that hold plates: front first, back second. */
    public static final String[] PLATE_SLOT_TYPES = { "front_plate", "back_plate" };

    /** Minimum staging time, in ticks, before a staged plate is inserted. */
    public static final int PLATE_EQUIP_MIN_TICKS = 20;

    /** The Curios slot type the plate armor itself (the vest) may occupy. */
    public static final String RIG_SLOT_TYPE = "rigs";

    /** Zero Contact's item namespace. */
    public static final String ARMOR_NAMESPACE = "zerocontact";

    private static final boolean CURIOS_PRESENT = detectCurios();

    private static final Class<?> C_ITEM_HANDLER = load("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
    private static final Class<?> C_STACKS_HANDLER = load("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");

    /**
     * Must stay above the static block: static fields initialize in textual order, so moving LOG
     * below it would leave LOG null when the lookups below log a failure, and class init would
     * throw.
     */
    private static final Logger LOG = LogUtils.getLogger();

    // Resolved once: null when the API shape differs (callers treat that as "nothing equipped").
    //   CuriosApi.getCuriosInventory(LivingEntity) : LazyOptional<ICuriosItemHandler> | Optional<ICuriosItemHandler>
    //   ICuriosItemHandler.getStacksHandler(String) / ICurioStacksHandler.getStacks()
    //   ICuriosItemHandler.getCurios() / Map.get(String)   -- fallback (see plateStacks)
    //   IItemHandler.getStackInSlot(int) / isItemValid(int,ItemStack) / IItemHandlerModifiable.setStackInSlot(int,ItemStack)
    private static final Method M_HANDLER_OF;
    private static final Method M_STACKS_HANDLER;
    private static final Method M_STACKS;
    private static final Method M_GET_CURIOS;
    private static final Method M_GET;
    private static final Method M_SET;
    private static final Method M_VALID;

    /** Sample stacks of this pack's plate items (registry-derived) for capacity probes. */
    private static volatile List<ItemStack> PLATE_SAMPLES = null;

    static {
        // Locals hold the results so each final field is assigned exactly once, after every lookup
        // has been tried. Each lookup fails on its own and leaves only its own method null.
        Method handlerOf = null;
        Method stacksHandler = null;
        Method stacks = null;
        Method getCurios = null;
        Method get = null;
        Method set = null;
        Method valid = null;
        if (CURIOS_PRESENT) {
            try {
                Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                handlerOf = api.getMethod("getCuriosInventory", LivingEntity.class);
            } catch (Throwable t) {
            }
            if (C_ITEM_HANDLER != null) {
                try {
                    stacksHandler = C_ITEM_HANDLER.getMethod("getStacksHandler", String.class);
                } catch (Throwable t) {
                    LOG.info("[HDWS-DBG] no getStacksHandler(String): {}", t.toString());
                }
                try {
                    getCurios = C_ITEM_HANDLER.getMethod("getCurios");
                } catch (Throwable t) {
                    LOG.info("[HDWS-DBG] no getCurios(): {}", t.toString());
                }
            }
            if (C_STACKS_HANDLER != null) {
                try {
                    stacks = C_STACKS_HANDLER.getMethod("getStacks");
                } catch (Throwable t) {
                    LOG.info("[HDWS-DBG] no getStacks(): {}", t.toString());
                }
            }
            // These resolve in order inside one try: if getStackInSlot is missing, valid and set
            // stay null too. If only setStackInSlot is missing, get and valid remain usable.
            try {
                Class<?> itemHandler = Class.forName("net.minecraftforge.items.IItemHandler");
                get = itemHandler.getMethod("getStackInSlot", int.class);
                valid = itemHandler.getMethod("isItemValid", int.class, ItemStack.class);
                Class<?> modifiable = Class.forName("net.minecraftforge.items.IItemHandlerModifiable");
                set = modifiable.getMethod("setStackInSlot", int.class, ItemStack.class);
            } catch (Throwable t) {
            }
        }
        M_HANDLER_OF = handlerOf;
        M_STACKS_HANDLER = stacksHandler;
        M_STACKS = stacks;
        M_GET_CURIOS = getCurios;
        M_GET = get;
        M_SET = set;
        M_VALID = valid;
    }

    private PlateArmorBridge() {}

    /**
     * Any failure, not only a missing class, yields null.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean detectCurios() {
        try {
            Class.forName("top.theillusivec4.curios.api.CuriosApi");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // ---- Plate-armor detection ------------------------------------------------

    /**
     * True when {@code stack} is Zero Contact plate armor, decided from the item's registry id. Only
     * items in the {@code zerocontact} namespace participate. The plate-armor config's classification
     * wins when it has one; after a successful scan, unclassified ids are not plate armor. Otherwise
     * an armor item counts when it is worn on the chest, and any other item when its id path contains
     * "rig", "vest", "carrier" or "armor".
     */
    public static boolean isPlateArmorStack(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !ARMOR_NAMESPACE.equals(id.m_135827_())) {
            return false;
        }
        PlateArmorConfig.loadIfNeeded();
        int verdict = PlateArmorConfig.classify(id.toString());
        // Nonzero is the config's verdict (positive means plate armor, negative means not). Zero
        // means the config has no entry, and the checks below decide.
        if (verdict != 0) {
            return verdict > 0;
        }
        if (PlateArmorConfig.isScanSucceeded()) {
            // A completed scan is authoritative: an id it never classified is not plate armor.
            return false;
        }
        // Armor items are decided by their slot alone: a non-chest armor piece is rejected even if
        // its path contains "armor".
        if (stack.m_41720_() instanceof ArmorItem armorItem) {
            return armorItem.m_40402_() == EquipmentSlot.CHEST;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so the substring checks
        // behave the same on every system.
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        return path.contains("rig") || path.contains("vest")
                || path.contains("carrier") || path.contains("armor");
    }

    /** Plate armor is worn in the chest slot or in the Curios rig slot. */
    public static boolean isPlateArmorWorn(Player player) {
        if (isPlateArmorStack(player.m_6844_(EquipmentSlot.CHEST))) {
            return true;
        }
        Object rig = plateStacks(player, RIG_SLOT_TYPE);
        // Only index 0 of the rig slot is checked.
        return rig != null && isPlateArmorStack(invokeGet(rig, 0));
    }

    // ---- Plate detection ------------------------------------------------------

    /**
     * Structural heuristic only: any Zero Contact item, or an id path containing {@code plate}.
     * It does not check the live curios slots.
     */
    public static boolean isPlateItemHeuristic(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) {
            return false;
        }
        // Every Zero Contact item passes here, including the vest itself.
        if (ARMOR_NAMESPACE.equals(id.m_135827_())) {
            return true;
        }
        return id.m_135815_().toLowerCase(Locale.ROOT).contains("plate");
    }

    /**
     * Whether {@code stack} is a plate: accepted by one of the curios front/back plate slots, or
     * otherwise by {@link #isPlateItemHeuristic}.
     */
    public static boolean isPlateItem(Player player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        // Front is probed before back. The heuristic still answers when Curios or the slots are
        // absent.
        for (String type : PLATE_SLOT_TYPES) {
            Object stacks = plateStacks(player, type);
            if (stacks != null && invokeValid(stacks, 0, stack)) {
                return true;
            }
        }
        return isPlateItemHeuristic(stack);
    }

    /** The curios slot of {@code slotType} accepts {@code stack}. False when the slot is absent. */
    public static boolean slotAccepts(Player player, String slotType, ItemStack stack) {
        Object stacks = plateStacks(player, slotType);
        return stacks != null && invokeValid(stacks, 0, stack);
    }

    /** Accept-probe stacks (Zero Contact items whose path contains "plate"), derived from the registry. */
    private static List<ItemStack> plateSamples() {
        // Read the volatile once. Two threads may both build the list, but the results are equal
        // and either may win. It is built once, so items registered later are never sampled.
        List<ItemStack> local = PLATE_SAMPLES;
        if (local == null) {
            local = new ArrayList<>();
            for (Item item : BuiltInRegistries.f_257033_) {
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                if (id != null && ARMOR_NAMESPACE.equals(id.m_135827_())
                        && id.m_135815_().contains("plate")) {
                    local.add(new ItemStack(item));
                }
            }
            PLATE_SAMPLES = local;
        }
        return local;
    }

    /** The plate slot of {@code slotType} exists and accepts at least one plate item. */
    public static boolean plateSlotUsable(Player player, String slotType) {
        Object stacks = plateStacks(player, slotType);
        if (stacks == null) {
            return false;
        }
        // With no sample plates in the registry, no slot counts as usable and capacity is 0.
        for (ItemStack sample : plateSamples()) {
            if (invokeValid(stacks, 0, sample)) {
                return true;
            }
        }
        return false;
    }

    /** Number of plate slots on the worn carrier that are actually usable (0 when none worn). */
    public static int getPlateCapacity(Player player) {
        // The result is in the range 0 to 2, one per usable slot type.
        if (!CURIOS_PRESENT || !isPlateArmorWorn(player)) {
            return 0;
        }
        int capacity = 0;
        for (String slot : PLATE_SLOT_TYPES) {
            if (plateSlotUsable(player, slot)) {
                capacity++;
            }
        }
        return capacity;
    }

    // ---- Curios-slot I/O ------------------------------------------------------

    /** The plate in curios {@code idx} (0 = front, 1 = back), or EMPTY when none/out of range. */
    public static ItemStack getPlate(Player player, int idx) {
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length) {
            return ItemStack.f_41583_;
        }
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        return stacks == null ? ItemStack.f_41583_ : invokeGet(stacks, 0);
    }

    /** True when curios {@code idx} exists and holds nothing. False for out-of-range/absent. */
    public static boolean isPlateSlotFree(Player player, int idx) {
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length) {
            return false;
        }
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        return stacks != null && invokeGet(stacks, 0).m_41619_();
    }

    /** Index of the first free plate slot (curios order), or -1 when both are full / no carrier. */
    public static int firstFreePlateSlot(Player player) {
        // Returns front before back.
        for (int i = 0; i < PLATE_SLOT_TYPES.length; i++) {
            if (isPlateSlotFree(player, i)) {
                return i;
            }
        }
        return -1;
    }

    /** Plate armor is worn and slot {@code idx} exists and accepts {@code plate}. */
    public static boolean canAccept(Player player, int idx, ItemStack plate) {
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length || plate.m_41619_()) {
            return false;
        }
        if (!CURIOS_PRESENT || !isPlateArmorWorn(player)) {
            return false;
        }
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        return stacks != null && invokeValid(stacks, 0, plate);
    }

    /**
     * A slot that can start staging right now: live, empty, not already staging, and the verifier
     * accepts the item. -1 when there is none.
     */
    public static int firstStartablePlateSlot(Player player, GearInventoryData data, ItemStack plate) {
        if (!CURIOS_PRESENT || !isPlateArmorWorn(player)) {
            return -1;
        }
        for (int i = 0; i < PLATE_SLOT_TYPES.length; i++) {
            // Guards cooldown arrays shorter than the slot list. A positive cooldown means that
            // slot is already staging.
            if (i < data.plateCooldowns.length && data.plateCooldowns[i] <= 0) {
                Object stacks = plateStacks(player, PLATE_SLOT_TYPES[i]);
                if (stacks != null && invokeGet(stacks, 0).m_41619_() && invokeValid(stacks, 0, plate)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** True while a plate is staging into curios {@code idx}. Out-of-range is false. */
    public static boolean isStagingActive(GearInventoryData data, int idx) {
        return idx >= 0 && idx < data.plateCooldowns.length && data.plateCooldowns[idx] > 0;
    }

    /**
     * Start staging a copy of {@code plate} into curios {@code idx}; the timer is the plate's use
     * duration, at least {@link #PLATE_EQUIP_MIN_TICKS}.
     */
    public static void beginStaging(GearInventoryData data, int idx, ItemStack plate) {
        if (idx < 0 || idx >= data.plateCooldowns.length || plate.m_41619_()) {
            return;
        }
        // Index 0 maps to PLATE_1 and every other index to PLATE_2.
        GearSlot slot = idx == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2;
        data.setSlot(slot, plate.m_41777_());
        // The staging time is the use duration with a floor of 20 ticks: a duration of 32 stages
        // for 32 ticks, and a duration of 0 stages for 20.
        int total = Math.max(PLATE_EQUIP_MIN_TICKS, plate.m_41779_());
        data.plateCooldowns[idx] = total;
        // The starting total is kept next to the countdown.
        data.plateMaxCooldowns[idx] = total;
    }

    /** Cancel the staging in curios {@code idx}: return the staged stack (EMPTY if not staging) and clear. */
    public static ItemStack cancelStaging(GearInventoryData data, int idx) {
        if (idx < 0 || idx >= data.plateCooldowns.length) {
            return ItemStack.f_41583_;
        }
        // Not staging leaves the cell untouched, because outside staging it mirrors the live
        // curios plate.
        if (data.plateCooldowns[idx] <= 0) {
            return ItemStack.f_41583_;
        }
        GearSlot slot = idx == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2;
        ItemStack plate = data.getSlot(slot);
        data.setSlot(slot, ItemStack.f_41583_);
        data.plateCooldowns[idx] = 0;
        data.plateMaxCooldowns[idx] = 0;
        // A null cell is reported as EMPTY.
        return plate == null ? ItemStack.f_41583_ : plate;
    }

    /**
     * Staging finished: insert the staged plate into its curios slot, unless the slot no longer
     * accepts it; whatever is not inserted goes to the grid, overflowing to the player's drop.
     */
    private static void applyEquippingPlate(Player player, GearInventoryData data, int idx) {
        GearSlot slot = idx == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2;
        // The staged cell is copied and cleared before anything else, so the plate is never both
        // staged and inserted. Every path below hands the copy to the curios slot, the grid or the
        // ground.
        ItemStack staged = data.getSlot(slot).m_41777_();
        data.setSlot(slot, ItemStack.f_41583_);
        if (staged.m_41619_()) {
            return;
        }
        // Rechecks that the armor is still worn and the slot still accepts the plate. Either may
        // have changed during the staging delay.
        if (!canAccept(player, idx, staged)) {
            ItemStack leftover = data.getGrid().addItem(staged);
            if (!leftover.m_41619_()) {
                player.m_36176_(leftover, false);
            }
            return;
        }
        ItemStack rest = insertPlate(player, idx, staged);
        if (!rest.m_41619_()) {
            ItemStack leftover = data.getGrid().addItem(rest);
            if (!leftover.m_41619_()) {
                player.m_36176_(leftover, false);
            }
        }
    }

    /**
     * Insert one item of {@code plate} into curios {@code idx} iff the slot is free and accepts it.
     * Returns what remains of {@code plate}; on rejection it is returned unchanged.
     */
    public static ItemStack insertPlate(Player player, int idx, ItemStack plate) {
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length || plate.m_41619_()) {
            return plate;
        }
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        // No swap: an occupied slot rejects the plate and returns it unchanged.
        if (stacks == null || !canAccept(player, idx, plate) || !invokeGet(stacks, 0).m_41619_()) {
            return plate;
        }
        // Splitting one item off mutates the caller's stack: a stack of 3 comes back as 2. If the
        // write fails, the count is grown back by one so the caller's stack is unchanged.
        ItemStack toInsert = plate.m_41620_(1);
        if (!invokeSet(stacks, 0, toInsert)) {
            plate.m_41769_(1);
            return plate;
        }
        player.m_150109_().m_6596_();
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11679_, SoundSource.PLAYERS, 0.8f, 1.0f);
        return plate;
    }

    /**
     * Take the plate out of curios {@code idx}: returns the stack and clears the slot, or EMPTY when
     * the slot is empty/absent or could not be cleared. The caller owns the returned stack.
     */
    public static ItemStack extractPlate(Player player, int idx) {
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length) {
            return ItemStack.f_41583_;
        }
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        if (stacks == null) {
            return ItemStack.f_41583_;
        }
        ItemStack cur = invokeGet(stacks, 0);
        if (cur.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // A failed clear returns EMPTY while the slot still holds the plate, so the caller never
        // gets a second copy of it.
        if (!invokeSet(stacks, 0, ItemStack.f_41583_)) {
            return ItemStack.f_41583_;
        }
        player.m_150109_().m_6596_();
        return cur;
    }

    // ---- Cargo-grid mirror + per-tick stepping (server) ------------------------

    /** Rewrite the HUD mirror ({@link GearSlot#PLATE_1}/{@link GearSlot#PLATE_2}) from the live curios slots. */
    public static void refreshMirror(Player player, GearInventoryData data) {
        for (int i = 0; i < PLATE_SLOT_TYPES.length; i++) {
            // A staging slot's mirror cell holds the staged plate; leave it alone.
            if (i < data.plateCooldowns.length && data.plateCooldowns[i] > 0) {
                continue;
            }
            data.setSlot(i == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2, getPlate(player, i));
        }
    }

    /**
     * Once-per-tick plate upkeep.
     * <ul>
     *   <li>Legacy migration (once per inventory): plates left in the mirror slots move into a free
     *       curios slot, or to the grid (then the ground) when none is free.</li>
     *   <li>No usable plate slots: staging is cancelled and slot plates are extracted, both going to
     *       the grid, overflowing to the ground; the client is told to stop auto-use.</li>
     *   <li>Otherwise staging timers count down one tick; a plate is applied when its timer reaches zero.</li>
     *   <li>The mirror is refreshed last.</li>
     * </ul>
     */
    public static void tickPlates(Player player, GearInventoryData data) {
        if (!data.platesInCurios()) {
            // Two mirror cells, PLATE_1 and PLATE_2, in front/back order.
            for (int i = 0; i < 2; i++) {
                GearSlot gs = i == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2;
                ItemStack legacy = data.getSlot(gs);
                if (!legacy.m_41619_()) {
                    int free = firstFreePlateSlot(player);
                    ItemStack rest = free != -1
                            ? insertPlate(player, free, legacy.m_41777_()) : legacy.m_41777_();
                    if (!rest.m_41619_()) {
                        ItemStack leftover = data.getGrid().addItem(rest);
                        if (!leftover.m_41619_()) {
                            player.m_36176_(leftover, false);
                        }
                    }
                    data.setSlot(gs, ItemStack.f_41583_);
                }
            }
            // Marked after the loop whatever the outcome, so the migration runs once per inventory
            // even if plates went to the grid or the ground.
            data.markPlatesInCurios();
        }
        // Capacity is recomputed every tick from the live slots.
        data.plateCapacity = getPlateCapacity(player);
        if (data.plateCapacity <= 0) {
            // No carrier: return staged and slotted plates to the grid, overflowing to the ground.
            boolean any = false;
            for (int i = 0; i < PLATE_SLOT_TYPES.length; i++) {
                // Staging is cancelled before extraction, so both the staged plate and the slotted
                // plate in each slot return to the grid.
                ItemStack staging = cancelStaging(data, i);
                if (!staging.m_41619_()) {
                    any = true;
                    ItemStack left = data.getGrid().addItem(staging);
                    if (!left.m_41619_()) {
                        player.m_36176_(left, false);
                    }
                }
                ItemStack p = extractPlate(player, i);
                if (!p.m_41619_()) {
                    any = true;
                    ItemStack left = data.getGrid().addItem(p);
                    if (!left.m_41619_()) {
                        player.m_36176_(left, false);
                    }
                }
            }
            // Stop is sent only when something was actually returned and no auto-use is pending.
            if (any && player instanceof ServerPlayer sp
                    && !data.pendingAutoUseActive) {
                AutoUsePacket.sendTo(sp, false, 0);
            }
            // Returns before the countdown: with no carrier, timers do not advance.
            refreshMirror(player, data);
            return;
        }
        for (int i = 0; i < data.plateCooldowns.length; i++) {
            // Only positive timers are decremented, and the plate is applied on the tick the timer
            // reaches exactly zero. A timer of 20 applies on the 20th call.
            if (data.plateCooldowns[i] > 0 && --data.plateCooldowns[i] == 0) {
                applyEquippingPlate(player, data, i);
            }
        }
        // Refreshed after applying so the mirror shows a plate inserted this tick.
        refreshMirror(player, data);
    }

    /** The player's Curios item handler, or null when Curios is absent or it cannot be resolved. */
    private static Object curiosHandler(Player player) {
        if (!CURIOS_PRESENT || M_HANDLER_OF == null) {
            System.out.println("[HDWS-DBG] curios handler: present=" + CURIOS_PRESENT
                    + " method=" + (M_HANDLER_OF != null));
            return null;
        }
        try {
            Object raw = M_HANDLER_OF.invoke(null, player);
            Object h = unwrapHandler(raw);
            if (h == null) {
                System.out.println("[HDWS-DBG] curios handler resolved to null, raw="
                        + String.valueOf(raw.getClass()));
            }
            return h;
        } catch (Throwable t) {
            System.out.println("[HDWS-DBG] curios handler invoke failed: " + t);
            return null;
        }
    }

    /** Unwrap the inventory return shapes Curios may produce — Optional, LazyOptional, or the raw handler. */
    private static Object unwrapHandler(Object raw) {
        Object cur = raw;
        // At most four layers are unwrapped. Whatever remains after that is returned as is.
        for (int depth = 0; cur != null && depth < 4; depth++) {
            if (cur instanceof Optional<?> o) {
                cur = o.orElse(null);
            } else if (cur instanceof LazyOptional) {
                try {
                    cur = cur.getClass().getMethod("resolve").invoke(cur);
                } catch (Throwable t) {
                    return null;
                }
            } else {
                return cur;
            }
        }
        return cur;
    }

    private static Object plateStacks(Player player, String slotType) {
        Object h = curiosHandler(player);
        if (h == null) {
            return null;
        }
        if (M_STACKS_HANDLER != null && M_STACKS != null) {
            try {
                Object raw = M_STACKS_HANDLER.invoke(h, slotType);
                // getStacksHandler may return an Optional or the handler itself.
                Object sh = raw instanceof Optional<?> o ? o.orElse(null) : raw;
                if (sh != null) {
                    return M_STACKS.invoke(sh);
                }
            } catch (Throwable t) {
                LOG.info("[HDWS-DBG] getStacksHandler('{}') failed: {}", slotType, t.toString());
            }
        }
        // Fallback: look the slot type up in the getCurios() map of stacks handlers.
        if (M_GET_CURIOS != null) {
            try {
                Object map = M_GET_CURIOS.invoke(h);
                // A non-map result ends the lookup with null. The caller sees no slot.
                if (!(map instanceof Map<?, ?> m)) {
                    return null;
                }
                Object sh = m.get(slotType);
                if (sh == null && !m.isEmpty()) {
                    LOG.info("[HDWS-DBG] curios map has no '{}', keys={}", slotType, m.keySet());
                }
                // The map's value still needs getStacks(). Without it the fallback yields null.
                return sh == null || M_STACKS == null ? null : M_STACKS.invoke(sh);
            } catch (Throwable t) {
                LOG.info("[HDWS-DBG] getCurios fallback failed: {}", t.toString());
            }
        }
        return null;
    }

    /**
     * A missing method or a failed call reads as an empty slot, so callers treat such a slot as
     * free.
     */
    private static ItemStack invokeGet(Object stacks, int slot) {
        if (M_GET == null) {
            return ItemStack.f_41583_;
        }
        try {
            return (ItemStack) M_GET.invoke(stacks, slot);
        } catch (Throwable t) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * True only when the write ran without throwing.
     */
    private static boolean invokeSet(Object stacks, int slot, ItemStack stack) {
        if (M_SET == null) {
            return false;
        }
        try {
            M_SET.invoke(stacks, slot, stack);
            return true;
        } catch (Throwable t) {
            System.out.println("[HDWS] Plate curios setStackInSlot failed: " + t);
            return false;
        }
    }

    /**
     * Any failure counts as a rejection.
     */
    private static boolean invokeValid(Object stacks, int slot, ItemStack stack) {
        if (M_VALID == null) {
            return false;
        }
        try {
            return (Boolean) M_VALID.invoke(stacks, slot, stack);
        } catch (Throwable t) {
            return false;
        }
    }
}
