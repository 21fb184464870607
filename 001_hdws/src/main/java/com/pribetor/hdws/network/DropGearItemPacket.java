/*
 * Client request to drop one gear item into the world: a grid stack at a cell, a plate slot or an
 * equipment slot. The server removes the item from the sender's gear capability and spawns it in
 * front of the player through LargeStackWorldHelper.dropSafely. It then refreshes the plate
 * mirror, mirrors gear onto the player and resyncs. The no-argument constructor marks a cursor
 * drop, which the server handler ignores.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.PlateArmorBridge;
import com.pribetor.hdws.util.LargeStackWorldHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class DropGearItemPacket {
    private final MoveGearItemPacket.Location loc;
    private final int x, y;
    /**
     * Set only by the no-argument constructor. Such packets still go over the wire, but the server
     * does nothing with them.
     */
    private final boolean fromCursor;

    public DropGearItemPacket(MoveGearItemPacket.Location loc, int x, int y) {
        this.loc = loc; this.x = x; this.y = y; this.fromCursor = false;
    }

    /**
     * GRID and 0,0 only fill the wire format, because fromCursor makes the handler return before
     * it uses them.
     */
    public DropGearItemPacket() {
        this.loc = MoveGearItemPacket.Location.GRID;
        this.x = 0; this.y = 0;
        this.fromCursor = true;
    }

    /**
     * Reads the fields in the order encode writes them: the enum, two fixed-width ints, then the
     * flag.
     */
    public DropGearItemPacket(FriendlyByteBuf buf) {
        this.loc = buf.m_130066_(MoveGearItemPacket.Location.class);
        this.x = buf.readInt();
        this.y = buf.readInt();
        this.fromCursor = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(loc);
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeBoolean(fromCursor);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Cursor drops return here, so nothing is removed or spawned for them.
            if (player == null || fromCursor) return;

            player.getCapability(GearCapability.GEAR).ifPresent(data -> {
                ItemStack dropped = ItemStack.f_41583_;

                if (loc == MoveGearItemPacket.Location.GRID) {
                    GridStack gridStack = data.getGrid().getStackAt(x, y);
                    // If getStackAt finds nothing at x,y, dropped stays empty and the request has
                    // no effect.
                    if (gridStack != null) {
                        dropped = gridStack.getStack().m_41777_();
                        data.getGrid().getItems().remove(gridStack);
                    }
                } else if (loc == MoveGearItemPacket.Location.PLATE_1 || loc == MoveGearItemPacket.Location.PLATE_2) {
                    // PLATE_1 maps to plate index 0, and PLATE_2 maps to index 1.
                    int idx = loc == MoveGearItemPacket.Location.PLATE_1 ? 0 : 1;
                    // A staged plate takes priority. Cancelling staging returns that plate and
                    // stops auto-use, and an equipped plate is extracted only when nothing was
                    // staged.
                    dropped = PlateArmorBridge.cancelStaging(data, idx);
                    if (!dropped.m_41619_()) {
                        // A staged plate was cancelled; stop the client's auto-use
                        AutoUsePacket.sendTo(player, false, 0);
                    } else {
                        dropped = PlateArmorBridge.extractPlate(player, idx);
                    }
                } else {
                    // Only these eight locations map to a GearSlot. Any other location gives null
                    // and drops nothing.
                    GearSlot slot = switch (loc) {
                        case MAIN_WEAPON -> GearSlot.MAIN_WEAPON;
                        case SECONDARY_WEAPON -> GearSlot.SECONDARY_WEAPON;
                        case KNIFE -> GearSlot.KNIFE;
                        case GRENADE -> GearSlot.GRENADE;
                        case HELMET -> GearSlot.HELMET;
                        case CHESTPLATE -> GearSlot.CHESTPLATE;
                        case LEGGINGS -> GearSlot.LEGGINGS;
                        case BOOTS -> GearSlot.BOOTS;
                        default -> null;
                    };
                    if (slot != null) {
                        dropped = data.getSlot(slot).m_41777_();
                        data.setSlot(slot, ItemStack.f_41583_);
                    }
                }

                // The spawn, mirror updates and sync run only when something was actually removed,
                // so an empty location changes nothing.
                if (!dropped.m_41619_()) {
                    spawnDroppedItem(player, dropped);
                    PlateArmorBridge.refreshMirror(player, data);
                    GearEvents.mirrorGearToPlayer(player, data);
                    SyncGearPacket.sendTo(player);
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }

    private static void spawnDroppedItem(ServerPlayer player, ItemStack stack) {
        Vec3 look = player.m_20154_();
        // The item spawns 0.45 blocks ahead along the horizontal look direction and 0.75 up. For
        // example, a look x of 1 gives an x offset of +0.45.
        double spawnX = player.m_20185_() + look.f_82479_ * 0.45;
        double spawnY = player.m_20186_() + 0.75;
        double spawnZ = player.m_20189_() + look.f_82481_ * 0.45;

        // dropSafely passes stack parts to this callback, and every part gets the same position,
        // velocity and yaw.
        LargeStackWorldHelper.dropSafely(stack, part -> {
            ItemEntity entity = new ItemEntity(player.m_9236_(), spawnX, spawnY, spawnZ, part);
            // The horizontal throw is 0.28 times the look direction, with a fixed upward push of
            // 0.14.
            Vec3 velocity = new Vec3(look.f_82479_ * 0.28, 0.14, look.f_82481_ * 0.28);
            entity.m_20256_(velocity);
            entity.m_146922_(player.m_146908_());
            entity.m_146926_(0.0F);
            entity.m_32060_();
            player.m_9236_().m_7967_(entity);
        });
    }
}
