/*
 * Runs server-side refit sessions, one per player, that let a player fit attachments to a gun from
 * the gear grid. When a session starts, compatible attachment items in the grid are placed as
 * single-count mirrors into inventory slots, either free slots or occupied slots whose contents
 * are backed up first. Each server tick, tickDiff compares the gun's attachments with a snapshot:
 * an install consumes the matching item from the grid, and a removed attachment is tracked in the
 * slot where it landed. Sessions live in a static map keyed by player UUID and are started by
 * onRefitScreenOpened, onInspectRequested or onStorageInspectRequested; onRefitScreenClosed only
 * marks them, and onServerTick ends them after a grace period. The end paths are finishNow,
 * finalizeQuietly, onDeath and abortSession; all but abortSession clear mirrors and restore
 * displaced stacks, and every path clears refitInspectActive for INSPECT sessions.
 */
package com.pribetor.hdws.gear.attachment;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.network.SyncGearPacket;
import com.pribetor.hdws.storage.PersonalStorageData;
import com.pribetor.hdws.storage.PersonalStorageManager;
import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the event bus so that onServerTick, onDeath and onLogout fire; all session state
 * is held in static fields.
 */
@Mod.EventBusSubscriber(modid = "hdws")
public final class RefitSessionManager {

    /**
     * The seeding loop in prepareSession stops once seededMirrors holds 16 entries.
     */
    private static final int SEED_BUDGET = 16;
    /**
     * No more than 12 occupied slots may be backed up and overwritten by mirrors; past that cap,
     * only empty slots are used.
     */
    private static final int MAX_DISPLACEMENTS = 12;
    /**
     * An empty slot takes a mirror only while more than 2 slotOrder slots are free. With 3 free,
     * one mirror goes in; after that 2 remain, and empty slots are skipped from then on.
     */
    private static final int EMPTY_SLOT_RESERVE = 2;
    /**
     * graceTicks is decremented once per tick after a close and the session finishes when it drops
     * below zero. Starting from 5, that is the sixth tick after the close.
     */
    private static final int CLOSE_GRACE_TICKS = 5;
    /**
     * An open session is finished once ageTicks exceeds 1200.
     */
    private static final int HARD_TIMEOUT_TICKS = 20 * 60;

    /**
     * An INSPECT session that onRefitScreenOpened has not confirmed is finished once ageTicks
     * exceeds 40.
     */
    private static final int INSPECT_CONFIRM_TICKS = 40;

    /**
     * ACTIVE works on the gun already at the selected slot. INSPECT works on a gun taken from a
     * gear location or personal storage, and its attachment changes are written back there.
     */
    private enum Mode { ACTIVE, INSPECT }

    private static class Session {
        final ServerPlayer player;
        final GearInventoryData data;
        final Mode mode;
        /**
         * Compared by isSameGunModel in tickDiff and onDeath; while the selected stack is a
         * different model, diffing is paused.
         */
        final ItemStack baselineGun;

        /**
         * Maps a slot to the exact stack object placed there. tickDiff drops an entry once its
         * slot no longer matches, and finishNow clears the slots that still match.
         */
        final Map<Integer, ItemStack> seededMirrors = new HashMap<>();

        /**
         * Maps a slot to a saved copy of a removed attachment found in the inventory. finishNow
         * moves these items into the grid, and a reinstall of the same id cancels an entry instead
         * of drawing from the grid.
         */
        final Map<Integer, ItemStack> adoptedUnloads = new HashMap<>();

        /**
         * Maps a slot to a copy of the item that was in it before a mirror overwrote it;
         * restoreDisplaced puts these back.
         */
        final Map<Integer, ItemStack> displacedBackups = new HashMap<>();

        /**
         * Slots whose attachment items did not fit fully into the grid; the final sweep in
         * finishNow and emergencyCollectIfInventoryFull skip them, so a failed move is not
         * retried.
         */
        final Set<Integer> stuckVagrantSlots = new HashSet<>();

        /**
         * The attachment per type as of the last diff; tickDiff treats any id change against this
         * map as an install or a removal.
         */
        final Map<AttachmentType, ItemStack> attachmentSnapshot = new EnumMap<>(AttachmentType.class);

        @Nullable MoveGearItemPacket.Location inspectLoc = null;
        /** Set instead of inspectLoc when the gun is inspected from personal storage. */
        @Nullable String storageKey = null;
        /**
         * Position of the gun inspected from storage or a gear location. For storage guns it is
         * replaced whenever updateInspectedGun reports a new position.
         */
        int storageTab;
        int inspectX, inspectY;

        /**
         * ageTicks advances only while no close is requested. confirmedOpen gates tickDiff.
         * closeRequested switches onServerTick over to counting down graceTicks.
         */
        int ageTicks = 0;
        boolean confirmedOpen = false;
        boolean closeRequested = false;
        int graceTicks = CLOSE_GRACE_TICKS;

        Session(ServerPlayer player, GearInventoryData data, Mode mode, ItemStack baselineGun) {
            this.player = player;
            this.data = data;
            this.mode = mode;
            this.baselineGun = baselineGun.m_41777_();
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one session. Each entry point ends or
     * reuses the existing session before putting a new one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * When a session is open and not closing, this call only confirms it. That lets tickDiff run
     * and spares an INSPECT session the 40-tick confirm timeout.
     */
    public static void onRefitScreenOpened(ServerPlayer player) {
        Session s = SESSIONS.get(player.m_20148_());
        if (s != null) {
            if (!s.closeRequested) {
                s.confirmedOpen = true;
                return;
            }
            // A session that is still closing is finished first, so its mirrors and backups are
            // undone before new seeding.
            finishNow(s);
        }

        GearInventoryData data = player.getCapability(GearCapability.GEAR).orElse(null);
        if (data == null) return;
        Inventory inv = player.m_150109_();
        ItemStack hand = inv.m_8020_(inv.f_35977_);
        // Nothing starts unless the stack at the selected slot is an IGun.
        if (!(hand.m_41720_() instanceof IGun)) return;

        Session fresh = new Session(player, data, Mode.ACTIVE, hand);
        // ACTIVE sessions are confirmed at once because the screen is already open.
        fresh.confirmedOpen = true;
        prepareSession(fresh, hand);
        SESSIONS.put(player.m_20148_(), fresh);
    }

    public static void onInspectRequested(ServerPlayer player,
                                          MoveGearItemPacket.Location loc, int x, int y) {
        Session prev = SESSIONS.get(player.m_20148_());
        if (prev != null) finishNow(prev);

        GearInventoryData data = player.getCapability(GearCapability.GEAR).orElse(null);
        if (data == null) return;
        ItemStack target = gunFromLocation(data, loc, x, y);
        if (target.m_41619_()) return;

        Inventory inv = player.m_150109_();
        ItemStack hand = inv.m_8020_(inv.f_35977_);
        // isSameGunInstance requires the same model and an identical tag string. A match means the
        // target is already at the selected slot, so an ACTIVE session runs on it without moving
        // anything, and inspectLoc stays null so nothing is written back.
        if (hand.m_41720_() instanceof IGun && isSameGunInstance(hand, target)) {
            Session s = new Session(player, data, Mode.ACTIVE, hand);
            s.confirmedOpen = true;
            prepareSession(s, hand);
            SESSIONS.put(player.m_20148_(), s);
            return;
        }

        // Left unconfirmed until onRefitScreenOpened. Until then tickDiff does nothing, and the
        // session ends after 40 ticks if that call never comes.
        Session s = new Session(player, data, Mode.INSPECT, target);
        s.inspectLoc = loc;
        s.inspectX = x;
        s.inspectY = y;
        startInspect(s, target);
    }

    /**
     * Inspects a gun stored in personal storage. A copy goes to the hand; each attachment change
     * is written back to the stored item through PersonalStorageManager.updateInspectedGun.
     */
    public static void onStorageInspectRequested(ServerPlayer player, String key, int tab, int x, int y) {
        Session prev = SESSIONS.get(player.m_20148_());
        if (prev != null) finishNow(prev);

        GearInventoryData data = player.getCapability(GearCapability.GEAR).orElse(null);
        PersonalStorageData storage = PersonalStorageManager.get(player);
        if (data == null || storage == null) return;
        PersonalStorageData.StoredItem item = storage.find(key, tab, x, y);
        // find returns null when nothing is stored at key, tab, x, y; stored stacks that are not
        // guns are ignored.
        if (item == null || !(item.stack.m_41720_() instanceof IGun)) return;

        Session s = new Session(player, data, Mode.INSPECT, item.stack);
        // storageKey is set instead of inspectLoc, so tickDiff takes the storage write-back branch
        // and beforeStorageAccessRevoked recognises the session.
        s.storageKey = key;
        s.storageTab = tab;
        s.inspectX = x;
        s.inspectY = y;
        startInspect(s, item.stack);
    }

    /** Ends a storage inspect before storage tabs are taken, while the gun can still be written back. */
    public static void beforeStorageAccessRevoked(ServerPlayer player) {
        Session s = SESSIONS.get(player.m_20148_());
        // finishNow runs one last tickDiff, which sends any pending attachment change through
        // updateInspectedGun before access is removed.
        if (s != null && s.storageKey != null) finishNow(s);
    }

    /**
     * Puts m_41777_ of the target at index 0 of inv.f_35974_ and sets refitInspectActive, then
     * seeds against whatever stack is at inv.f_35977_. The session is stored only after seeding.
     */
    private static void startInspect(Session s, ItemStack target) {
        ServerPlayer player = s.player;
        Inventory inv = player.m_150109_();
        inv.f_35974_.set(0, target.m_41777_());
        s.data.refitInspectActive = true;

        prepareSession(s, inv.m_8020_(inv.f_35977_));
        SESSIONS.put(player.m_20148_(), s);
        inv.m_6596_();
        player.f_36095_.m_38946_();
    }

    /**
     * Works in three phases. Attachment items already in slotOrder slots are moved into the grid,
     * then mirrors are seeded, then the attachment snapshot is taken and the client is synced.
     */
    private static void prepareSession(Session s, ItemStack handGun) {
        ServerPlayer player = s.player;
        Inventory inv = player.m_150109_();

        for (int idx : slotOrder()) {
            ItemStack cur = inv.m_8020_(idx);
            if (cur.m_41619_() || !isAttachmentLike(cur)) continue;
            // addItem returns the part that did not fit. An empty result clears the slot;
            // otherwise the slot keeps the leftover and is marked stuck.
            ItemStack leftover = s.data.getGrid().addItem(cur.m_41777_());
            if (leftover.m_41619_()) {
                inv.m_6836_(idx, ItemStack.f_41583_);
            } else {
                inv.m_6836_(idx, leftover);
                s.stuckVagrantSlots.add(idx);
            }
        }

        // Counts the mirrors drawn from each grid stack. A stack of 3 yields at most 3 mirrors,
        // because each mirror adds 1 here and findCompatibleGridStack compares against the stack
        // count.
        Map<GridStack, Integer> taken = new HashMap<>();
        // Each pass picks one grid stack with count left over, then one slot for it. The loop
        // stops at SEED_BUDGET, when no compatible stack remains, or when no slot qualifies.
        while (s.seededMirrors.size() < SEED_BUDGET) {
            GridStack src = findCompatibleGridStack(s.data, handGun, taken);
            if (src == null) break;

            // Slots already holding a mirror or an adopted unload are skipped. Items that
            // isProtectedWhileHoldingGun matches (ammo, ammo boxes, guns, throwables, attachments)
            // are never displaced.
            int slot = -1;
            for (int idx : slotOrder()) {
                if (s.seededMirrors.containsKey(idx) || s.adoptedUnloads.containsKey(idx)) continue;
                ItemStack occupant = inv.m_8020_(idx);
                if (occupant.m_41619_()) {
                    // Example: with 3 free slots countFreeSlots is 3, which is above 2, so the
                    // first empty slot is used. On the next pass it returns 2, and empty slots are
                    // skipped.
                    if (countFreeSlots(inv) <= EMPTY_SLOT_RESERVE) continue;
                    slot = idx;
                    break;
                }
                if (s.displacedBackups.size() >= MAX_DISPLACEMENTS) continue;
                if (s.displacedBackups.containsKey(idx)) continue;

                if (isProtectedWhileHoldingGun(occupant)) continue;
                slot = idx;
                break;
            }
            // Seeding stops here even if compatible grid stacks remain.
            if (slot == -1) break;

            ItemStack occupant = inv.m_8020_(slot);
            if (!occupant.m_41619_()) {
                // The occupant is backed up before it is overwritten, so restoreDisplaced can
                // return it.
                s.displacedBackups.put(slot, occupant.m_41777_());
            }
            taken.merge(src, 1, Integer::sum);
            // The grid stack itself is not reduced here. Only consumeFromGrid, called from
            // tickDiff, lowers it when an attachment is actually installed.
            ItemStack mirror = src.getStack().m_255036_(1);
            inv.m_6836_(slot, mirror);
            // The same object placed in the slot is recorded, and isSameStack later compares the
            // slot contents against it.
            s.seededMirrors.put(slot, mirror);
        }

        // Taken after seeding, so the baseline is the gun's attachments as the session begins.
        snapshotAttachments(s, handGun);

        inv.m_6596_();
        player.f_36095_.m_38946_();
        SyncGearPacket.sendTo(player);
    }

    private static void snapshotAttachments(Session s, ItemStack gun) {
        // Cleared first. A non-gun stack leaves the snapshot empty, and every later id then
        // compares as empty in sameId.
        s.attachmentSnapshot.clear();
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) return;
        for (AttachmentType type : AttachmentType.values()) {
            if (type == AttachmentType.NONE) continue;
            s.attachmentSnapshot.put(type, iGun.getAttachment(gun, type));
        }
    }

    /**
     * Only starts the grace countdown; cleanup happens in onServerTick. The flag check stops
     * repeated closes from resetting graceTicks.
     */
    public static void onRefitScreenClosed(ServerPlayer player) {
        Session s = SESSIONS.get(player.m_20148_());
        if (s == null) return;
        if (!s.closeRequested) {
            s.closeRequested = true;
            s.graceTicks = CLOSE_GRACE_TICKS;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (SESSIONS.isEmpty()) return;
        // Iterates over a copy because finishNow, finalizeQuietly and abortSession remove entries
        // from SESSIONS during the loop.
        for (Session s : List.copyOf(SESSIONS.values())) {
            // A player with m_9232_ true gets finalizeQuietly. A player with m_6084_ false gets
            // abortSession, which leaves the inventory to onDeath.
            if (s.player.m_9232_()) { finalizeQuietly(s); continue; }
            if (!s.player.m_6084_()) { abortSession(s); continue; }

            if (!s.closeRequested) {
                s.ageTicks++;
                // Example: an unconfirmed INSPECT session finishes on the tick where ageTicks
                // reaches 41.
                if (s.mode == Mode.INSPECT && !s.confirmedOpen
                        && s.ageTicks > INSPECT_CONFIRM_TICKS) {
                    finishNow(s);
                    continue;
                }
                tickDiff(s);
                // tickDiff still runs on the tick the timeout fires, and finishNow runs it once
                // more.
                if (s.ageTicks > HARD_TIMEOUT_TICKS) finishNow(s);
                continue;
            }
            // Example: graceTicks 5 becomes 4, 3, 2, 1, 0 and then -1, which finishes on the sixth
            // closing tick.
            if (--s.graceTicks < 0) {
                finishNow(s);
            }
        }
    }

    private static void finishNow(Session s) {
        // Removed first, so the session cannot be found or finished twice by calls made further
        // down.
        SESSIONS.remove(s.player.m_20148_());
        ServerPlayer p = s.player;
        // For a player with m_6084_ false, only the flag is cleared; onDeath deals with the
        // inventory.
        if (!p.m_6084_()) {
            if (s.mode == Mode.INSPECT) s.data.refitInspectActive = false;
            return;
        }

        // The final diff captures attachment changes made since the last tick before any slot is
        // cleared.
        tickDiff(s);

        Inventory inv = p.m_150109_();

        for (Map.Entry<Integer, ItemStack> e : new ArrayList<>(s.adoptedUnloads.entrySet())) {
            int idx = e.getKey();
            ItemStack cur = inv.m_8020_(idx);

            // The current slot contents are moved when present. If the slot was emptied, the saved
            // copy is what gets added to the grid.
            ItemStack source = cur.m_41619_() ? e.getValue() : cur;
            ItemStack leftover = s.data.getGrid().addItem(source.m_41777_());
            if (leftover.m_41619_()) {
                inv.m_6836_(idx, ItemStack.f_41583_);
            } else if (leftover.m_41613_() == source.m_41613_()) {
                s.stuckVagrantSlots.add(idx);
            } else {
                inv.m_6836_(idx, leftover);
            }
            s.adoptedUnloads.remove(idx);
        }

        for (Map.Entry<Integer, ItemStack> e : new ArrayList<>(s.seededMirrors.entrySet())) {
            int idx = e.getKey();
            ItemStack cur = inv.m_8020_(idx);
            // A slot is cleared when it is empty, still holds the mirror, or holds any attachment;
            // any other item the player put there is kept.
            if (cur.m_41619_() || isSameStack(cur, e.getValue()) || isAttachmentLike(cur)) {
                inv.m_6836_(idx, ItemStack.f_41583_);
            }

            s.seededMirrors.remove(idx);
        }

        // Sweeps loose attachment items into the grid. When nothing fits, a copy goes to m_36176_
        // and the slot is cleared.
        for (int idx : slotOrder()) {
            ItemStack cur = inv.m_8020_(idx);
            if (cur.m_41619_() || !isAttachmentLike(cur)) continue;
            if (s.stuckVagrantSlots.contains(idx)) continue;
            ItemStack leftover = s.data.getGrid().addItem(cur.m_41777_());
            if (leftover.m_41619_()) {
                inv.m_6836_(idx, ItemStack.f_41583_);
            } else if (leftover.m_41613_() == cur.m_41613_()) {
                p.m_36176_(cur.m_41777_(), false);
                inv.m_6836_(idx, ItemStack.f_41583_);
            } else {
                inv.m_6836_(idx, leftover);
            }
        }

        // Runs after mirror slots are cleared, so backups can return to their original, now empty,
        // slots.
        restoreDisplaced(p, s);

        if (s.mode == Mode.INSPECT) {
            s.data.refitInspectActive = false;
            GearEvents.mirrorGearToPlayer(p, s.data);
        } else {
            // An ACTIVE session mirrors gear back only when the cooldown at activeWeaponSlot is
            // zero or less; INSPECT always does.
            if (s.data.slotCooldowns[s.data.activeWeaponSlot] <= 0) {
                GearEvents.mirrorGearToPlayer(p, s.data);
            }
        }
        inv.m_6596_();
        p.f_36095_.m_38946_();
        SyncGearPacket.sendTo(p);
    }

    /**
     * Used on disconnect and logout, and sends no menu broadcast or SyncGearPacket. Adopted
     * unloads go to the grid with any leftover left in the slot, every mirror slot is cleared
     * whatever it holds, and backups go to the grid rather than their slots, with overflow passed
     * to m_36176_.
     */
    private static void finalizeQuietly(Session s) {
        SESSIONS.remove(s.player.m_20148_());
        ServerPlayer p = s.player;
        Inventory inv = p.m_150109_();

        tickDiff(s);

        for (Map.Entry<Integer, ItemStack> e : new ArrayList<>(s.adoptedUnloads.entrySet())) {
            ItemStack cur = inv.m_8020_(e.getKey());
            ItemStack source = cur.m_41619_() ? e.getValue() : cur;
            ItemStack leftover = s.data.getGrid().addItem(source.m_41777_());

            inv.m_6836_(e.getKey(), leftover.m_41619_() ? ItemStack.f_41583_ : leftover);
            s.adoptedUnloads.remove(e.getKey());
        }

        for (int idx : new ArrayList<>(s.seededMirrors.keySet())) {
            inv.m_6836_(idx, ItemStack.f_41583_);
        }
        s.seededMirrors.clear();
        for (ItemStack backup : s.displacedBackups.values()) {
            ItemStack leftover = s.data.getGrid().addItem(backup.m_41777_());
            if (!leftover.m_41619_()) p.m_36176_(leftover, false);
        }
        s.displacedBackups.clear();
        if (s.mode == Mode.INSPECT) {
            s.data.refitInspectActive = false;
            GearEvents.mirrorGearToPlayer(p, s.data);
        }
        inv.m_6596_();
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Runs only when m_5776_ is false for the entity's level.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Session s = SESSIONS.remove(p.m_20148_());
        if (s == null) return;
        Inventory inv = p.m_150109_();
        // Mirror slots are cleared without checking their contents, and adopted unloads are not
        // moved to the grid.
        for (int idx : s.seededMirrors.keySet()) {
            inv.m_6836_(idx, ItemStack.f_41583_);
        }
        restoreDisplaced(p, s);
        if (s.mode == Mode.INSPECT) {
            ItemStack hand = inv.f_35974_.get(0);
            // For INSPECT, index 0 of inv.f_35974_ is cleared when it holds the same gun model, so
            // the gun placed there by startInspect does not stay behind.
            if (isSameGunModel(hand, s.baselineGun)) {
                inv.f_35974_.set(0, ItemStack.f_41583_);
            }
        }
        // Cleared for either mode.
        s.data.refitInspectActive = false;
        inv.m_6596_();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Session s = SESSIONS.get(p.m_20148_());
        if (s == null) return;
        finalizeQuietly(s);
    }

    /**
     * Runs only when the session is confirmed and the stack at the selected slot is an IGun of the
     * baseline model.
     */
    private static void tickDiff(Session s) {
        if (!s.confirmedOpen) return;
        Inventory inv = s.player.m_150109_();
        ItemStack gun = inv.m_8020_(inv.f_35977_);
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) return;
        if (!isSameGunModel(gun, s.baselineGun)) return;

        // Drops mirrors whose slot has changed, for example a mirror dragged into the gun, so
        // finishNow will not clear that slot later.
        s.seededMirrors.keySet().removeIf(idx -> {
            ItemStack cur = inv.m_8020_(idx);
            return cur.m_41619_() || !isSameStack(cur, s.seededMirrors.get(idx));
        });

        boolean gunChanged = false;
        for (AttachmentType type : AttachmentType.values()) {
            if (type == AttachmentType.NONE) continue;
            ResourceLocation nowId = iGun.getAttachmentId(gun, type);
            ItemStack wasStack = s.attachmentSnapshot.get(type);
            ResourceLocation wasId = attachmentIdOfStack(wasStack);
            if (sameId(wasId, nowId)) continue;
            // Installing a non-empty id consumes an adopted unload of that id if one qualifies,
            // otherwise one item from the grid. A pure removal consumes nothing.
            if (!DefaultAssets.isEmptyAttachmentId(nowId)) {
                if (!consumeAdoptedForInstall(s, nowId)) {
                    consumeFromGrid(s.data, nowId);
                }
            }
            if (wasStack != null && !wasStack.m_41619_()) {
                // Example: swapping scope A for scope B consumes one B and then looks for where A
                // landed, to adopt it.
                adoptPlacedUnload(s, wasId);
            }
            gunChanged = true;
            s.attachmentSnapshot.put(type, iGun.getAttachment(gun, type));
        }
        if (gunChanged && s.mode == Mode.INSPECT && s.inspectLoc != null) {
            // The gear location gets a one-count stack built by m_255036_(1), then the grid is
            // revalidated and the client is synced.
            writeGunToLocation(s.data, gun.m_255036_(1), s.inspectLoc, s.inspectX, s.inspectY);
            s.data.getGrid().revalidateOverlaps();
            SyncGearPacket.sendTo(s.player);
        }
        if (gunChanged && s.mode == Mode.INSPECT && s.storageKey != null) {
            int[] at = PersonalStorageManager.updateInspectedGun(s.player, s.storageKey, s.storageTab,
                    s.inspectX, s.inspectY, gun);
            // A non-null result holds a new tab, x and y, which later write-backs use; null keeps
            // the old position.
            if (at != null) {
                s.storageTab = at[0];
                s.inspectX = at[1];
                s.inspectY = at[2];
            }
        }
    }

    /**
     * An adopted unload of that id whose slot no longer holds its saved stack counts as
     * reinstalled. The entry is dropped and true is returned, so the grid is not charged. Example:
     * A is removed and adopted at slot 5, then installed again from slot 5; slot 5 is now empty,
     * so the entry goes and the grid is untouched.
     */
    private static boolean consumeAdoptedForInstall(Session s, ResourceLocation installedId) {
        Inventory inv = s.player.m_150109_();
        for (Map.Entry<Integer, ItemStack> e : new ArrayList<>(s.adoptedUnloads.entrySet())) {
            if (!idEquals(e.getValue(), installedId)) continue;
            ItemStack cur = inv.m_8020_(e.getKey());
            if (!cur.m_41619_() && isSameStack(cur, e.getValue())) continue;
            s.adoptedUnloads.remove(e.getKey());
            return true;
        }
        return false;
    }

    /**
     * First looks for a loose, non-mirror attachment with that id. Next it looks for a mirror slot
     * whose contents carry that id; that slot turns into an adopted unload, and one grid item is
     * consumed because the mirror will now be kept. Last, it refreshes an adopted entry of that id
     * whose slot count has changed. If nothing matches, nothing is recorded.
     */
    private static void adoptPlacedUnload(Session s, @Nullable ResourceLocation wasId) {
        if (wasId == null) return;
        Inventory inv = s.player.m_150109_();

        for (int idx : slotOrder()) {
            if (s.adoptedUnloads.containsKey(idx)) continue;
            ItemStack cur = inv.m_8020_(idx);
            if (cur.m_41619_() || !isAttachmentLike(cur)) continue;
            boolean isMirror = s.seededMirrors.containsKey(idx)
                    && isSameStack(cur, s.seededMirrors.get(idx));
            if (isMirror) continue;
            if (idEquals(cur, wasId)) {
                s.adoptedUnloads.put(idx, cur.m_41777_());
                return;
            }
        }

        for (int idx : new ArrayList<>(s.seededMirrors.keySet())) {
            ItemStack cur = inv.m_8020_(idx);
            if (!idEquals(cur, wasId)) continue;
            s.seededMirrors.remove(idx);
            consumeFromGrid(s.data, wasId);
            s.adoptedUnloads.put(idx, cur.m_41777_());
            return;
        }

        for (Map.Entry<Integer, ItemStack> e : s.adoptedUnloads.entrySet()) {
            ItemStack cur = inv.m_8020_(e.getKey());
            if (idEquals(cur, wasId) && cur.m_41613_() != e.getValue().m_41613_()) {
                e.setValue(cur.m_41777_());
                return;
            }
        }

    }

    /**
     * Acts only when m_36062_ returns -1. Moves untracked, non-stuck attachment items into the
     * grid and syncs only if a slot changed.
     */
    private static void emergencyCollectIfInventoryFull(Session s) {
        Inventory inv = s.player.m_150109_();
        if (inv.m_36062_() != -1) return;
        boolean changed = false;
        for (int idx : slotOrder()) {
            ItemStack cur = inv.m_8020_(idx);
            if (cur.m_41619_() || !isAttachmentLike(cur)) continue;
            if (s.seededMirrors.containsKey(idx)) continue;
            if (s.adoptedUnloads.containsKey(idx)) continue;
            if (s.stuckVagrantSlots.contains(idx)) continue;
            ItemStack leftover = s.data.getGrid().addItem(cur.m_41777_());
            if (leftover.m_41619_()) {
                inv.m_6836_(idx, ItemStack.f_41583_);
                changed = true;
            } else if (leftover.m_41613_() < cur.m_41613_()) {
                inv.m_6836_(idx, leftover);
                changed = true;
            }

        }
        if (changed) {
            inv.m_6596_();
            s.player.f_36095_.m_38946_();
            SyncGearPacket.sendTo(s.player);
        }
    }

    /**
     * Returns the first grid stack, in getItems order, that is an attachment, still has count
     * beyond its taken entry, and passes allowAttachment; any Throwable counts as incompatible.
     * Example: a stack of 2 with taken 2 is skipped.
     */
    @Nullable
    private static GridStack findCompatibleGridStack(GearInventoryData data, ItemStack handGun,
                                                     Map<GridStack, Integer> taken) {
        IGun iGun = IGun.getIGunOrNull(handGun);
        if (iGun == null) return null;
        for (GridStack gs : data.getGrid().getItems()) {
            ItemStack st = gs.getStack();
            if (st.m_41619_() || !isAttachmentLike(st)) continue;
            if (st.m_41613_() <= taken.getOrDefault(gs, 0)) continue;
            try {
                if (!iGun.allowAttachment(handGun, st)) continue;
            } catch (Throwable ignored) {
                continue;
            }
            return gs;
        }
        return null;
    }

    /**
     * Lowers the first grid stack with that id by one and removes its GridStack once empty; the
     * loop runs over a copy, so removal is allowed. No match changes nothing.
     */
    private static void consumeFromGrid(GearInventoryData data, ResourceLocation id) {
        for (GridStack gs : new ArrayList<>(data.getGrid().getItems())) {
            ItemStack st = gs.getStack();
            if (st.m_41619_() || !idEquals(st, id)) continue;
            st.m_41774_(1);
            if (st.m_41619_()) {
                data.getGrid().getItems().remove(gs);
            }
            return;
        }
    }

    /**
     * GRID replaces the stack at x, y if one is there. Other locations go through gearSlotOf, and
     * unmapped locations write nothing.
     */
    private static void writeGunToLocation(GearInventoryData data, ItemStack gun,
                                           MoveGearItemPacket.Location loc, int x, int y) {
        if (loc == MoveGearItemPacket.Location.GRID) {
            GridStack gs = data.getGrid().getStackAt(x, y);
            if (gs != null) gs.setStack(gun);
        } else {
            GearSlot slot = gearSlotOf(loc);
            if (slot != null) data.setSlot(slot, gun);
        }
    }

    /**
     * Returns the stored stack itself when it is an IGun, otherwise the empty constant; callers
     * test for emptiness.
     */
    @Nullable
    private static ItemStack gunFromLocation(GearInventoryData data,
                                             MoveGearItemPacket.Location loc, int x, int y) {
        ItemStack st = ItemStack.f_41583_;
        if (loc == MoveGearItemPacket.Location.GRID) {
            GridStack gs = data.getGrid().getStackAt(x, y);
            if (gs != null) st = gs.getStack();
        } else {
            GearSlot slot = gearSlotOf(loc);
            if (slot != null) st = data.getSlot(slot);
        }
        return (st.m_41720_() instanceof IGun) ? st : ItemStack.f_41583_;
    }

    /**
     * A backup goes back into its slot if the slot is empty, merges if the slot holds the same
     * stack with room for it, and otherwise goes to the grid, with any leftover passed to m_36176_.
     */
    private static void restoreDisplaced(ServerPlayer p, Session s) {
        if (s.displacedBackups.isEmpty()) return;
        Inventory inv = p.m_150109_();
        // Iterates over a copy because each entry is removed as it is handled.
        for (Map.Entry<Integer, ItemStack> e : new ArrayList<>(s.displacedBackups.entrySet())) {
            int idx = e.getKey();
            ItemStack backup = e.getValue();
            ItemStack cur = inv.m_8020_(idx);
            if (cur.m_41619_()) {
                inv.m_6836_(idx, backup.m_41777_());
            } else if (isSameStack(cur, backup)
                    && cur.m_41613_() + backup.m_41613_() <= cur.m_41741_()) {
                // Example: a backup of 10 onto a matching slot of 50 with m_41741_ at 64 leaves 60
                // in the slot. A slot of 60 would give 70, so the backup goes to the grid instead.
                cur.m_41769_(backup.m_41613_());
            } else {
                ItemStack leftover = s.data.getGrid().addItem(backup.m_41777_());
                if (!leftover.m_41619_()) p.m_36176_(leftover, false);
            }
            s.displacedBackups.remove(idx);
        }
    }

    /**
     * Drops the session and clears the flag without touching the inventory.
     */
    private static void abortSession(Session s) {
        SESSIONS.remove(s.player.m_20148_());
        s.data.refitInspectActive = false;
    }

    // Hotbar slots 8..1 first, then main inventory 35..9; slot 0 is never used.
    private static int[] slotOrder() {
        // 8 entries for slots 8..1 plus 27 for slots 35..9 make 35.
        int[] out = new int[35];
        int k = 0;
        for (int i = 8; i >= 1; i--) out[k++] = i;
        for (int i = 35; i >= 9; i--) out[k++] = i;
        return out;
    }

    /**
     * Counts only slotOrder slots, so slot 0 never counts as free.
     */
    private static int countFreeSlots(Inventory inv) {
        int n = 0;
        for (int idx : slotOrder()) if (inv.m_8020_(idx).m_41619_()) n++;
        return n;
    }

    private static boolean isAttachmentLike(ItemStack st) {
        return !st.m_41619_() && st.m_41720_() instanceof IAttachment;
    }

    /**
     * Attachments are included, so an existing attachment item is never overwritten by a mirror.
     */
    private static boolean isProtectedWhileHoldingGun(ItemStack st) {
        if (st.m_41619_()) return false;

        if (st.m_41720_() instanceof IAmmo || st.m_41720_() instanceof IAmmoBox) return true;

        if (st.m_41720_() instanceof IGun) return true;

        if (isThrowableLike(st)) return true;

        return isAttachmentLike(st);
    }

    /**
     * The interface is looked up by name on every call; if the class is absent, nothing is treated
     * as throwable.
     */
    private static boolean isThrowableLike(ItemStack st) {
        if (st.m_41619_()) return false;
        try {
            Class<?> clazz = Class.forName("com.tacz.guns.api.item.IThrowable");
            return clazz.isInstance(st.m_41720_());
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Returns null for a null or empty stack and for stacks that are not attachments.
     */
    @Nullable
    private static ResourceLocation attachmentIdOfStack(
            @Nullable ItemStack st) {
        if (st == null || st.m_41619_()) return null;
        IAttachment att = IAttachment.getIAttachmentOrNull(st);
        return att != null ? att.getAttachmentId(st) : null;
    }

    /**
     * False when either argument is null or the stack has no attachment id.
     */
    private static boolean idEquals(@Nullable ItemStack st, @Nullable ResourceLocation id) {
        if (st == null || id == null) return false;
        ResourceLocation stackId = attachmentIdOfStack(st);
        return stackId != null && stackId.equals(id);
    }

    /**
     * A null id is treated as EMPTY_ATTACHMENT_ID, so a missing snapshot entry equals an empty
     * installed id and no change is reported.
     */
    private static boolean sameId(@Nullable ResourceLocation a, @Nullable ResourceLocation b) {
        if (a == null) a = DefaultAssets.EMPTY_ATTACHMENT_ID;
        if (b == null) b = DefaultAssets.EMPTY_ATTACHMENT_ID;
        return a.equals(b);
    }

    private static boolean isSameStack(ItemStack a, ItemStack b) {
        return ItemStack.m_150942_(a, b);
    }

    /**
     * Requires both stacks to be IGun, m_41656_ to hold, and equal GunId strings read from their
     * tags.
     */
    private static boolean isSameGunModel(ItemStack a, ItemStack b) {
        if (!(a.m_41720_() instanceof IGun) || !(b.m_41720_() instanceof IGun)) return false;
        if (!ItemStack.m_41656_(a, b)) return false;
        CompoundTag ta = a.m_41783_();
        CompoundTag tb = b.m_41783_();
        String ga = ta != null ? ta.m_128461_("GunId") : "";
        String gb = tb != null ? tb.m_128461_("GunId") : "";
        return ga.equals(gb);
    }

    /**
     * Also requires identical tag strings, so two guns of the same model with any tag difference
     * are not the same instance.
     */
    private static boolean isSameGunInstance(ItemStack a, ItemStack b) {
        if (!isSameGunModel(a, b)) return false;
        CompoundTagRef g = new CompoundTagRef(a.m_41783_());
        CompoundTagRef h = new CompoundTagRef(b.m_41783_());
        return g.tagString().equals(h.tagString());
    }

    private record CompoundTagRef(CompoundTag tag) {
        String tagString() { return tag != null ? tag.toString() : ""; }
    }

    /**
     * Only the four weapon and gear locations map to a slot; GRID and any other location give
     * null.
     */
    @Nullable
    private static GearSlot gearSlotOf(MoveGearItemPacket.Location loc) {
        return switch (loc) {
            case MAIN_WEAPON      -> GearSlot.MAIN_WEAPON;
            case SECONDARY_WEAPON -> GearSlot.SECONDARY_WEAPON;
            case KNIFE            -> GearSlot.KNIFE;
            case GRENADE          -> GearSlot.GRENADE;
            default               -> null;
        };
    }

    private RefitSessionManager() {}
}
