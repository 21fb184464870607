/*
 * Client-to-server request to apply a named preset from CratePresetStore to the loot crate at a
 * position. The handler runs on the server thread and acts only for a sender passing m_7500_ or
 * m_20310_(2). The block entity must also be a LootCrateBlockEntity within SETTINGS_REACH_SQR.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.CratePresetStore;
import com.pribetor.hdws.crate.LootCrateBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Применить сохранённый пресет к ящику. */
public class ApplyCratePresetPacket {
    private final BlockPos pos;
    private final String name;

    public ApplyCratePresetPacket(BlockPos pos, String name) {
        this.pos = pos;
        this.name = name;
    }

    public static void encode(ApplyCratePresetPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        // The name is capped at 32 characters both here and in decode, and the two limits must
        // stay equal.
        buf.m_130072_(msg.name, 32);
    }

    public static ApplyCratePresetPacket decode(FriendlyByteBuf buf) {
        return new ApplyCratePresetPacket(buf.m_130135_(), buf.m_130136_(32));
    }

    public static void handle(ApplyCratePresetPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null || !(sp.m_7500_() || sp.m_20310_(2))) return;
            if (sp.m_9236_().m_7702_(msg.pos) instanceof LootCrateBlockEntity crate
                    && sp.m_20238_(Vec3.m_82512_(msg.pos)) <= CrateConstants.SETTINGS_REACH_SQR) {
                CratePresetStore.Preset p = CratePresetStore.get(msg.name);
                // An unknown name returns null and changes nothing. After applying, the sender
                // gets both the settings sync and the player sync.
                if (p != null) {
                    crate.applyPreset(p);
                    crate.sendSettingsSync(sp);
                    crate.sendPlayerSync(sp);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
