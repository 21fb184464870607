/*
 * Lets item stacks carry counts above the signed-byte limit of 127 through NBT, and lets
 * StackSizeManager override their maximum stack size. Saving writes a byte Count of 1 plus the
 * real count in an int tag. The CompoundTag constructor then restores the real count from that tag
 * after the normal load, so both hooks must agree on the tag name.
 */
package com.pribetor.hdws.mixin;

import com.pribetor.hdws.config.StackSizeManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackMixin {
    @Inject(method = "save", at = @At("RETURN"))
    private void hdws$saveLargeCount(CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
        ItemStack self = (ItemStack) (Object) this;
        // Counts up to 127 fit the byte Count tag. A count of 200 would not, so it is saved as
        // Count 1 plus HDWSLargeCount 200.
        if (!self.m_41619_() && self.m_41613_() > 127) {
            cir.getReturnValue().m_128344_("Count", (byte) 1);
            cir.getReturnValue().m_128405_("HDWSLargeCount", self.m_41613_());
        } else {
            // Clears the large-count key from the returned tag, so a stale value cannot override
            // the byte count when the tag is loaded.
            cir.getReturnValue().m_128473_("HDWSLargeCount");
        }
    }

    @Inject(method = "<init>(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void hdws$loadLargeCount(CompoundTag tag, CallbackInfo ci) {
        // Type id 3 is the NBT int type. The restored count is clamped to at least 1, so a stored
        // 0 or a negative value gives 1.
        if (tag.m_128425_("HDWSLargeCount", 3)) {
            ((ItemStack) (Object) this).m_41764_(Math.max(1, tag.m_128451_("HDWSLargeCount")));
        }
    }

    @Inject(method = "getMaxStackSize", at = @At("RETURN"), cancellable = true)
    private void hdws$overrideMaxStackSize(CallbackInfoReturnable<Integer> cir) {
        ItemStack self = (ItemStack) (Object) this;
        if (self.m_41619_()) {
            return;
        }
        int original = cir.getReturnValue();
        int resolved = StackSizeManager.resolveInventory(self, original);
        // The return value is replaced only when StackSizeManager resolves a limit that differs
        // from the vanilla maximum passed in.
        if (resolved != original) {
            cir.setReturnValue(resolved);
        }
    }
}
