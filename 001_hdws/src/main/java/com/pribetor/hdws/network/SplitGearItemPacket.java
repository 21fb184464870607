/*
 * Asks the server to take splitCount items off the grid entry at (x, y) and place them as a
 * separate entry. encode writes loc, x, y and splitCount in that order, and the buffer constructor
 * reads them back in the same order. handle acts only for the GRID location. It also needs
 * getStackAt to return an entry, splitCount to be below that entry's m_41613_, and
 * StackSizeManager.validSelectedAmount to accept the amount. It tries the four sides of the
 * original first, then scans the whole grid, and adds the amount back to the original if nothing
 * fits.
 */
package com.pribetor.hdws.network;

import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridInventory;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.gear.GridStack;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class SplitGearItemPacket {
    /**
     * Selects the inventory area. Only GRID is acted on; any other value leads straight to a
     * resync.
     */
    private final MoveGearItemPacket.Location loc;
    private final int x;
    private final int y;
    /**
     * The amount comes from the wire and is checked only inside handle.
     */
    private final int splitCount;

    public SplitGearItemPacket(MoveGearItemPacket.Location loc, int x, int y, int splitCount) {
        this.loc = loc;
        this.x = x;
        this.y = y;
        this.splitCount = splitCount;
    }

    /**
     * The field order must match encode: the enum first, then x, y and splitCount as ints.
     */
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

            player.getCapability(GearCapability.GEAR).ifPresent(gear -> {
                if (loc == MoveGearItemPacket.Location.GRID) {
                    GridStack stack = gear.getGrid().getStackAt(x, y);
                    // All three checks must pass. A splitCount equal to the entry's whole m_41613_
                    // fails the first comparison, so the entire entry is never split off.
                    if (stack != null && splitCount < stack.getStack().m_41613_()
                            && StackSizeManager.validSelectedAmount(
                                    stack.getStack(), splitCount,
                                    StackSizeManager.resolveInventory(stack.getStack()))) {
                        ItemStack original = stack.getStack();
                        
                        // Create the new stack with the split count
                        ItemStack splitStack = original.m_41620_(splitCount);
                        
                        GridItemProperties.Size origSize = GridItemProperties.get(original);
                        // The original's grid footprint swaps width and height when isRotated. For
                        // example, a 1 by 2 size that is rotated covers 2 wide and 1 tall, so the
                        // right-hand candidate is x + 2.
                        int origW = stack.isRotated() ? origSize.height() : origSize.width();
                        int origH = stack.isRotated() ? origSize.width() : origSize.height();
                        
                        // The new entry is always added with rotation 0, so its unswapped size is
                        // what canPlace is checked against.
                        GridItemProperties.Size splitSize = GridItemProperties.get(splitStack);
                        int splitW = splitSize.width();
                        int splitH = splitSize.height();

                        boolean placed = false;
                        // Try the cells next to the original first
                        int[][] positions = {
                            {x + origW, y}, // right
                            {x - splitW, y}, // left
                            {x, y + origH}, // bottom
                            {x, y - splitH} // top
                        };
                        
                        // Candidates are tried right, left, below and above. The left and top
                        // positions subtract the new entry's size so it sits flush against the
                        // original. No bounds check is made here; canPlace alone decides.
                        for (int[] pos : positions) {
                            int cx = pos[0];
                            int cy = pos[1];
                            // The original is still in the item list at this point, so it is part
                            // of what canPlace sees.
                            if (gear.getGrid().canPlace(cx, cy, splitW, splitH, null)) {
                                gear.getGrid().getItems().add(new GridStack(splitStack, cx, cy, 0));
                                placed = true;
                                break;
                            }
                        }

                        if (!placed) {
                            // Just find anywhere
                            GridInventory grid = gear.getGrid();
                            // The fallback scans rows top to bottom and each row left to right,
                            // taking the first cell canPlace accepts. The inner break only leaves
                            // the row loop, which is why the outer check on placed is needed.
                            for (int cy = 0; cy < grid.getHeight(); cy++) {
                                for (int cx = 0; cx < grid.getWidth(); cx++) {
                                    if (grid.canPlace(cx, cy, splitW, splitH, null)) {
                                        grid.getItems().add(new GridStack(splitStack, cx, cy, 0));
                                        placed = true;
                                        break;
                                    }
                                }
                                if (placed) break;
                            }
                        }
                        
                        if (!placed) {
                            // Couldn't find space, put it back
                            original.m_41769_(splitCount);
                        }
                    }
                }
                // The sync is sent even when the request was rejected or the location was not
                // GRID, so the client always receives the server's current gear state.
                SyncGearPacket.sendTo(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
