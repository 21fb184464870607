/*
 * Delivers a crate's settings to the client and applies them there. of() flattens block-entity
 * templates and the slowdown Rarity into plain numbers. encode and decode move the fields through
 * the buffer in one fixed order. handle queues ClientHandler, which turns the rarity numbers back
 * into enum constants and passes everything to ClientCrateData.acceptSettings. Rarities travel as
 * ordinals, so both sides need the same Rarity constant order.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.client.crate.ClientCrateData;
import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootCrateBlockEntity;
import com.pribetor.hdws.crate.LootQuantityChance;
import com.pribetor.hdws.util.LargeStackCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncCrateSettingsPacket {
    private final BlockPos pos;
    private final int respawnSec;
    private final int minItems;
    private final int maxItems;
    /**
     * Ordinal of the Rarity from which the slowdown applies, kept as an int so the packet holds no
     * enum. The client clamps it back into a valid constant.
     */
    private final int slowdownRarity;
    private final int slowdownStepTicks;
    private final List<String> presetNames;
    private final List<TemplateData> templates = new ArrayList<>();
    private final boolean signalSupported;
    private final boolean signalEnabled;
    private final int signalSeconds;

    /**
     * Wire form of one loot template, with rarity as a Rarity ordinal. A fresh instance holds an
     * empty stack and an empty quantity list until of() or decode fills it.
     */
    public static class TemplateData { public ItemStack stack = ItemStack.f_41583_; public float chance; public int rarity; public List<LootQuantityChance> quantities = List.of(); }

    /**
     * Form for crates without the signal feature: signal unsupported and disabled. signalSeconds
     * still gets CrateConstants.DEFAULT_SIGNAL_SECONDS, because encode always writes that field.
     */
    public SyncCrateSettingsPacket(BlockPos pos, int respawnSec, int minItems, int maxItems, int slowdownRarity, int slowdownStepTicks, List<String> presetNames, List<TemplateData> templates) {
        this(pos, respawnSec, minItems, maxItems, slowdownRarity, slowdownStepTicks, presetNames, templates, false, false, CrateConstants.DEFAULT_SIGNAL_SECONDS);
    }

    public SyncCrateSettingsPacket(BlockPos pos, int respawnSec, int minItems, int maxItems, int slowdownRarity, int slowdownStepTicks, List<String> presetNames, List<TemplateData> templates, boolean signalSupported, boolean signalEnabled, int signalSeconds) {
        this.pos = pos; this.respawnSec = respawnSec; this.minItems = minItems; this.maxItems = maxItems;
        this.slowdownRarity = slowdownRarity; this.slowdownStepTicks = slowdownStepTicks;
        // templates is added into the packet's own list, so later changes to the caller's list do
        // not reach the packet. presetNames is kept as the given reference.
        this.presetNames = presetNames; this.templates.addAll(templates);
        this.signalSupported = signalSupported; this.signalEnabled = signalEnabled; this.signalSeconds = signalSeconds;
    }

    public static SyncCrateSettingsPacket of(BlockPos pos, int respawnSec, int minItems, int maxItems, com.pribetor.hdws.rarity.Rarity slowdownFrom, int slowdownStepTicks, List<String> presets, List<LootCrateBlockEntity.Template> src, boolean signalSupported, boolean signalEnabled, int signalSeconds) {
        List<TemplateData> list = new ArrayList<>();
        // Each template becomes a TemplateData: rarity becomes its ordinal, and quantities goes
        // through List.copyOf, which gives an unmodifiable list and throws on null elements.
        for (LootCrateBlockEntity.Template t : src) { TemplateData d = new TemplateData(); d.stack = t.stack.m_41777_(); d.chance = t.chance; d.rarity = t.rarity.ordinal(); d.quantities = List.copyOf(t.quantities); list.add(d); }
        return new SyncCrateSettingsPacket(pos, respawnSec, minItems, maxItems, slowdownFrom.ordinal(), slowdownStepTicks, presets, list, signalSupported, signalEnabled, signalSeconds);
    }

    public static void encode(SyncCrateSettingsPacket msg, FriendlyByteBuf buf) {
        // minItems, maxItems and slowdownRarity are written as single bytes and read back with
        // readByte as signed values. They must stay within -128..127; 130, for example, would
        // decode as -126.
        buf.m_130064_(msg.pos); buf.m_130130_(msg.respawnSec); buf.writeByte(msg.minItems); buf.writeByte(msg.maxItems); buf.writeByte(msg.slowdownRarity); buf.m_130130_(msg.slowdownStepTicks); buf.writeBoolean(msg.signalSupported); buf.writeBoolean(msg.signalEnabled); buf.m_130130_(msg.signalSeconds);
        // Preset names are written with a 32 limit, the same limit decode reads with.
        buf.m_130130_(msg.presetNames.size()); for (String n : msg.presetNames) buf.m_130072_(n, 32);
        buf.m_130130_(msg.templates.size());
        for (TemplateData d : msg.templates) {
            // Each template goes out as stack, chance, rarity byte and then the quantity list,
            // which is the order decode reads them in.
            LargeStackCodec.write(buf, d.stack); buf.writeFloat(d.chance); buf.writeByte(d.rarity); LootQuantityChance.write(buf, d.quantities);
        }
    }

    public static SyncCrateSettingsPacket decode(FriendlyByteBuf buf) {
        // Reads the header in exactly the order encode wrote it. Changing one side without the
        // other shifts every later field.
        BlockPos pos = buf.m_130135_(); int respawn = buf.m_130242_(); int min = buf.readByte(); int max = buf.readByte(); int slowdownRarity = buf.readByte(); int slowdownStepTicks = buf.m_130242_(); boolean supported = buf.readBoolean(); boolean enabled = buf.readBoolean(); int signalSeconds = buf.m_130242_();
        int np = buf.m_130242_(); List<String> names = new ArrayList<>(); for (int i = 0; i < np; i++) names.add(buf.m_130136_(32));
        int n = buf.m_130242_(); List<TemplateData> list = new ArrayList<>();
        for (int i = 0; i < n; i++) { TemplateData d = new TemplateData(); d.stack = LargeStackCodec.read(buf); d.chance = buf.readFloat(); d.rarity = buf.readByte(); d.quantities = LootQuantityChance.read(buf); list.add(d); }
        return new SyncCrateSettingsPacket(pos, respawn, min, max, slowdownRarity, slowdownStepTicks, names, list, supported, enabled, signalSeconds);
    }

    public static void handle(SyncCrateSettingsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork moves the update off the network thread. unsafeRunWhenOn(Dist.CLIENT) makes
        // sure ClientHandler, and the client-only classes it uses, only run on the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.handle(msg)));
        context.setPacketHandled(true);
    }

    private static final class ClientHandler {
        private static void handle(SyncCrateSettingsPacket msg) {
            List<ClientCrateData.Template> list = new ArrayList<>();
            // An out-of-range rarity byte is clamped, not rejected: -1 maps to the first Rarity
            // constant, and any value past the last index maps to the last one.
            for (TemplateData d : msg.templates) { ClientCrateData.Template t = new ClientCrateData.Template(); t.stack = d.stack; t.chance = d.chance; t.rarity = com.pribetor.hdws.rarity.Rarity.values()[Math.max(0, Math.min(com.pribetor.hdws.rarity.Rarity.values().length - 1, d.rarity))]; t.quantities = d.quantities; list.add(t); }
            com.pribetor.hdws.rarity.Rarity[] rarities = com.pribetor.hdws.rarity.Rarity.values();
            // The slowdown rarity gets the same clamp as the template rarities, so a bad byte
            // cannot index outside values().
            com.pribetor.hdws.rarity.Rarity slowdownFrom = rarities[Math.max(0, Math.min(rarities.length - 1, msg.slowdownRarity))];
            ClientCrateData.acceptSettings(msg.pos, msg.respawnSec, msg.minItems, msg.maxItems, slowdownFrom, msg.slowdownStepTicks, msg.presetNames, list, msg.signalSupported, msg.signalEnabled, msg.signalSeconds);
        }
    }
}
