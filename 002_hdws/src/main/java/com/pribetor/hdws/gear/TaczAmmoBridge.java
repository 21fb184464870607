/*
 * Mirrors ammo stored in the player's gear grid into inventory slots 9 to 34 so guns can draw from
 * it, and turns ammo spent from those slots back into removals from the grid. refreshAmmoMirror
 * runs the whole cycle: it compares the mirror's totals with those recorded at the end of the
 * previous call, takes the shortfall out of the grid, rebuilds the wanted slot contents from the
 * grid, writes only the slots that differ, then records fresh totals and a copy of the mirror.
 * LAST_TOTALS and LAST_MIRROR hold that per-player state between calls. clearMirrorSlots wipes
 * both the slots and the state. onLivingDrops uses the recorded copy to strip mirrored ammo out of
 * death drops.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.network.SyncGearPacket;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hdws")
public class TaczAmmoBridge {

    /**
     * Slots 9 to 34 are filled with ammo, and slot 35 is only emptied; counting and clearing cover
     * 9 through 35 inclusive.
     */
    public static final int MIRROR_SLOT_START = 9;
    public static final int MIRROR_SLOT_FILL_END = 35;
    public static final int MIRROR_SLOT_CLEAR_END = 36;

    /**
     * 35 - 9 = 26 mirror slots.
     */
    private static final int ZONE_CAPACITY = MIRROR_SLOT_FILL_END - MIRROR_SLOT_START;

    /**
     * Per-player totals, keyed by ammoKey or boxKey, counted right after the last refresh; on the
     * next refresh any drop below these is treated as ammo spent.
     */
    private static final Map<UUID, Map<String, Integer>> LAST_TOTALS = new HashMap<>();
    /**
     * Per-player copies of the non-empty mirror stacks from the last refresh, read by the
     * death-drop handler.
     */
    private static final Map<UUID, List<ItemStack>> LAST_MIRROR = new HashMap<>();

    private static String tagStr(CompoundTag t) {
        return t == null ? "" : t.toString();
    }

    /**
     * Registry id plus tag text, so loose ammo stacks match only when both item and full tag text
     * are equal.
     */
    private static String ammoKey(ItemStack s) {
        return BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()) + "|" + tagStr(s.m_41783_());
    }

    // Key ignores the box's ammo count so boxes of the same kind match each other
    private static String boxKey(ItemStack s) {
        // Works on a copy so zeroing the count leaves the real box untouched.
        ItemStack c = s.m_41777_();
        if (c.m_41720_() instanceof IAmmoBox b) {
            b.setAmmoCount(c, 0);
        }
        return "BOX|" + BuiltInRegistries.f_257033_.m_7981_(c.m_41720_()) + "|" + tagStr(c.m_41783_());
    }

    /**
     * Anything that is neither ammo nor an ammo box is never treated as belonging to the gun.
     */
    private static boolean isForGun(ItemStack gun, ItemStack s) {
        if (s.m_41720_() instanceof IAmmo a) return a.isAmmoOfGun(gun, s);
        if (s.m_41720_() instanceof IAmmoBox b) return b.isAmmoBoxOfGun(gun, s);
        return false;
    }

    // Copies ammo from the gear grid into the mirror slots; ammo used up from the mirror is taken from the grid
    public static void refreshAmmoMirror(ServerPlayer player) {
        UUID id = player.m_20148_();
        GearInventoryData data = player.getCapability(GearCapability.GEAR).orElse(null);

        // A positive delta means the mirror lost that much since the last refresh, e.g. last 30
        // and now 18 gives 12 taken from the grid; gains are ignored, and the first call, with no
        // recorded totals, consumes nothing.
        Map<String, Integer> now = countZone(player);
        Map<String, Integer> last = LAST_TOTALS.get(id);
        boolean gridChanged = false;
        if (last != null && data != null) {
            for (var e : last.entrySet()) {
                int delta = e.getValue() - now.getOrDefault(e.getKey(), 0);
                if (delta > 0) gridChanged |= consumeFromGrid(data, e.getKey(), delta);
            }
        }

        // Without a gun in hand, no grid item counts as priority, so the ordering pass is skipped.
        ItemStack held = player.m_21205_();
        if (!(held.m_41720_() instanceof IGun)) held = ItemStack.f_41583_;

        // With no gear data the list is empty, so every mirror slot gets cleared below.
        List<ItemStack> desired = buildDesiredZone(data, held);

        boolean invChanged = false;
        for (int i = 0; i < ZONE_CAPACITY; i++) {
            int slot = MIRROR_SLOT_START + i;
            ItemStack want = i < desired.size() ? desired.get(i) : ItemStack.f_41583_;
            ItemStack cur = player.m_150109_().f_35974_.get(slot);
            if (want.m_41619_()) {
                if (!cur.m_41619_()) {
                    player.m_150109_().f_35974_.set(slot, ItemStack.f_41583_);
                    invChanged = true;
                }
            } else if (cur.m_41619_() || cur.m_41613_() != want.m_41613_() || !ItemStack.m_150942_(cur, want)) {
                player.m_150109_().f_35974_.set(slot, want.m_41777_());
                invChanged = true;
            }
        }
        // Slot 35 is inside the counted range but outside the filled range, so anything placed
        // there is removed on each refresh.
        if (!player.m_150109_().f_35974_.get(MIRROR_SLOT_FILL_END).m_41619_()) {
            player.m_150109_().f_35974_.set(MIRROR_SLOT_FILL_END, ItemStack.f_41583_);
            invChanged = true;
        }
        if (invChanged) player.m_150109_().m_6596_();

        // Recounting after the writes means the next delta measures only changes made between
        // refreshes, not the rebuild itself.
        LAST_TOTALS.put(id, countZone(player));

        List<ItemStack> cache = new ArrayList<>();
        for (int s = MIRROR_SLOT_START; s < MIRROR_SLOT_FILL_END; s++) {
            ItemStack st = player.m_150109_().f_35974_.get(s);
            if (!st.m_41619_()) cache.add(st.m_41777_());
        }
        LAST_MIRROR.put(id, cache);

        if (gridChanged) SyncGearPacket.sendTo(player);
    }

    // Ammo for the held gun comes first; loose ammo is merged and re-split into full stacks, boxes follow
    private static List<ItemStack> buildDesiredZone(GearInventoryData data, ItemStack heldGun) {
        List<ItemStack> desired = new ArrayList<>();
        if (data == null) return desired;

        List<ItemStack> groups = new ArrayList<>();
        List<ItemStack> boxes = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            boolean priorityPass = (pass == 0);
            for (GridStack gs : data.getGrid().getItems()) {
                ItemStack s = gs.getStack();
                if (s.m_41619_()) continue;
                boolean pri = !heldGun.m_41619_() && isForGun(heldGun, s);
                if (pri != priorityPass) continue;
                if (s.m_41720_() instanceof IAmmoBox) {
                    boxes.add(s.m_41777_());
                    continue;
                }
                if (s.m_41720_() instanceof IAmmo) {
                    boolean merged = false;
                    for (ItemStack g : groups) {
                        if (ItemStack.m_150942_(g, s)) {
                            g.m_41769_(s.m_41613_());
                            merged = true;
                            break;
                        }
                    }
                    if (!merged) groups.add(s.m_41777_());
                }
            }
        }

        for (ItemStack g : groups) {
            int max = Math.max(1, g.m_41741_());
            while (g.m_41613_() > max && desired.size() < ZONE_CAPACITY) {
                desired.add(g.m_41620_(max));
            }
            if (!g.m_41619_() && desired.size() < ZONE_CAPACITY) desired.add(g);
        }
        for (ItemStack b : boxes) {
            if (desired.size() >= ZONE_CAPACITY) break;
            desired.add(b);
        }
        return desired;
    }

    /**
     * Boxes add the ammo they hold, loose ammo adds its stack count, and other items are ignored.
     */
    private static Map<String, Integer> countZone(ServerPlayer player) {
        Map<String, Integer> map = new HashMap<>();
        for (int slot = MIRROR_SLOT_START; slot < MIRROR_SLOT_CLEAR_END; slot++) {
            ItemStack st = player.m_150109_().f_35974_.get(slot);
            if (st.m_41619_()) continue;
            if (st.m_41720_() instanceof IAmmoBox b) {
                map.merge(boxKey(st), b.getAmmoCount(st), Integer::sum);
            } else if (st.m_41720_() instanceof IAmmo) {
                map.merge(ammoKey(st), st.m_41613_(), Integer::sum);
            }
        }
        return map;
    }

    /**
     * Walks the grid in order, taking from matching entries until delta is covered, and returns
     * whether anything was taken. A box loses ammo from its count and its entry is removed once it
     * is empty and single. A loose stack shrinks and its entry is removed when it reaches zero. If
     * the grid holds less than delta, the rest is not carried over.
     */
    private static boolean consumeFromGrid(GearInventoryData data, String key, int delta) {
        boolean any = false;
        var it = data.getGrid().getItems().iterator();
        while (it.hasNext() && delta > 0) {
            GridStack gs = it.next();
            ItemStack st = gs.getStack();
            if (st.m_41619_()) continue;
            if (key.startsWith("BOX|")) {
                if (st.m_41720_() instanceof IAmmoBox b && boxKey(st).equals(key)) {
                    int take = Math.min(delta, b.getAmmoCount(st));
                    if (take <= 0) continue;
                    b.setAmmoCount(st, b.getAmmoCount(st) - take);
                    delta -= take;
                    any = true;
                    if (b.getAmmoCount(st) <= 0 && st.m_41613_() <= 1) it.remove();
                }
            } else {
                if (st.m_41720_() instanceof IAmmo && ammoKey(st).equals(key)) {
                    int take = Math.min(delta, st.m_41613_());
                    st.m_41774_(take);
                    delta -= take;
                    any = true;
                    if (st.m_41619_()) it.remove();
                }
            }
        }
        return any;
    }

    /**
     * Forgetting the recorded totals is needed: if they were kept, the next refresh would see
     * every cleared round as spent and remove it from the grid.
     */
    public static void clearMirrorSlots(ServerPlayer player) {
        for (int i = MIRROR_SLOT_START; i < MIRROR_SLOT_CLEAR_END; i++) {
            player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
        }
        player.m_150109_().m_6596_();
        LAST_MIRROR.remove(player.m_20148_());
        LAST_TOTALS.remove(player.m_20148_());
    }

    public static void finalizeAndCleanup(ServerPlayer player) {
        clearMirrorSlots(player);
    }

    // Mirrored ammo is only a copy of the grid, so it is removed from the death drops
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Only the server side handles drops, and only for players who have a recorded mirror.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        List<ItemStack> mirror = LAST_MIRROR.get(event.getEntity().m_20148_());
        if (mirror == null || mirror.isEmpty()) return;

        List<ItemStack> remain = new ArrayList<>();
        // Copies are used so the recorded mirror stays intact. Each mirror stack cancels at most
        // its own count across all drops: 64 mirrored rounds against drops of 40 and 30 remove the
        // first and cut the second to 6.
        for (ItemStack m : mirror) if (!m.m_41619_()) remain.add(m.m_41777_());

        Iterator<ItemEntity> it = event.getDrops().iterator();
        while (it.hasNext()) {
            ItemEntity ie = it.next();
            ItemStack drop = ie.m_32055_();
            for (ItemStack m : remain) {
                if (drop.m_41619_()) break;
                if (m.m_41619_()) continue;
                if (ItemStack.m_150942_(m, drop)) {
                    int take = Math.min(m.m_41613_(), drop.m_41613_());
                    m.m_41774_(take);
                    drop.m_41774_(take);
                }
            }
            if (drop.m_41619_()) it.remove();
        }
    }
}
