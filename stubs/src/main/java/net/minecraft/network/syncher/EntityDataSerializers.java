// Stand-in for Minecraft's EntityDataSerializers: the codecs for synced entity values.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
    /** Text values. */
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() {
        @Override public void write(FriendlyByteBuf buf, String value) { buf.writeUtf(value); }
        @Override public String read(FriendlyByteBuf buf) { return buf.readUtf(); }
    };

    private EntityDataSerializers() {}
}
