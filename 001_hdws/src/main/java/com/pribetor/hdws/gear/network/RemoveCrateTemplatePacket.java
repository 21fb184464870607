/*
 * Lets a player ask the server to drop one template, by index, from the loot crate at a given
 * position. handle checks the sender, then the distance, then that the block entity is a
 * LootCrateBlockEntity. Only when removeTemplate returns non-null does it send that player a
 * settings sync, so their view matches the crate.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootCrateBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class RemoveCrateTemplatePacket {
    private final BlockPos pos;
    private final int index;

    public RemoveCrateTemplatePacket(BlockPos pos, int index) {
        this.pos = pos;
        this.index = index;
    }

    public static void encode(RemoveCrateTemplatePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.index);
    }

    public static RemoveCrateTemplatePacket decode(FriendlyByteBuf buf) {
        return new RemoveCrateTemplatePacket(buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(RemoveCrateTemplatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // The sender must pass at least one of the two player checks; otherwise the request is
            // ignored silently.
            if (sp == null || !(sp.m_7500_() || sp.m_20310_(2))) return;
            // Requests whose m_20238_ value to the block's position exceeds
            // CrateConstants.SETTINGS_REACH_SQR are ignored.
            if (sp.m_20238_(Vec3.m_82512_(msg.pos)) > CrateConstants.SETTINGS_REACH_SQR) return;
            BlockEntity be = sp.m_9236_().m_7702_(msg.pos);
            if (be instanceof LootCrateBlockEntity lc) {
                if (lc.removeTemplate(msg.index) != null) {
                    lc.sendSettingsSync(sp);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
