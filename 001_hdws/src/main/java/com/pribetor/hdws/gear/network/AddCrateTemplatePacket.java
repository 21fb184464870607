/*
 * Client-to-server request that adds an item stack as a template to a loot crate. The position and
 * stack are encoded in a fixed order. handle runs on the server thread, checks permission and
 * reach, and then calls addTemplate.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootCrateBlockEntity;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Добавить шаблон предмета в ящик. */
public class AddCrateTemplatePacket {
    private final BlockPos pos;
    private final ItemStack stack;

    public AddCrateTemplatePacket(BlockPos pos, ItemStack stack) {
        this.pos = pos;
        this.stack = stack;
    }

    public static void encode(AddCrateTemplatePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        // The write order must match decode: position first, then the stack through
        // LargeStackCodec.
        LargeStackCodec.write(buf, msg.stack);
    }

    public static AddCrateTemplatePacket decode(FriendlyByteBuf buf) {
        return new AddCrateTemplatePacket(buf.m_130135_(), LargeStackCodec.read(buf));
    }

    public static void handle(AddCrateTemplatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Only senders for whom m_7500_ or m_20310_(2) holds go on, and all others are dropped
            // silently.
            if (sp == null || !(sp.m_7500_() || sp.m_20310_(2))) return;
            if (sp.m_20238_(Vec3.m_82512_(msg.pos)) > CrateConstants.SETTINGS_REACH_SQR) return;
            if (sp.m_9236_().m_7702_(msg.pos) instanceof LootCrateBlockEntity crate) {
                int idx = crate.addTemplate(msg.stack);
                // A negative index means addTemplate took nothing, so no settings sync is sent.
                if (idx >= 0) crate.sendSettingsSync(sp);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
