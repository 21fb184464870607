/*
 * Serves a player's move requests between their gear grid and a LootCrateBlockEntity's grid. Both
 * takeItem and deposit check reach first, then call markAction, then require the crate's looted
 * phase; a rejected step only resends state, with sendPlayerSync for the crate and syncGear for
 * the gear, so the client's view is corrected. A pin travels between grids as an hdwsPin tag on
 * the moved stack, which insertIntoGear turns back into the pinned flag.
 */
package com.pribetor.hdws.crate;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.gear.lootbag.LootBagServerBridge;
import com.pribetor.hdws.util.LargeStackWorldHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Transfer logic between the player's gear grid and a crate's grid (within 5 m). */
public final class LootCrateServerBridge {

    private LootCrateServerBridge() {}

    private static boolean inReach(ServerPlayer sp, BlockPos pos) {
        return sp.m_20238_(Vec3.m_82512_(pos)) <= CrateConstants.OPEN_REACH_SQR;
    }

    /** Take the stack at crate cell (sx,sy) into the player's gear at (tx,ty), or auto-placed when the target is negative. */
    public static void takeItem(ServerPlayer sp, LootCrateBlockEntity crate, int sx, int sy, int tx, int ty, boolean rotated) {
        BlockPos pos = crate.m_58899_();
        if (!inReach(sp, pos)) {
            LootBagServerBridge.syncGear(sp);
            return;
        }
        crate.markAction(sp);
        if (!crate.isLootedPhase()) {
            crate.sendPlayerSync(sp);
            return;
        }

        GridStack gs = crate.getGrid().getStackAt(sx, sy);
        if (gs == null || gs.getStack().m_41619_()) {
            crate.sendPlayerSync(sp);
            return;
        }
        // Only slots this player has discovered can be taken.
        int slot = gs.getX() + gs.getY() * crate.gridWidth();
        if (!crate.isSlotDiscovered(sp, slot)) {
            crate.sendPlayerSync(sp);
            return;
        }

        int total = gs.getStack().m_41613_();
        int inserted = insertIntoGear(sp, gs.getStack(), tx, ty, rotated);
        // A full take removes the stack and reports its slot; e.g. with 10 in the crate and only 4
        // inserted, the crate stack shrinks to 6 instead.
        if (inserted >= total) {
            crate.getGrid().remove(gs);
            crate.onSlotTaken(slot);
        } else if (inserted > 0) {
            gs.getStack().m_41774_(inserted);
        }
        // The rest of a partial insert stays in the crate.
        crate.m_6596_();
        crate.sendPlayerSync(sp);
        LootBagServerBridge.syncGear(sp);
    }

    /** Move the stack at the player's gear cell (sx,sy) into the crate at (tx,ty), or auto-placed when the target is negative. */
    public static void deposit(ServerPlayer sp, LootCrateBlockEntity crate, int sx, int sy, int tx, int ty, int rot) {
        BlockPos pos = crate.m_58899_();
        if (!inReach(sp, pos)) {
            LootBagServerBridge.syncGear(sp);
            return;
        }
        crate.markAction(sp);
        if (!crate.isLootedPhase()) {
            crate.sendPlayerSync(sp);
            LootBagServerBridge.syncGear(sp);
            return;
        }

        sp.getCapability(GearCapability.GEAR).ifPresent(data -> {
            GridInventory playerGrid = data.getGrid();
            GridInventory crateGrid = crate.getGrid();
            GridStack source = playerGrid.getStackAt(sx, sy);
            if (source == null || source.getStack().m_41619_()) {
                crate.sendPlayerSync(sp);
                LootBagServerBridge.syncGear(sp);
                return;
            }
            ItemStack moving = source.getStack().m_41777_();
            int sourceCount = moving.m_41613_();
            // The pin state rides on the copied stack as a tag so insertIntoGear can restore it
            // when the item is later taken back out.
            if (source.isPinned()) moving.m_41784_().m_128379_("hdwsPin", true);
            if (tx >= 0 && ty >= 0) {
                // rot & 3 keeps the rotation within 0 to 3; a targeted deposit moves the whole
                // stack or nothing.
                GridStack placed = new GridStack(moving, tx, ty, rot & 3);
                if (!crateGrid.canPlace(tx, ty, placed.getWidth(), placed.getHeight(), null)) {
                    crate.sendPlayerSync(sp);
                    LootBagServerBridge.syncGear(sp);
                    return;
                }
                crateGrid.add(placed);
                crate.markDiscovered(sp, placed);
                playerGrid.remove(source);
            } else {
                // Entries appended past the old size are the stacks this deposit created, so only
                // they are marked discovered for this player.
                int before = crateGrid.getItems().size();
                ItemStack rest = crateGrid.addItem(moving);
                for (int i = before; i < crateGrid.getItems().size(); i++) {
                    crate.markDiscovered(sp, crateGrid.getItems().get(i));
                }
                // The inserted count is what left the copy; e.g. 16 moved with 4 handed back from
                // addItem means 12 inserted and 4 stay in the gear.
                int inserted = sourceCount - rest.m_41613_();
                if (inserted <= 0) {
                    crate.sendPlayerSync(sp);
                    LootBagServerBridge.syncGear(sp);
                    return;
                }
                if (inserted >= sourceCount) playerGrid.remove(source);
                else source.getStack().m_41774_(inserted);
            }
            crate.m_6596_();
            // moveRevision is bumped only after a successful move, never on the rejected paths
            // above.
            data.moveRevision++;
            crate.sendPlayerSync(sp);
            LootBagServerBridge.syncGear(sp);
        });
    }

    /**
     * Gives a stack to the gear grid and drops the rest; if the player has no gear capability,
     * leftover still holds the whole stack and all of it is dropped.
     */
    private static void giveBack(ServerPlayer sp, ItemStack stack) {
        ItemStack[] leftover = {stack};
        sp.getCapability(GearCapability.GEAR).ifPresent(cap ->
                leftover[0] = cap.getGrid().addItem(leftover[0]));
        if (!leftover[0].m_41619_()) {
            // Drop whatever did not fit into the gear grid.
            LargeStackWorldHelper.dropSafely(sp, leftover[0], false);
        }
    }

    private static int insertIntoGear(ServerPlayer sp, ItemStack stack, int tx, int ty, boolean rotated) {
        // Returns 0 when the player has no gear capability, so takeItem then leaves the crate
        // stack unchanged.
        int[] inserted = {0};
        int total = stack.m_41613_();
        sp.getCapability(GearCapability.GEAR).ifPresent(data -> {
            ItemStack clean = ItemIdentity.withoutTransportTags(stack);
            boolean pinned = stack.m_41783_() != null && stack.m_41783_().m_128471_("hdwsPin");
            int before = data.getGrid().getItems().size();
            if (tx >= 0 && ty >= 0) {
                // Targeted placement: 0 means the stack did not fit.
                inserted[0] = data.getGrid().insertAt(clean, tx, ty, rotated ? 1 : 0);
                // Carry the pin flag over to the newly added stacks.
                for (int i = before; i < data.getGrid().getItems().size(); i++) {
                    data.getGrid().getItems().get(i).setPinned(pinned);
                }
            } else {
                ItemStack rest = data.getGrid().addItem(clean);
                // E.g. 10 offered with 3 handed back gives 7 inserted.
                inserted[0] = total - rest.m_41613_();
                for (int i = before; i < data.getGrid().getItems().size(); i++) {
                    data.getGrid().getItems().get(i).setPinned(pinned);
                }
                // Stacks may still carry the pin tag; move it into the pinned flag and strip the tag.
                for (GridStack gs : data.getGrid().getItems()) {
                    ItemStack s = gs.getStack();
                    CompoundTag t = s.m_41783_();
                    if (t != null && t.m_128441_("hdwsPin")) {
                        gs.setPinned(t.m_128471_("hdwsPin"));
                        t.m_128473_("hdwsPin");
                        // A compound emptied by removing the pin tag is cleared from the stack.
                        if (t.m_128456_()) s.m_41751_(null);
                    }
                }
            }
        });
        return inserted[0];
    }
}
