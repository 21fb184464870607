package com.pribetor.hdws.gear;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.config.sync.SyncConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Thin wrapper over TACZ's AmmoBox ammo model. The ammo box keeps an ammo id +
 * count + ammo-level; this just fills/drains it.
 *
 * When ZeroContact is present, caliber decisions defer to its context on the
 * ammo and the box ({@link ZcAmmoCompat}). Without ZC everything falls back to
 * plain same-ammo-id behaviour.
 */
public final class AmmoBoxBridge {
    /**
     * Only static helpers; never instantiated.
     */
    private AmmoBoxBridge() {
    }

    /** True if {@code cellStack} is an IAmmo the held ammo box can accept. */
    public static boolean canFill(ItemStack heldBox, ItemStack cellStack) {
        if (!(heldBox.m_41720_() instanceof IAmmoBox box)) return false;
        if (!(cellStack.m_41720_() instanceof IAmmo ammo)) return false;
        if (box.isAllTypeCreative(heldBox)) return false;
        ResourceLocation cellAmmo = ammo.getAmmoId(cellStack);
        if (cellAmmo.equals(DefaultAssets.EMPTY_AMMO_ID)) return false;
        ResourceLocation boxAmmo = box.getAmmoId(heldBox);
        if (!boxAmmo.equals(DefaultAssets.EMPTY_AMMO_ID) && !boxAmmo.equals(cellAmmo)) return false;
        if (ZcAmmoCompat.available()) {
            Object ctxCell = ZcAmmoCompat.readContext(cellStack);
            Object ctxBox = ZcAmmoCompat.readContext(heldBox);
            if (ctxCell != null && ctxBox != null) {
                // An empty box, or a creative box with no ammo id, takes on the cell's context
                // when filled, so the caliber check is skipped for it. This matches
                // zcUpdateCartridgeRefuses.
                boolean adopt = box.getAmmoCount(heldBox) <= 0
                        || (box.isCreative(heldBox) && boxAmmo.equals(DefaultAssets.EMPTY_AMMO_ID));
                if (!adopt && !ZcAmmoCompat.sameCaliber(ctxCell, ctxBox)) return false;
            }
        }
        return true;
    }

    /** Tops up the held box from the carried stack; shrinks {@code cellStack}. Plays the fill sound. */
    public static boolean fillAmmoBox(Player player, ItemStack ammoBox, ItemStack cellStack) {
        if (!(ammoBox.m_41720_() instanceof IAmmoBox box)) return false;
        if (!(cellStack.m_41720_() instanceof IAmmo ammo)) return false;
        if (box.isAllTypeCreative(ammoBox)) return false;
        // Runs before the box id is read, because for an untyped creative box it may replace the
        // box's context and set its ammo id to the ZC caliber.
        if (zcUpdateCartridgeRefuses(ammoBox, box, cellStack)) return false;
        ResourceLocation cellAmmo = ammo.getAmmoId(cellStack);
        if (cellAmmo.equals(DefaultAssets.EMPTY_AMMO_ID)) return false;
        ResourceLocation boxAmmo = box.getAmmoId(ammoBox);
        if (boxAmmo.equals(DefaultAssets.EMPTY_AMMO_ID)) {
            box.setAmmoId(ammoBox, cellAmmo);
        } else if (!boxAmmo.equals(cellAmmo)) {
            return false;
        }
        // Creative boxes are set to Integer.MAX_VALUE and take nothing from the carried stack.
        if (box.isCreative(ammoBox)) {
            box.setAmmoCount(ammoBox, Integer.MAX_VALUE);
            playSound(player, SoundEvents.f_184215_);
            return true;
        }
        // Capacity is the ammo's stack size times the config multiplier times (level + 1). For
        // example, 60 × 3 × (1 + 1) = 360. An ammo id with no index gives 0, so the fill is
        // refused below.
        int stackSize = TimelessAPI.getCommonAmmoIndex(cellAmmo)
                .map(index -> index.getStackSize() * SyncConfig.AMMO_BOX_STACK_SIZE.get() * (box.getAmmoLevel(ammoBox) + 1))
                .orElse(0);
        int current = box.getAmmoCount(ammoBox);
        // Limited by both free space and the cell count. For example, capacity 360, current 300
        // and a cell of 64 moves 60. A box already at or over capacity gives a value of 0 or less.
        int amount = Math.min(stackSize - current, cellStack.m_41613_());
        if (amount <= 0) return false;
        cellStack.m_41774_(amount);
        box.setAmmoCount(ammoBox, current + amount);
        playSound(player, SoundEvents.f_184215_);
        return true;
    }

    /** True if there's anything to pull out of the box. */
    public static boolean canExtract(ItemStack heldBox) {
        return !buildExtractStack(heldBox).m_41619_();
    }

    /** The stack a partial take will move, built WITHOUT mutating the box. */
    public static ItemStack buildExtractStack(ItemStack ammoBox) {
        if (!(ammoBox.m_41720_() instanceof IAmmoBox box)) return ItemStack.f_41583_;
        // Creative boxes hold no finite count, so nothing is ever taken out of them.
        if (box.isAllTypeCreative(ammoBox) || box.isCreative(ammoBox)) return ItemStack.f_41583_;
        ResourceLocation ammoId = box.getAmmoId(ammoBox);
        if (ammoId.equals(DefaultAssets.EMPTY_AMMO_ID)) return ItemStack.f_41583_;
        int boxCount = box.getAmmoCount(ammoBox);
        if (boxCount <= 0) return ItemStack.f_41583_;
        // Each take moves at most one ammo stack's size, and never more than the box holds.
        int amount = TimelessAPI.getCommonAmmoIndex(ammoId)
                .map(index -> Math.min(index.getStackSize(), boxCount))
                .orElse(0);
        if (amount <= 0) return ItemStack.f_41583_;
        // Prefer the ZC variant item recorded on the box; the ammo-id-only stack is
        // the fallback when ZC is absent or the box has no usable context.
        if (ZcAmmoCompat.available()) {
            Object ctx = ZcAmmoCompat.readContext(ammoBox);
            if (ctx != null && !ZcAmmoCompat.isEmptyContext(ctx)) {
                Item variant = ZcAmmoCompat.variantItem(ctx);
                if (variant != null) return new ItemStack(variant, amount);
            }
        }
        return AmmoItemBuilder.create().setId(ammoId).setCount(amount).build();
    }

    /** Drains {@code insertedCount} from the box. Plays the extract sound. */
    public static void commitExtract(Player player, ItemStack ammoBox, int insertedCount) {
        // insertedCount is what the caller actually placed, which can be less than the built
        // stack.
        if (insertedCount <= 0 || !(ammoBox.m_41720_() instanceof IAmmoBox box)) return;
        int left = box.getAmmoCount(ammoBox) - insertedCount;
        box.setAmmoCount(ammoBox, Math.max(0, left));
        // Clearing the id lets the emptied box accept a different ammo type.
        if (left <= 0) {
            box.setAmmoId(ammoBox, DefaultAssets.EMPTY_AMMO_ID);
        }
        playSound(player, SoundEvents.f_184216_);
    }

    /**
     * With ZC present: an empty box (or an untyped creative box) adopts the ammo's
     * ZC context; afterwards the fill is refused if the box's caliber differs from
     * the ammo's. Ammo without a ZC context is never refused here.
     */
    private static boolean zcUpdateCartridgeRefuses(ItemStack ammoBox, IAmmoBox box, ItemStack cellStack) {
        if (!ZcAmmoCompat.available()) return false;
        Object ctxAmmo = ZcAmmoCompat.readContext(cellStack);
        if (ctxAmmo == null) return false;
        if (box.getAmmoCount(ammoBox) <= 0) {
            ZcAmmoCompat.writeContext(ctxAmmo, ammoBox);
        } else if (box.isCreative(ammoBox) && box.getAmmoId(ammoBox).equals(DefaultAssets.EMPTY_AMMO_ID)) {
            ZcAmmoCompat.writeContext(ctxAmmo, ammoBox);
            // Mirror the ZC caliber as the box's ammo id so the box shows the type it holds.
            String caliberId = ZcAmmoCompat.caliberId(ctxAmmo);
            if (!caliberId.isEmpty()) {
                box.setAmmoId(ammoBox, new ResourceLocation(caliberId));
            }
        }
        Object ctxBox = ZcAmmoCompat.readContext(ammoBox);
        if (ctxBox == null) return false;
        return !ZcAmmoCompat.sameCaliber(ctxAmmo, ctxBox);
    }

    private static void playSound(Player player, SoundEvent sound) {
        // Pitch falls somewhere in 0.8 to 1.2.
        player.m_5496_(sound, 0.8F, 0.8F + player.m_9236_().m_213780_().m_188501_() * 0.4F);
    }
}
