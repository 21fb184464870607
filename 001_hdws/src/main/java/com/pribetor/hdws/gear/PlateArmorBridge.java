/*
 * Keeps the two plate slots of a worn carrier in step with Curios slots named front_plate and
 * back_plate, and reaches the Curios API only through reflection, so that without Curios the
 * Curios-backed lookups fall back to null, false, -1, 0 or f_41583_. The static block resolves and
 * caches the Method handles once. plateStacks then goes from player to Curios handler to the
 * stacks object for one slot type, and invokeGet, invokeSet and invokeValid act on its slot 0.
 * tickPlates is the per-tick driver: it migrates legacy plate sub-slots once and recomputes
 * capacity. At zero capacity it returns every plate to the grid; otherwise it counts down staging
 * timers, moves a staged plate into Curios when its timer ends, and finally rewrites the HUD
 * mirror. Staging state lives in GearInventoryData: the PLATE_1 or PLATE_2 gear slot holds the
 * staged item, and a positive plateCooldowns[idx] marks that index as busy.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.network.AutoUsePacket;
import com.pribetor.hdws.util.LargeStackWorldHelper;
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
import net.minecraftforge.items.IItemHandler;

import org.slf4j.Logger;

/**
 * Мост слотов плит через curios-слоты броника.
 *
 * Вся работа с curios — через рефлексию, чтобы мод грузился и без curios:
 * при отсутствии curios детект даёт false и слоты просто молчат.
 */
public final class PlateArmorBridge {

    /**
     * Index 0 is front_plate and index 1 is back_plate. Every idx parameter below indexes this
     * array and maps to GearSlot.PLATE_1 for 0 and PLATE_2 otherwise.
     */
    public static final String[] PLATE_SLOT_TYPES = {"front_plate", "back_plate"};
    /**
     * Curios slot type that isPlateArmorWorn searches when the chest equipment slot holds no
     * carrier.
     */
    public static final String RIG_SLOT_TYPE = "rigs";
    /**
     * Only items whose registry namespace equals this can pass isPlateArmorStack; plateSamples
     * filters on it too.
     */
    public static final String ARMOR_NAMESPACE = "zerocontact";

    /** Минимальная длительность экипировки плиты (тиков). */
    public static final int PLATE_EQUIP_MIN_TICKS = 20;

    /**
     * Static fields initialise in text order, and the static block below reads this flag, so it
     * must stay declared above that block or the block would see it as false.
     */
    private static final boolean CURIOS_PRESENT = detectCurios();

    // --- Рефлексия по curios API (кешируется один раз) -------------------
    private static final Class<?> C_ITEM_HANDLER = load("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
    /**
     * Both class handles are null when the class cannot be loaded, and the static block then skips
     * the lookups that need them.
     */
    private static final Class<?> C_STACKS_HANDLER = load("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Each handle stays null if its lookup failed; every invoke helper checks its handle first and
     * returns a neutral value.
     */
    private static final Method M_HANDLER_OF;
    private static final Method M_STACKS_HANDLER;
    private static final Method M_STACKS;
    private static final Method M_GET_CURIOS;
    private static final Method M_GET;
    private static final Method M_SET;
    private static final Method M_VALID;

    static {
        // Results are collected in locals so that each static final is assigned exactly once,
        // after all try blocks, even when a lookup throws.
        Method handlerOf = null, stacksHandler = null, stacks = null, getCurios = null,
                get = null, set = null, valid = null;
        if (CURIOS_PRESENT) {
            try {
                Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                handlerOf = api.getMethod("getCuriosInventory", LivingEntity.class);
            } catch (Throwable ignored) { /* API другой версии — слот молчит */ }
            if (C_ITEM_HANDLER != null) {
                // ОСНОВНОЙ путь: getStacksHandler(String).
                try {
                    stacksHandler = C_ITEM_HANDLER.getMethod("getStacksHandler", String.class);
                } catch (Throwable t) { LOG.info("[HDWS-DBG] no getStacksHandler(String): {}", t.toString()); }
                // РЕЗЕРВ (только если по строке не взялось): Map всех слотов.
                try {
                    getCurios = C_ITEM_HANDLER.getMethod("getCurios");
                } catch (Throwable t) { LOG.info("[HDWS-DBG] no getCurios(): {}", t.toString()); }
            }
            if (C_STACKS_HANDLER != null) {
                try { stacks = C_STACKS_HANDLER.getMethod("getStacks"); }
                catch (Throwable t) { LOG.info("[HDWS-DBG] no getStacks(): {}", t.toString()); }
            }
            // All three IItemHandler lookups share one try. If setStackInSlot cannot be found, get
            // and valid keep the values they were given before the throw, so reads and checks
            // still work while every write fails.
            try {
                Class<?> iih = Class.forName("net.minecraftforge.items.IItemHandler");
                get = iih.getMethod("getStackInSlot", int.class);
                valid = iih.getMethod("isItemValid", int.class, ItemStack.class);
                Class<?> mod = Class.forName("net.minecraftforge.items.IItemHandlerModifiable");
                set = mod.getMethod("setStackInSlot", int.class, ItemStack.class);
            } catch (Throwable ignored) { /* нет modifiable — слот молчит */ }
        }
        M_HANDLER_OF = handlerOf;
        M_STACKS_HANDLER = stacksHandler;
        M_STACKS = stacks;
        M_GET_CURIOS = getCurios;
        M_GET = get;
        M_SET = set;
        M_VALID = valid;
    }

    private PlateArmorBridge() { }

    /**
     * Only ClassNotFoundException counts as absence; any other error escapes into class
     * initialisation.
     */
    private static boolean detectCurios() {
        try {
            Class.forName("top.theillusivec4.curios.api.CuriosApi");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Unlike detectCurios, this swallows every Throwable, so any load problem gives null.
     */
    private static Class<?> load(String name) {
        try { return Class.forName(name); } catch (Throwable t) { return null; }
    }

    /**
     * Stacks for which m_41619_ is true are rejected, and so are items outside the armor
     * namespace. After that a nonzero config verdict decides, and a successful scan with no
     * verdict means false. Only after a failed scan does it guess: an ArmorItem gives the result
     * of comparing m_40402_() with CHEST, and any other item is judged by path words. Example: an
     * unlisted non-armor item with path tactical_vest is accepted after a failed scan because its
     * path contains vest.
     */
    public static boolean isPlateArmorStack(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !ARMOR_NAMESPACE.equals(id.m_135827_())) return false;
        int verdict = PlateArmorConfig.classify(id.toString());
        // A verdict of -1 (explicit exclude) gives false and +1 gives true.
        if (verdict != 0) return verdict > 0;
        // Фаллбэк: автоскан не прошёл — не идём в false, а узнаём «плитник».
        if (PlateArmorConfig.isScanSucceeded()) return false;
        if (stack.m_41720_() instanceof ArmorItem a) return a.m_40402_() == EquipmentSlot.CHEST;
        String p = id.m_135815_().toLowerCase(Locale.ROOT);
        return p.contains("rig") || p.contains("vest") || p.contains("carrier") || p.contains("armor");
    }

    /** Надет ли броник-носитель (в нагрудном слоте или в curios-слоте rigs). */
    public static boolean isPlateArmorWorn(Player player) {
        // The chest equipment slot is checked first; the rigs Curios slot is searched only when
        // the chest check fails, and all of its slots are scanned.
        if (isPlateArmorStack(player.m_6844_(EquipmentSlot.CHEST))) return true;
        Object stacks = plateStacks(player, RIG_SLOT_TYPE);
        // The pattern match fails when plateStacks gives null or a non-IItemHandler, so without
        // Curios only the chest check counts.
        if (stacks instanceof IItemHandler h) {
            for (int i = 0; i < h.getSlots(); i++) if (isPlateArmorStack(h.getStackInSlot(i))) return true;
        }
        return false;
    }

    /**
     * Эвристика «похоже на плиту» — НЕ определение места ношения. Предмет
     * (не броня), чьё имя содержит «plate» → true.
     */
    public static boolean isPlateItemHeuristic(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        // Armor is rejected before the name test, so an armor item whose path is chestplate is not
        // treated as a plate.
        if (stack.m_41720_() instanceof ArmorItem) return false; // броня не плита
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) return false;
        return id.m_135815_().toLowerCase(Locale.ROOT).contains("plate");
    }

    /**
     * Предмет — плита? Истина слотов по curios (если плит-слот принимает
     * предмет — уважаем), иначе узкая эвристика {@link #isPlateItemHeuristic}.
     */
    public static boolean isPlateItem(Player player, ItemStack stack) {
        // Curios validity outranks the name heuristic: a stack that slot 0 of either plate type
        // accepts is a plate. Otherwise the heuristic decides, and it is also the only path that
        // works without Curios.
        if (stack == null || stack.m_41619_()) return false;
        for (String t : PLATE_SLOT_TYPES) {
            Object st = plateStacks(player, t);
            if (st != null && invokeValid(st, 0, stack)) return true;
        }
        return isPlateItemHeuristic(stack);
    }

    /** Подходит ли предмет в curios-слот {@code type}. */
    public static boolean slotAccepts(Player player, String type, ItemStack stack) {
        // Only slot 0 is tested; a missing slot type or an unresolved handler gives false.
        Object st = plateStacks(player, type);
        return st != null && invokeValid(st, 0, stack);
    }

    // --- нативные плит-слоты носителя -----------------------------------

    private static List<ItemStack> plateSamples() {
        // The volatile field is read once into a local. Concurrent first calls may each build a
        // list, and the later assignment replaces the earlier one.
        List<ItemStack> local = PLATE_SAMPLES;
        if (local == null) {
            local = new ArrayList<>();
            for (Item it : BuiltInRegistries.f_257033_) {
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(it);
                if (id != null && ARMOR_NAMESPACE.equals(id.m_135827_())
                        && id.m_135815_().contains("plate")) {
                    local.add(new ItemStack(it));
                }
            }
            PLATE_SAMPLES = local;
        }
        return local;
    }

    /**
     * Null means the list has not been built yet; nothing in this class resets it.
     */
    private static volatile List<ItemStack> PLATE_SAMPLES = null;

    /**
     * A slot type counts as usable only if its slot 0 accepts at least one plate sample. An empty
     * sample list therefore makes every slot unusable.
     */
    public static boolean plateSlotUsable(Player player, String type) {
        Object stacks = plateStacks(player, type);
        if (stacks == null) return false;
        for (ItemStack s : plateSamples()) {
            if (invokeValid(stacks, 0, s)) return true;
        }
        return false;
    }

    /**
     * Counts usable plate slot types, so the result is 0, 1 or 2. It is also 0 without Curios or
     * with no carrier worn, and tickPlates treats 0 as the signal to strip all plates.
     */
    public static int getPlateCapacity(Player player) {
        if (!CURIOS_PRESENT || !isPlateArmorWorn(player)) return 0;
        int n = 0;
        for (String t : PLATE_SLOT_TYPES) if (plateSlotUsable(player, t)) n++;
        return n;
    }

    /**
     * Reads slot 0 of the type at idx; an out-of-range idx or an unresolved slot gives f_41583_.
     */
    public static ItemStack getPlate(Player player, int idx) {
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length) return ItemStack.f_41583_;
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        return stacks == null ? ItemStack.f_41583_ : invokeGet(stacks, 0);
    }

    /**
     * An unresolved slot is not free, so firstFreePlateSlot passes over it.
     */
    public static boolean isPlateSlotFree(Player player, int idx) {
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length) return false;
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        return stacks != null && invokeGet(stacks, 0).m_41619_();
    }

    /**
     * Returns the lowest free index, so front is preferred over back, or -1 when neither slot is
     * free.
     */
    public static int firstFreePlateSlot(Player player) {
        for (int i = 0; i < PLATE_SLOT_TYPES.length; i++) {
            if (isPlateSlotFree(player, i)) return i;
        }
        return -1;
    }

    /**
     * Combines three gates: a valid idx and a plate for which m_41619_ is false, Curios present
     * with a carrier worn, and slot 0 reporting the plate as valid. Occupancy is not checked here;
     * insertPlate checks it.
     */
    public static boolean canAccept(Player player, int idx, ItemStack plate) {
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length || plate.m_41619_()) return false;
        if (!CURIOS_PRESENT || !isPlateArmorWorn(player)) return false;
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        return stacks != null && invokeValid(stacks, 0, plate);
    }

    /** Свободная валидная плит-ячейка без активного одевания для старта одевания. */
    public static int firstStartablePlateSlot(Player player, GearInventoryData data, ItemStack plate) {
        if (!CURIOS_PRESENT || !isPlateArmorWorn(player)) return -1;
        for (int i = 0; i < PLATE_SLOT_TYPES.length; i++) {
            if (i >= data.plateCooldowns.length || data.plateCooldowns[i] > 0) continue;
            Object stacks = plateStacks(player, PLATE_SLOT_TYPES[i]);
            if (stacks != null && invokeGet(stacks, 0).m_41619_() && invokeValid(stacks, 0, plate)) return i;
        }
        return -1;
    }

    /**
     * A positive cooldown is the only marker that staging is in progress.
     */
    public static boolean isStagingActive(GearInventoryData data, int idx) {
        return idx >= 0 && idx < data.plateCooldowns.length && data.plateCooldowns[idx] > 0;
    }

    /** Начало одевания: копия плиты в GEAR-слот стейджинга + таймер; curios пока свободен. */
    public static void beginStaging(GearInventoryData data, int idx, ItemStack plate) {
        // Ignores an out-of-range idx and a plate for which m_41619_ is true, leaving the data
        // unchanged.
        if (idx < 0 || idx >= data.plateCooldowns.length || plate.m_41619_()) return;
        GearSlot gs = idx == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2;
        // The m_41777_ result of the plate goes into the gear slot; the Curios slot is left
        // untouched until the timer ends.
        data.setSlot(gs, plate.m_41777_());
        // The timer lasts at least PLATE_EQUIP_MIN_TICKS: if m_41779_ gives 32 the timer is 32,
        // and if it gives 0 the timer is 20.
        int total = Math.max(PLATE_EQUIP_MIN_TICKS, plate.m_41779_());
        data.plateCooldowns[idx] = total;
        // Stored beside the counting value, which is the only one tickPlates decrements.
        data.plateMaxCooldowns[idx] = total;
    }

    /** Отмена одевания посреди → возвращает предмет из стейджинга, курио пуст. */
    public static ItemStack cancelStaging(GearInventoryData data, int idx) {
        // Returns f_41583_ unless a timer is running at idx, so tickPlates can call it on every
        // index without touching idle slots.
        if (idx < 0 || idx >= data.plateCooldowns.length || data.plateCooldowns[idx] <= 0) return ItemStack.f_41583_;
        GearSlot gs = idx == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2;
        ItemStack back = data.getSlot(gs);
        data.setSlot(gs, ItemStack.f_41583_);
        data.plateCooldowns[idx] = 0;
        data.plateMaxCooldowns[idx] = 0;
        // A null from getSlot is turned into f_41583_ so callers never receive null.
        return back == null ? ItemStack.f_41583_ : back;
    }

    /**
     * Runs when a timer reaches zero. The staged item is taken out of the gear slot before
     * anything else, so it cannot remain both there and in Curios. If the slot no longer accepts
     * it, or the insert leaves a remainder, the item goes to the grid, and anything the grid
     * cannot hold is dropped at the player.
     */
    private static void applyEquippingPlate(Player player, GearInventoryData data, int idx) {
        GearSlot gs = idx == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2;
        ItemStack plate = data.getSlot(gs).m_41777_();
        data.setSlot(gs, ItemStack.f_41583_);
        if (plate.m_41619_()) return;
        // Сливная под-проверка: ячейка могла занять чем-то иным за время одевания → назад в грид.
        if (!canAccept(player, idx, plate)) {
            ItemStack left = data.getGrid().addItem(plate);
            if (!left.m_41619_()) LargeStackWorldHelper.dropSafely(player, left, false);
            return;
        }
        ItemStack rest = insertPlate(player, idx, plate);
        if (!rest.m_41619_()) {
            ItemStack left = data.getGrid().addItem(rest);
            if (!left.m_41619_()) LargeStackWorldHelper.dropSafely(player, left, false);
        }
    }

    /** Кладёт настоящий предмет плиты в слот. Возвращает остаток. */
    public static ItemStack insertPlate(Player player, int idx, ItemStack plate) {
        // Moves one item into slot 0 and returns the caller's stack holding whatever is left. A
        // rejected or occupied slot returns the stack unchanged. Example: a stack of 3 puts one
        // into the slot and returns a stack of 2.
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length || plate.m_41619_()) return plate;
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        if (stacks == null || !canAccept(player, idx, plate)) return plate;
        // Проверяем свежее состояние слота из handler.
        if (!invokeGet(stacks, 0).m_41619_()) return plate;
        ItemStack toInsert = plate.m_41620_(1);
        if (!invokeSet(stacks, 0, toInsert)) {
            // When the write fails, the item taken off is added back with m_41769_(1), so the
            // caller gets back the count it passed in.
            plate.m_41769_(1); // setStack отказал → штука возвращается в остаток
            return plate;
        }
        // The m_6596_ call and the sound run only after a successful write.
        player.m_150109_().m_6596_();
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11679_, SoundSource.PLAYERS, 0.8f, 1.0f);
        return plate; // остаток после split(1)
    }

    /** Снимает настоящую плиту из слота. Пусто, если слота нет, он пуст или запись не удалась. */
    public static ItemStack extractPlate(Player player, int idx) {
        // Clears slot 0 and hands the read stack to the caller. If the clearing write fails,
        // f_41583_ is returned and the plate stays in Curios, so the item is never held in both
        // places.
        if (idx < 0 || idx >= PLATE_SLOT_TYPES.length) return ItemStack.f_41583_;
        Object stacks = plateStacks(player, PLATE_SLOT_TYPES[idx]);
        if (stacks == null) return ItemStack.f_41583_;
        ItemStack cur = invokeGet(stacks, 0);
        if (cur.m_41619_()) return ItemStack.f_41583_;
        if (!invokeSet(stacks, 0, ItemStack.f_41583_)) return ItemStack.f_41583_; // setStack отказал → плита остаётся, отдавать нечего
        player.m_150109_().m_6596_();
        return cur;
    }

    /**
     * Зеркало для HUD: истина — РЕАЛЬНЫЕ curios-слоты носителя. Слоты под
     * активным одеванием не трогаем.
     */
    public static void refreshMirror(Player player, GearInventoryData data) {
        // Overwrites PLATE_1 and PLATE_2 with the current Curios contents. Indices under staging
        // are skipped because their gear slot holds the staged item, which would otherwise be
        // lost.
        for (int i = 0; i < PLATE_SLOT_TYPES.length; i++) {
            if (i < data.plateCooldowns.length && data.plateCooldowns[i] > 0) continue; // under staging
            data.setSlot(i == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2, getPlate(player, i));
        }
    }

    /**
     * Order matters. Migration runs before the capacity check, so legacy plates reach Curios (or
     * the grid) first. The mirror refresh runs last on both paths, so it shows this tick's inserts
     * and extractions.
     */
    public static void tickPlates(Player player, GearInventoryData data) {
        // Разовая миграция старых под-слотов плит → курио, остаток в грид.
        if (!data.platesInCurios()) {
            // Fixed at two legacy slots, PLATE_1 and PLATE_2.
            for (int i = 0; i < 2; i++) {
                GearSlot gs = i == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2;
                ItemStack legacy = data.getSlot(gs);
                if (legacy.m_41619_()) continue;
                int free = firstFreePlateSlot(player);
                // Inserts the m_41777_ result, because the legacy slot is cleared on its own
                // below. With no free slot, that whole value goes to the grid instead.
                ItemStack rest = free != -1 ? insertPlate(player, free, legacy.m_41777_()) : legacy.m_41777_();
                if (!rest.m_41619_()) {
                    ItemStack left = data.getGrid().addItem(rest);
                    if (!left.m_41619_()) {
                        LargeStackWorldHelper.dropSafely(player, left, false);
                    }
                }
                data.setSlot(gs, ItemStack.f_41583_); // очистить старый под-слот
            }
            // Set even when items had to be dropped, so later ticks skip this block.
            data.markPlatesInCurios();
        }

        data.plateCapacity = getPlateCapacity(player);
        // Zero capacity covers no carrier, no Curios and no usable slot. In each case staged items
        // and real plates both go to the grid, and overflow is dropped.
        if (data.plateCapacity <= 0) {
            // Плит-слотов нет → возвращаем плиты.
            // Одевание посреди — предмет из GEAR; настоящие плиты — из curios. Всё — в грид.
            boolean any = false;
            for (int i = 0; i < PLATE_SLOT_TYPES.length; i++) {
                ItemStack staging = cancelStaging(data, i);
                if (!staging.m_41619_()) {
                    any = true;
                    ItemStack left = data.getGrid().addItem(staging);
                    if (!left.m_41619_()) LargeStackWorldHelper.dropSafely(player, left, false);
                }
                ItemStack p = extractPlate(player, i);
                if (!p.m_41619_()) {
                    any = true;
                    ItemStack left = data.getGrid().addItem(p);
                    if (!left.m_41619_()) LargeStackWorldHelper.dropSafely(player, left, false);
                }
            }
            // AutoUsePacket is sent with false and 0 only to a server player, only if something
            // was moved, and only if no pending auto-use is marked active.
            if (any && player instanceof ServerPlayer sp
                    && !data.pendingAutoUseActive) {
                AutoUsePacket.sendTo(sp, false, 0);
            }
            refreshMirror(player, data);
            return;
        }

        // Отсчёт таймеров одевания; по нулю плита уходит в curios-слот.
        for (int i = 0; i < data.plateCooldowns.length; i++) {
            if (data.plateCooldowns[i] > 0) {
                data.plateCooldowns[i]--;
                // The apply runs on the tick the counter reaches zero. A timer of 20 set in
                // beginStaging therefore applies on the 20th tickPlates call that has positive
                // capacity.
                if (data.plateCooldowns[i] == 0) applyEquippingPlate(player, data, i);
            }
        }

        refreshMirror(player, data);
    }

    /** Сквозная рефлексия в ICuriosItemHandler (Optional/LazyOptional/сам handler). */
    private static Object curiosHandler(Player player) {
        // The handler is looked up again on every call and nothing is cached per player. Failures
        // print to standard output and give null.
        if (CURIOS_PRESENT && M_HANDLER_OF != null) {
            try {
                Object raw = M_HANDLER_OF.invoke(null, player);
                Object h = unwrapHandler(raw);
                if (h == null) System.out.println("[HDWS-DBG] curios handler resolved to null, raw=" + raw.getClass());
                return h;
            } catch (Throwable t) {
                System.out.println("[HDWS-DBG] curios handler invoke failed: " + t);
                return null;
            }
        } else {
            System.out.println("[HDWS-DBG] curios handler: present=" + CURIOS_PRESENT + " method=" + (M_HANDLER_OF != null));
            return null;
        }
    }

    /**
     * Peels up to four layers of Optional or LazyOptional, calling resolve reflectively on a
     * LazyOptional. The first object of any other type is returned as the handler. Example: a
     * LazyOptional holding h resolves to an Optional on the first pass, becomes h on the second
     * and is returned on the third. An empty Optional gives null.
     */
    private static Object unwrapHandler(Object raw) {
        Object cur = raw;
        for (int depth = 0; cur != null && depth < 4; depth++) {
            if (cur instanceof Optional<?> o) cur = o.orElse(null);
            else if (cur instanceof LazyOptional<?>) {
                try { cur = cur.getClass().getMethod("resolve").invoke(cur); }
                catch (Throwable t) { return null; }
            } else return cur; // дошли до ICuriosItemHandler
        }
        // Reached when cur became null or four passes were used up; in the second case a
        // still-wrapped object is returned.
        return cur;
    }

    /** Стек-хендлер конкретного слота: getStacksHandler по имени, резерв — getCurios(). */
    private static Object plateStacks(Player player, String type) {
        Object h = curiosHandler(player);
        if (h == null) return null;
        if (M_STACKS_HANDLER != null && M_STACKS != null) {
            try {
                Object raw = M_STACKS_HANDLER.invoke(h, type);
                // An Optional result is unwrapped; any other result is used as is.
                Object sh = raw instanceof Optional<?> o ? o.orElse(null) : raw;
                if (sh != null) return M_STACKS.invoke(sh);
            } catch (Throwable t) { LOG.info("[HDWS-DBG] getStacksHandler('{}') failed: {}", type, t.toString()); }
        }
        if (M_GET_CURIOS != null) {
            try {
                Object map = M_GET_CURIOS.invoke(h);
                if (!(map instanceof Map<?, ?> m)) return null;
                Object sh = m.get(type);
                if (sh == null && !m.isEmpty()) LOG.info("[HDWS-DBG] curios map has no '{}', keys={}", type, m.keySet());
                return (sh == null || M_STACKS == null) ? null : M_STACKS.invoke(sh);
            } catch (Throwable t) { LOG.info("[HDWS-DBG] getCurios fallback failed: {}", t.toString()); return null; }
        }
        return null;
    }

    /**
     * A missing handle or a failed call reads as f_41583_, so callers treat an unreadable slot as
     * an empty one.
     */
    private static ItemStack invokeGet(Object stacks, int slot) {
        if (M_GET == null) return ItemStack.f_41583_;
        try { return (ItemStack) M_GET.invoke(stacks, slot); } catch (Throwable t) { return ItemStack.f_41583_; }
    }

    /**
     * True only if the reflective call completed without throwing; insertPlate and extractPlate
     * rely on this to keep or return items.
     */
    private static boolean invokeSet(Object stacks, int slot, ItemStack stack) {
        if (M_SET == null) return false;
        try { M_SET.invoke(stacks, slot, stack); return true; }
        catch (Throwable t) { System.out.println("[HDWS] Plate curios setStackInSlot failed: " + t); return false; }
    }

    /**
     * A missing handle or a failed call counts as not valid.
     */
    private static boolean invokeValid(Object stacks, int slot, ItemStack stack) {
        if (M_VALID == null) return false;
        try { return (boolean) M_VALID.invoke(stacks, slot, stack); } catch (Throwable t) { return false; }
    }
}
