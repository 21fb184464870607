/*
 * Saves the settings of the loot crate at a position as a named preset in CratePresetStore, then
 * resyncs crate settings to the requesting player. handle rejects, in this order, a sender failing
 * both player checks, a bad name, a position without a LootCrateBlockEntity, and a sender beyond
 * reach.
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

public class SaveCratePresetPacket {
    private final BlockPos pos;
    private final String name;

    public SaveCratePresetPacket(BlockPos pos, String name) {
        this.pos = pos;
        this.name = name;
    }

    public static void encode(SaveCratePresetPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130072_(msg.name, 32);
    }

    public static SaveCratePresetPacket decode(FriendlyByteBuf buf) {
        return new SaveCratePresetPacket(buf.m_130135_(), buf.m_130136_(32));
    }

    public static void handle(SaveCratePresetPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null || !(sp.m_7500_() || sp.m_20310_(2))) return;
            // A null name becomes empty and is rejected. Surrounding spaces are trimmed, so "
            // Base  " is saved as "Base". The whole name must then be 1 to 24 word characters,
            // hyphens or spaces: "Night-Run 2" passes and "a/b" does not, even though the wire
            // allows 32.
            String n = msg.name == null ? "" : msg.name.trim();
            if (n.isEmpty() || !n.matches("[\\w\\- ]{1,24}")) return;
            if (!(sp.m_9236_().m_7702_(msg.pos) instanceof LootCrateBlockEntity lc)) return;
            if (sp.m_20238_(Vec3.m_82512_(msg.pos)) > CrateConstants.SETTINGS_REACH_SQR) return;
            CratePresetStore.save(n, lc.asPreset());
            lc.sendSettingsSync(sp);
        });
        ctx.get().setPacketHandled(true);
    }
}
