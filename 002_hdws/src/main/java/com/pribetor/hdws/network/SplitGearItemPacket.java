/*
 * Splits a grid stack on the server. The stack at (x, y) gives up splitCount items into a new
 * stack. That stack goes beside the original if possible, otherwise to the first free grid
 * position, otherwise to the player's inventory. Locations other than GRID change nothing, but the
 * gear state is still synced back whenever the capability exists. The buffer constructor reads
 * loc, x, y and splitCount in the order encode writes them.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class SplitGearItemPacket {
    private final MoveGearItemPacket.Location loc;
    private final int x;
    private final int y;
    private final int splitCount;

    public SplitGearItemPacket(MoveGearItemPacket.Location loc, int x, int y, int splitCount) {
        this.loc = loc;
        this.x = x;
        this.y = y;
        this.splitCount = splitCount;
    }

    public SplitGearItemPacket(FriendlyByteBuf buf) {
        this.loc = buf.m_130066_(MoveGearItemPacket.Location.class);
        this.x = buf.readInt();
        this.y = buf.readInt();
        this.splitCount = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(loc);
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(splitCount);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            player.getCapability(GearCapability.GEAR).ifPresent(cap -> {
                if (loc == MoveGearItemPacket.Location.GRID) {
                    GridStack stack = cap.getGrid().getStackAt(x, y);
                    // The count must lie strictly between 0 and the stack's count, so both halves
                    // stay non-empty. With 10 items, a split of 3 leaves 7 in place, while 0 or 10
                    // does nothing.
                    if (stack != null && splitCount > 0 && splitCount < stack.getStack().m_41613_()) {

                        // Split off the requested count from the original
                        ItemStack original = stack.getStack();
                        ItemStack splitStack = original.m_41620_(splitCount);
                        
                        // The original still fits at its position.
                        // The split stack needs to go to an adjacent free slot.
                        
                        // Get footprints
                        GridItemProperties.Size origSize = GridItemProperties.get(original);
                        // A rotated original swaps its size. For example, a 1-wide, 2-tall item
                        // lying rotated covers 2 columns and 1 row.
                        int origW = stack.isRotated() ? origSize.height() : origSize.width();
                        int origH = stack.isRotated() ? origSize.width() : origSize.height();
                        
                        GridItemProperties.Size splitSize = GridItemProperties.get(splitStack);
                        // The split stack is always added with rotation 0, so its own width and
                        // height are used unswapped.
                        int splitW = splitSize.width();
                        int splitH = splitSize.height();
                        
                        boolean placed = false;
                        
                        // Try finding a place adjacent to x,y
                        int[][] adjacentPositions = {
                            {x + origW, y},
                            {x - splitW, y},
                            {x, y + origH},
                            {x, y - splitH}
                        };

                        for (int[] pos : adjacentPositions) {
                            int cx = pos[0];
                            int cy = pos[1];
                            if (cap.getGrid().canPlace(cx, cy, splitW, splitH, null)) {
                                cap.getGrid().getItems().add(new GridStack(splitStack, cx, cy, 0));
                                placed = true;
                                break;
                            }
                        }
                        
                        // If not placed adjacent, just search the whole grid
                        if (!placed) {
                            // The scan goes row by row over cy 0 to 9 and cx 0 to 7 and takes the
                            // first position canPlace accepts. The inner break leaves only the
                            // column loop, so the placed check below ends the row loop.
                            for (int cy = 0; cy < 10; cy++) {
                                for (int cx = 0; cx < 8; cx++) {
                                    if (cap.getGrid().canPlace(cx, cy, splitW, splitH, null)) {
                                        cap.getGrid().getItems().add(new GridStack(splitStack, cx, cy, 0));
                                        placed = true;
                                        break;
                                    }
                                }
                                if (placed) break;
                            }
                        }

                        // If still no place, add to inventory, dropping what doesn't fit
                        if (!placed) {
                            // When the inventory call returns false and some of the split stack
                            // remains, that remainder goes to m_36176_.
                            if (!player.m_150109_().m_150079_(splitStack) && !splitStack.m_41619_()) {
                                player.m_36176_(splitStack, false);
                            }
                        }
                    }
                }
                SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
