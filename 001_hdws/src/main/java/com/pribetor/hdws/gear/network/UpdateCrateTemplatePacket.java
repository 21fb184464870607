/*
 * Lets a client edit one loot template of a crate block entity on the server. The constructors and
 * the quantities factory each pick a Part: CHANCE sends chance and rarity, QUANTITIES sends only
 * quantity chances, and ALL sends everything. Every field is encoded whatever the part, and handle
 * uses the part to decide which values it keeps from the current template. Once the sender passes
 * the checks and is in reach, the crate's settings are synced back to them, even when the index
 * was out of range and nothing changed.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootCrateBlockEntity;
import com.pribetor.hdws.crate.LootQuantityChance;
import com.pribetor.hdws.rarity.Rarity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class UpdateCrateTemplatePacket {
    /**
     * Selects which template fields the server overwrites; the fields a part does not use are
     * still sent, with placeholder values.
     */
    private enum Part { ALL, CHANCE, QUANTITIES }

    private final BlockPos pos;
    private final int index;
    private final float chance;
    private final int rarity;
    private final List<LootQuantityChance> quantities;
    private final Part part;

    public UpdateCrateTemplatePacket(BlockPos pos, int index, float chance, Rarity rarity) {
        // A null rarity is sent as ordinal 0, and the quantities list is empty because a CHANCE
        // update keeps the template's current quantities.
        this(pos, index, chance, rarity == null ? 0 : rarity.ordinal(), List.of(), Part.CHANCE);
    }

    public UpdateCrateTemplatePacket(BlockPos pos, int index, float chance, Rarity rarity, List<LootQuantityChance> quantities) {
        this(pos, index, chance, rarity == null ? 0 : rarity.ordinal(), quantities, Part.ALL);
    }

    public static UpdateCrateTemplatePacket quantities(BlockPos pos, int index, List<LootQuantityChance> quantities) {
        return new UpdateCrateTemplatePacket(pos, index, 0F, 0, quantities, Part.QUANTITIES);
    }

    private UpdateCrateTemplatePacket(BlockPos pos, int index, float chance, int rarityOrdinal,
                                      List<LootQuantityChance> quantities, Part part) {
        this.pos = pos;
        this.index = index;
        this.chance = chance;
        this.rarity = rarityOrdinal;
        // List.copyOf throws a NullPointerException for a null list or null elements, and the list
        // it returns cannot be modified afterwards.
        this.quantities = List.copyOf(quantities);
        this.part = part;
    }

    public static void encode(UpdateCrateTemplatePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.index);
        buf.writeFloat(msg.chance);
        // The ordinal travels as one signed byte; byOrdinal later clamps whatever is read back
        // into the Rarity range.
        buf.writeByte(msg.rarity);
        LootQuantityChance.write(buf, msg.quantities);
        buf.m_130068_(msg.part);
    }

    public static UpdateCrateTemplatePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        int idx = buf.m_130242_();
        float ch = buf.readFloat();
        int rar = buf.readByte();
        return new UpdateCrateTemplatePacket(pos, idx, ch, rar, LootQuantityChance.read(buf), buf.m_130066_(Part.class));
    }

    /**
     * Clamps instead of throwing on an out-of-range ordinal: if Rarity had five constants, 7 would
     * map to index 4 and -3 to index 0.
     */
    private static Rarity byOrdinal(int ordinal) {
        Rarity[] values = Rarity.values();
        return values[Math.max(0, Math.min(values.length - 1, ordinal))];
    }

    public static void handle(UpdateCrateTemplatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // Unless one of these two checks on the sender passes, nothing is changed and nothing
            // is synced.
            if (!(sp.m_7500_() || sp.m_20310_(2))) return;
            BlockEntity be = sp.m_9236_().m_7702_(msg.pos);
            if (be instanceof LootCrateBlockEntity lcbe) {
                // The sender's distance to the crate position is compared with SETTINGS_REACH_SQR;
                // a sender farther away gets neither an update nor a sync.
                if (sp.m_20238_(Vec3.m_82512_(msg.pos)) <= CrateConstants.SETTINGS_REACH_SQR) {
                    // Update the template fields requested by this packet. Quantity-only
                    // edits preserve the current chance/rarity; chance-only edits
                    // preserve the current quantities.
                    if (msg.index >= 0 && msg.index < lcbe.getTemplates().size()) {
                        LootCrateBlockEntity.Template current = lcbe.getTemplates().get(msg.index);
                        // For example, a QUANTITIES packet keeps current.chance and current.rarity
                        // and takes msg.quantities, while a CHANCE packet takes the new chance and
                        // rarity and keeps current.quantities.
                        lcbe.updateTemplate(msg.index,
                                msg.part == Part.QUANTITIES ? current.chance : msg.chance,
                                msg.part == Part.QUANTITIES ? current.rarity : byOrdinal(msg.rarity),
                                msg.part == Part.CHANCE ? current.quantities : msg.quantities);
                    }
                    lcbe.sendSettingsSync(sp);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
