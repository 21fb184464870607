package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.AmmoBoxBridge;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * FillAmmoBoxPacket — loads an ammo stack from a grid cell into an ammo box, or,
 * when the target cell is empty, extracts rounds from the box into that cell.
 *
 * <p>The actual transfer logic is delegated to {@link AmmoBoxBridge} — this packet
 * handler only resolves the box stack from the named gear location and pushes a
 * {@link SyncGearPacket} to the originating client.
 */
public class FillAmmoBoxPacket {

    /** Where the recipient ammo-box lives in the player's gear. */
    private final MoveGearItemPacket.Location boxLoc;
    /** Grid position of the box when {@link #boxLoc} is {@link MoveGearItemPacket.Location#GRID}; else unused. */
    private final int boxX;
    private final int boxY;
    /** Grid cell of the ammo stack, or the empty cell to extract into. */
    private final int cellX;
    private final int cellY;

    public FillAmmoBoxPacket(MoveGearItemPacket.Location boxLoc, int boxX, int boxY, int cellX, int cellY) {
        this.boxLoc = boxLoc;
        this.boxX = boxX;
        this.boxY = boxY;
        this.cellX = cellX;
        this.cellY = cellY;
    }

    /**
     * Fields are read in the same order encode writes them: the enum, then boxX, boxY, cellX,
     * cellY. Changing one side without the other shifts every later field.
     */
    public FillAmmoBoxPacket(FriendlyByteBuf buf) {
        this.boxLoc = buf.readEnum(MoveGearItemPacket.Location.class);
        this.boxX = buf.readInt();
        this.boxY = buf.readInt();
        this.cellX = buf.readInt();
        this.cellY = buf.readInt();
    }

    /**
     * Keep this order in step with the FriendlyByteBuf constructor above.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(boxLoc);
        buf.writeInt(boxX);
        buf.writeInt(boxY);
        buf.writeInt(cellX);
        buf.writeInt(cellY);
    }

    /**
     * The transfer runs as queued work on the server thread. The packet is marked handled straight
     * away, before that work runs.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            player.getCapability(GearCapability.GEAR).ifPresent(data -> {
                // An unresolvable location yields EMPTY, so a missing box ends the handler with no
                // change and no sync.
                ItemStack boxStack = getBoxStack(data);
                if (boxStack.isEmpty()) return;

                // A null result means no stack occupies this cell, so the drop is an extract
                // rather than a fill.
                GridStack targetGs = data.getGrid().getStackAt(cellX, cellY);

                // Empty-cell drop = extract from the box.
                if (targetGs == null) {
                    // buildExtractStack decides what comes out of the box. An empty result means
                    // there is nothing to extract.
                    ItemStack take = AmmoBoxBridge.buildExtractStack(boxStack);
                    if (take.isEmpty()) return;
                    GridItemProperties.Size size = GridItemProperties.get(take);
                    // The fit is checked before commitExtract, so rounds leave the box only when
                    // the extracted stack can be placed at this cell.
                    if (!data.getGrid().canPlace(cellX, cellY, size.width(), size.height(), null))
                        return;
                    AmmoBoxBridge.commitExtract(player, boxStack, take.getCount());
                    data.getGrid().getItems().add(new GridStack(take, cellX, cellY, 0));
                    SyncGearPacket.sendTo(player);
                    return;
                }

                ItemStack ammoStack = targetGs.getStack();
                if (ammoStack.isEmpty()) return;
                // Sanity: don't let the player click a box onto itself or the quickuse cell.
                if (boxLoc == MoveGearItemPacket.Location.GRID && boxX == cellX && boxY == cellY)
                    return;
                if (data.pendingQuickUseActive && data.pendingQuickUseFoundInGrid
                        && data.pendingQuickUseX == cellX && data.pendingQuickUseY == cellY)
                    return;

                // Delegate to the bridge. fillAmmoBox() owns all transfer logic.
                if (!AmmoBoxBridge.fillAmmoBox(player, boxStack, ammoStack)) return;

                // If the ammo stack was fully drained, remove it from the grid.
                if (ammoStack.isEmpty()) data.getGrid().remove(targetGs);
                // The sync is sent only when fillAmmoBox reported success. A refused fill changes
                // nothing client-side.
                SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }

    /** Returns the live ItemStack at {@link #boxLoc}, or EMPTY if unresolvable. */
    private ItemStack getBoxStack(GearInventoryData data) {
        if (boxLoc == MoveGearItemPacket.Location.GRID) {
            GridStack gs = data.getGrid().getStackAt(boxX, boxY);
            return gs != null ? gs.getStack() : ItemStack.EMPTY;
        }
        // Non-grid locations go through toGearSlot. Any location without a gear slot gives null
        // here, so it resolves to EMPTY.
        GearSlot slot = toGearSlot(boxLoc);
        return slot != null ? data.getSlot(slot) : ItemStack.EMPTY;
    }

    /**
     * Maps a packet location to the gear slot of the same name. GRID and every other unlisted
     * location give null.
     */
    private GearSlot toGearSlot(MoveGearItemPacket.Location loc) {
        return switch (loc) {
            case MAIN_WEAPON        -> GearSlot.MAIN_WEAPON;
            case SECONDARY_WEAPON   -> GearSlot.SECONDARY_WEAPON;
            case KNIFE              -> GearSlot.KNIFE;
            case GRENADE            -> GearSlot.GRENADE;
            case HELMET             -> GearSlot.HELMET;
            case CHESTPLATE         -> GearSlot.CHESTPLATE;
            case LEGGINGS           -> GearSlot.LEGGINGS;
            case BOOTS              -> GearSlot.BOOTS;
            case PLATE_1            -> GearSlot.PLATE_1;
            case PLATE_2            -> GearSlot.PLATE_2;
            default                 -> null;
        };
    }
}
