/*
 * Enforces stack limits on a player's items by cutting each over-limit stack down to its limit and
 * placing the excess elsewhere. normalizePlayer runs three passes in order: first the gear grid
 * and gear slots, then the vanilla inventory, then personal storage. It sends only the syncs that
 * each pass reports as needed. Excess from gear and vanilla slots goes to the first free grid
 * position, and excess from storage goes beside its source cell or into a tab that accepts
 * deposits. Parts that find no room are dropped through LargeStackWorldHelper.dropSafely, and
 * vanilla slots that mirror gear are skipped.
 */
package com.pribetor.hdws.config;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.network.SyncGearPacket;
import com.pribetor.hdws.storage.PersonalStorageData;
import com.pribetor.hdws.storage.PersonalStorageManager;
import com.pribetor.hdws.util.LargeStackWorldHelper;
import com.pribetor.hdws.zone.ZoneRegistry;
import com.pribetor.hdws.zone.ZoneStorageBlockEntity;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Splits over-limit stacks from grid inventory, vanilla inventory and personal storage cells.
 */
public final class StackSizeNormalizer {
    private StackSizeNormalizer() {}

    public static void normalizeOnlinePlayers(MinecraftServer server) {
        // Runs normalizePlayer for every player in m_11314_(), one after another.
        for (ServerPlayer player : server.m_6846_().m_11314_()) normalizePlayer(player);
    }

    public static void normalizePlayer(ServerPlayer player) {
        if (player == null) return;
        // The capability may be absent, and normalizeGear then reports no change.
        GearInventoryData gear = player.getCapability(GearCapability.GEAR).orElse(null);
        boolean gearChanged = normalizeGear(player, gear);
        boolean vanillaChanged = normalizeVanillaInventory(player);
        boolean storageChanged = normalizePersonalStorage(player);
        if (storageChanged) {
            // Storage is resynced only while the player is inside a zone, using that zone's
            // storage key.
            ZoneStorageBlockEntity zone = ZoneRegistry.findContaining(player);
            if (zone != null) PersonalStorageManager.syncExisting(player, zone.storageKey());
        }
        if (gearChanged) {
            player.getCapability(GearCapability.GEAR).ifPresent(capability -> {
                capability.moveRevision++;
                SyncGearPacket.sendTo(player);
            });
        }
        if (vanillaChanged) {
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Loops over a copy of the grid list, so stacks added by splitIntoGearOrDrop are not visited
     * again. The trimmed stack is changed in place and keeps its cell. Example: m_41613_() 100
     * with m_41741_() 64 leaves 64 in place and puts 36 into one new stack with the source
     * rotation.
     */
    private static boolean normalizeGear(ServerPlayer player, GearInventoryData data) {
        if (data == null) return false;
        boolean changed = false;
        GridInventory grid = data.getGrid();
        List<GridStack> snapshot = new ArrayList<>(grid.getItems());
        for (GridStack gridStack : snapshot) {
            ItemStack stack = gridStack.getStack();
            if (!needsSplit(stack)) continue;
            int max = stack.m_41741_();
            int overflow = stack.m_41613_() - max;
            stack.m_41764_(max);
            changed = true;
            splitIntoGearOrDrop(player, grid, stack, overflow, gridStack.getRotation());
        }
        for (GearSlot slot : GearSlot.values()) {
            // Plate slots are skipped when plates are held in curios and that plate's cooldown is
            // at or below zero.
            if (data.platesInCurios() && ((slot == GearSlot.PLATE_1 && data.plateCooldowns[0] <= 0)
                    || (slot == GearSlot.PLATE_2 && data.plateCooldowns[1] <= 0))) continue;
            ItemStack stack = data.getSlot(slot);
            if (!needsSplit(stack)) continue;
            int max = stack.m_41741_();
            int overflow = stack.m_41613_() - max;
            stack.m_41764_(max);
            changed = true;
            // Excess from a gear slot is placed into the grid with rotation 0.
            splitIntoGearOrDrop(player, grid, stack, overflow, 0);
        }
        // The gear is mirrored to the player only when the active weapon slot's cooldown is at or
        // below zero.
        if (changed && data.slotCooldowns[data.activeWeaponSlot] <= 0) GearEvents.mirrorGearToPlayer(player, data);
        return changed;
    }

    private static boolean normalizeVanillaInventory(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        // Runs first, so any pending layout reflow finishes before excess is placed into the grid.
        normalizeLayout(player);
        GearInventoryData gear = player.getCapability(GearCapability.GEAR).orElse(null);
        boolean changed = false;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            // Slots that mirror gear are left alone here.
            if (isVanillaMirror(gear, slot, stack)) continue;
            if (!needsSplit(stack)) continue;
            int max = stack.m_41741_();
            int overflow = stack.m_41613_() - max;
            stack.m_41764_(max);
            changed = true;
            // Excess is split into parts of at most max. Example: 150 with max 64 leaves 64 in the
            // slot and makes parts of 64 and 22.
            while (overflow > 0) {
                int amount = Math.min(max, overflow);
                ItemStack part = stack.m_41777_();
                part.m_41764_(amount);
                // With gear, each part goes through splitIntoGearOrDrop. Without gear, the part is
                // handed to m_36054_ and dropped if it is not m_41619_() afterwards.
                if (gear != null) splitIntoGearOrDrop(player, gear.getGrid(), part, amount, 0);
                else {
                    inventory.m_36054_(part);
                    if (!part.m_41619_()) LargeStackWorldHelper.dropSafely(player, part, false);
                }
                overflow -= amount;
            }
        }
        // The grid is synced whenever gear exists and a slot was trimmed, even if every part was
        // dropped.
        if (changed && gear != null) {
            gear.moveRevision++;
            SyncGearPacket.sendTo(player);
        }
        return changed;
    }

    /**
     * Reflows the gear grid and personal storage when the configured layout revision differs from the
     * player's stored revision, unless a refit inspect or a pending quick/auto use is active.
     */
    public static void normalizeLayout(ServerPlayer player) {
        GearInventoryData gear = player.getCapability(GearCapability.GEAR).orElse(null);
        // configLayoutRevision is only updated at the end, so a return while an inspect or a
        // pending use is active leaves the reflow for a later call.
        if (gear == null || gear.configLayoutRevision == HdwsConfig.layoutRevision()) return;
        if (gear.refitInspectActive || gear.pendingQuickUseActive || gear.pendingAutoUseActive) return;
        // Grid items that no longer fit after reflowGrid are dropped.
        for (GridStack overflow : gear.reflowGrid()) {
            LargeStackWorldHelper.dropSafely(player, overflow.getStack(), false);
        }
        PersonalStorageData storage = PersonalStorageManager.get(player);
        if (storage != null) {
            for (ItemStack overflow : storage.reflow()) {
                // Storage overflow goes into the grid first, and any remainder that is not
                // m_41619_() is dropped.
                ItemStack rest = gear.getGrid().addItem(overflow);
                if (!rest.m_41619_()) LargeStackWorldHelper.dropSafely(player, rest, false);
            }
            ZoneStorageBlockEntity zone = ZoneRegistry.findContaining(player);
            // Resyncs only a zone whose key is among this player's storage keys.
            if (zone != null && storage.storageKeys().contains(zone.storageKey())) {
                PersonalStorageManager.syncExisting(player, zone.storageKey());
            }
        }
        gear.configLayoutRevision = HdwsConfig.layoutRevision();
        gear.moveRevision++;
        SyncGearPacket.sendTo(player);
    }

    private static boolean isVanillaMirror(GearInventoryData gear, int slot, ItemStack stack) {
        if (gear == null || stack.m_41619_()) return false;
        // Slot 0 counts as a mirror while a quick use or refit inspect is pending, or when it
        // holds the same gun model as active weapon slot 1 to 4.
        if (slot == 0) {
            if (gear.pendingQuickUseActive || gear.refitInspectActive) return true;
            if (gear.activeWeaponSlot >= 1 && gear.activeWeaponSlot <= 4
                    && GearEvents.sameGunModel(stack, gear.getSlot(GearEvents.weaponSlotFromNumber(gear.activeWeaponSlot)))) {
                return true;
            }
        }
        // Any ammo or ammo box in slots 9 to 35 or slot 40 counts as mirrored, whatever the gear
        // holds.
        if ((slot >= 9 && slot < 36 || slot == 40)
                && (stack.m_41720_() instanceof IAmmo || stack.m_41720_() instanceof IAmmoBox)) return true;
        // Slots 36 to 39 map to boots, leggings, chestplate and helmet, and count as mirrored only
        // when ItemStack.m_150942_ accepts the stack against that gear slot.
        GearSlot armor = switch (slot) {
            case 39 -> GearSlot.HELMET;
            case 38 -> GearSlot.CHESTPLATE;
            case 37 -> GearSlot.LEGGINGS;
            case 36 -> GearSlot.BOOTS;
            default -> null;
        };
        return armor != null && ItemStack.m_150942_(stack, gear.getSlot(armor));
    }

    /**
     * Uses the personal-storage limit from StackSizeManager instead of m_41741_(). Each part tries
     * placeInStorage in the same key first, then the gear grid, and is dropped only when there is
     * no gear.
     */
    public static boolean normalizePersonalStorage(ServerPlayer player) {
        PersonalStorageData data = PersonalStorageManager.get(player);
        if (data == null) return false;
        boolean changed = false;
        boolean gearChanged = false;
        for (String key : data.storageKeys()) {
            // Loops over a copy, so items added by placeInStorage are not visited again in this
            // pass.
            List<PersonalStorageData.StoredItem> snapshot = new ArrayList<>(data.items(key));
            for (PersonalStorageData.StoredItem item : snapshot) {
                ItemStack stack = item.stack;
                if (!needsStorageSplit(stack)) continue;
                int max = StackSizeManager.resolvePersonalStorage(stack, stack.m_41720_().getMaxStackSize(stack));
                int overflow = stack.m_41613_() - max;
                stack.m_41764_(max);
                changed = true;
                while (overflow > 0) {
                    int amount = Math.min(max, overflow);
                    ItemStack part = stack.m_41777_();
                    part.m_41764_(amount);
                    boolean placed = placeInStorage(data, key, item, part);
                    if (!placed) {
                        GearInventoryData gear = player.getCapability(GearCapability.GEAR).orElse(null);
                        if (gear != null) {
                            // splitIntoGearOrDrop splits again by m_41741_(), so one storage part
                            // above the grid limit can become several grid stacks or drops.
                            splitIntoGearOrDrop(player, gear.getGrid(), part, part.m_41613_(), 0);
                            gearChanged = true;
                        } else {
                            LargeStackWorldHelper.dropSafely(player, part, false);
                        }
                    }
                    overflow -= amount;
                }
            }
        }
        // gearChanged is set whenever a part was sent toward the grid, even if it ended up
        // dropped.
        if (gearChanged) {
            player.getCapability(GearCapability.GEAR).ifPresent(capability -> {
                capability.moveRevision++;
                SyncGearPacket.sendTo(player);
            });
        }
        // Reports only storage changes; the gear sync has already been sent.
        return changed;
    }

    private static boolean needsStorageSplit(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        int max = StackSizeManager.resolvePersonalStorage(stack, stack.m_41720_().getMaxStackSize(stack));
        // A resolved limit of 0 or less never counts as over the limit, so the split loop never
        // runs with parts of size 0.
        return max > 0 && stack.m_41613_() > max;
    }

    /**
     * Runs only the gear pass, without sending SyncGearPacket or raising moveRevision; the caller
     * must handle those.
     */
    public static boolean normalizeGearOnly(ServerPlayer player, GearInventoryData data) {
        if (player == null || data == null) return false;
        return normalizeGear(player, data);
    }

    private static boolean needsSplit(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        int max = stack.m_41741_();
        // As in needsStorageSplit, a limit of 0 or less never triggers a split.
        return max > 0 && stack.m_41613_() > max;
    }

    /**
     * Each part is a copy of template, so the trimmed source stack is not changed. A part that
     * finds no free cell is dropped and is not tried again at a smaller size.
     */
    private static void splitIntoGearOrDrop(ServerPlayer player, GridInventory grid, ItemStack template,
            int overflow, int preferredRotation) {
        int max = template.m_41741_();
        while (overflow > 0) {
            int amount = Math.min(max, overflow);
            ItemStack part = template.m_41777_();
            part.m_41764_(amount);
            boolean placed = placeFirstFree(grid, part, preferredRotation);
            if (!placed) LargeStackWorldHelper.dropSafely(player, part, false);
            overflow -= amount;
        }
    }

    private static boolean placeFirstFree(GridInventory grid, ItemStack stack, int preferredRotation) {
        if (grid == null || stack.m_41619_()) return false;
        GridItemProperties.Size size = GridItemProperties.get(stack);
        // The mask keeps the rotation in the range 0 to 3.
        int preferred = preferredRotation & 3;
        // Try the preferred rotation first, then the same rotation with the quarter-turn bit flipped.
        int[] rotations = {preferred, preferred & 2 | ((preferred & 1) == 0 ? 1 : 0)};
        for (int rotation : rotations) {
            // Odd rotations swap width and height.
            boolean rotated = (rotation & 1) != 0;
            int w = rotated ? size.height() : size.width();
            int h = rotated ? size.width() : size.height();
            // Scans rows top to bottom and columns left to right, and takes the first position
            // that canPlace accepts.
            for (int y = 0; y <= grid.getHeight() - h; y++)
                for (int x = 0; x <= grid.getWidth() - w; x++) {
                    if (grid.canPlace(x, y, w, h, null)) {
                        GridStack created = new GridStack(stack.m_41777_(), x, y, rotation);
                        grid.add(created);
                        return true;
                    }
                }
        }
        return false;
    }

    /**
     * First tries the four positions one item-size to the right, left, below and above on the
     * source tab, keeping the source's w, h and rot. Then it scans each tab, starting at the
     * source tab and wrapping around, and skips other tabs where canDeposit is false. Example:
     * with 3 tabs and source tab 2, the tabs are tried in the order 2, 0, 1.
     */
    private static boolean placeInStorage(PersonalStorageData data, String key, PersonalStorageData.StoredItem source, ItemStack stack) {
        int[] geo = data.geometry(key);
        int cols = geo[0], rows = geo[1], tabs = geo[2];
        int w = source.w, h = source.h;
        int[][] adjacent = {{source.x + w, source.y}, {source.x - w, source.y}, {source.x, source.y + h}, {source.x, source.y - h}};
        for (int[] pos : adjacent) {
            int x = pos[0], y = pos[1];
            // The bounds are checked here because an adjacent position can lie outside the storage
            // grid.
            if (x >= 0 && y >= 0 && x + w <= cols && y + h <= rows && data.areaFree(key, source.tab, x, y, w, h, null)) {
                data.add(key, source.tab, x, y, w, h, source.rot, stack.m_41777_());
                return true;
            }
        }
        for (int offset = 0; offset < tabs; offset++) {
            int tab = (source.tab + offset) % tabs;
            if (tab != source.tab && !data.canDeposit(key, tab)) continue;
            for (int y = 0; y <= rows - h; y++)
                for (int x = 0; x <= cols - w; x++) {
                    if (!data.areaFree(key, tab, x, y, w, h, null)) continue;
                    data.add(key, tab, x, y, w, h, source.rot, stack.m_41777_());
                    return true;
                }
        }
        return false;
    }
}
