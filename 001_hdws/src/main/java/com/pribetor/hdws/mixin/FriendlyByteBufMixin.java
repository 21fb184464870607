/*
 * Masks the first int local that FriendlyByteBuf.readItem stores with 0xFF, so a signed byte of
 * -56 becomes 200 and never a negative count.
 */
package com.pribetor.hdws.mixin;

import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(FriendlyByteBuf.class)
public abstract class FriendlyByteBufMixin {
    @ModifyVariable(method = "readItem", at = @At("STORE"), ordinal = 0)
    private int hdws$readUnsignedItemCount(int count) {
        return count & 0xFF;
    }
}
