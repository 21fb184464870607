/*
 * Sends an edited loot crate configuration to the server: an item count range, respawn seconds, a
 * slowdown rarity and step in ticks, and a signal toggle with its seconds. The server applies it
 * through LootCrateBlockEntity.setConfig. The rarity travels as its ordinal and is turned back
 * into a Rarity, with clamping, on arrival. handle applies nothing unless the sender passes a
 * player check, the position holds a LootCrateBlockEntity and the sender is within reach.
 */
package com.pribetor.hdws.gear.network;

import com.pribetor.hdws.crate.CrateConstants;
import com.pribetor.hdws.crate.LootCrateBlockEntity;
import com.pribetor.hdws.rarity.Rarity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class SetCrateConfigPacket {
    private final BlockPos pos;
    private final int minItems;
    private final int maxItems;
    private final int respawnSec;
    private final int slowdownRarity;
    private final int slowdownStepTicks;
    private final boolean signalEnabled;
    private final int signalSeconds;

    /**
     * Six-argument form: the signal is off and its seconds are
     * CrateConstants.DEFAULT_SIGNAL_SECONDS.
     */
    public SetCrateConfigPacket(BlockPos pos, int minItems, int maxItems, int respawnSec,
                                Rarity slowdownFrom, int slowdownStepTicks) {
        this(pos, minItems, maxItems, respawnSec, slowdownFrom, slowdownStepTicks, false, CrateConstants.DEFAULT_SIGNAL_SECONDS);
    }

    public SetCrateConfigPacket(BlockPos pos, int minItems, int maxItems, int respawnSec,
                                Rarity slowdownFrom, int slowdownStepTicks,
                                boolean signalEnabled, int signalSeconds) {
        // A null rarity is sent as the ordinal of Rarity.RARE.
        this(pos, minItems, maxItems, respawnSec,
                slowdownFrom == null ? Rarity.RARE.ordinal() : slowdownFrom.ordinal(),
                slowdownStepTicks, signalEnabled, signalSeconds);
    }

    /**
     * Private, so outside callers must pass a Rarity. decode still reaches it because its byte
     * arguments cannot match the Rarity parameter of the public form.
     */
    private SetCrateConfigPacket(BlockPos pos, int minItems, int maxItems, int respawnSec,
                                 int slowdownRarity, int slowdownStepTicks, boolean signalEnabled, int signalSeconds) {
        this.pos = pos;
        this.minItems = minItems;
        this.maxItems = maxItems;
        this.respawnSec = respawnSec;
        this.slowdownRarity = slowdownRarity;
        this.slowdownStepTicks = slowdownStepTicks;
        this.signalEnabled = signalEnabled;
        this.signalSeconds = signalSeconds;
    }

    public static void encode(SetCrateConfigPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        // minItems, maxItems and slowdownRarity go out as one byte each and come back
        // sign-extended by readByte. Only values from -128 to 127 arrive unchanged; 200, for
        // example, arrives as -56.
        buf.writeByte(msg.minItems);
        buf.writeByte(msg.maxItems);
        buf.m_130130_(msg.respawnSec);
        buf.writeByte(msg.slowdownRarity);
        buf.m_130130_(msg.slowdownStepTicks);
        buf.writeBoolean(msg.signalEnabled);
        buf.m_130130_(msg.signalSeconds);
    }

    public static SetCrateConfigPacket decode(FriendlyByteBuf buf) {
        return new SetCrateConfigPacket(buf.m_130135_(), buf.readByte(), buf.readByte(), buf.m_130242_(),
                buf.readByte(), buf.m_130242_(), buf.readBoolean(), buf.m_130242_());
    }

    private static Rarity rarityByOrdinal(int ordinal) {
        var values = Rarity.values();
        // Clamps into the enum's range: -3 maps to the first value, and any ordinal past the end
        // maps to the last.
        return values[Math.max(0, Math.min(values.length - 1, ordinal))];
    }

    public static void handle(SetCrateConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null || !(sp.m_7500_() || sp.m_20310_(2))) {
                return;
            }
            if (sp.m_9236_().m_7702_(msg.pos) instanceof LootCrateBlockEntity lc) {
                if (sp.m_20238_(Vec3.m_82512_(msg.pos)) > CrateConstants.SETTINGS_REACH_SQR) return;
                lc.setConfig(msg.minItems, msg.maxItems, msg.respawnSec, rarityByOrdinal(msg.slowdownRarity), msg.slowdownStepTicks, msg.signalEnabled, msg.signalSeconds, sp);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
