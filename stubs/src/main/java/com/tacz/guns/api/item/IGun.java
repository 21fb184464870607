// Stand-in for TaCZ's IGun: a gun item whose state (id, ammo, fire mode, attachments) lives in the stack's NBT.
package com.tacz.guns.api.item;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import java.util.List;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    String GUN_ID = "GunId";
    String FIRE_MODE = "GunFireMode";
    String CURRENT_AMMO = "GunCurrentAmmoCount";
    String BULLET_IN_BARREL = "HasBulletInBarrel";
    String DUMMY_AMMO = "DummyAmmo";
    String MAX_DUMMY_AMMO = "MaxDummyAmmo";
    String ATTACHMENTS = "Attachments";

    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof IGun gun ? gun : null;
    }

    private static Optional<GunData> data(IGun gun, ItemStack stack) {
        return TimelessAPI.getCommonGunIndex(gun.getGunId(stack)).map(CommonGunIndex::getGunData);
    }

    default ResourceLocation getGunId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        ResourceLocation id = tag != null && tag.m_128425_(GUN_ID, 8) ? ResourceLocation.m_135820_(tag.m_128461_(GUN_ID)) : null;
        return id != null ? id : DefaultAssets.EMPTY_GUN_ID;
    }

    default void setGunId(ItemStack stack, ResourceLocation gunId) {
        stack.m_41784_().m_128359_(GUN_ID, gunId.toString());
    }

    default int getCurrentAmmoCount(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128451_(CURRENT_AMMO) : 0;
    }

    default void setCurrentAmmoCount(ItemStack stack, int count) {
        stack.m_41784_().m_128405_(CURRENT_AMMO, Math.max(0, count));
    }

    default boolean hasBulletInBarrel(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(BULLET_IN_BARREL);
    }

    default void setBulletInBarrel(ItemStack stack, boolean bullet) {
        stack.m_41784_().m_128379_(BULLET_IN_BARREL, bullet);
    }

    /** The stored mode; without one, the gun's first fire mode from the index (UNKNOWN for unknown guns). */
    default FireMode getFireMode(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_(FIRE_MODE, 8)) {
            try {
                return FireMode.valueOf(tag.m_128461_(FIRE_MODE));
            } catch (IllegalArgumentException e) {
                return FireMode.UNKNOWN;
            }
        }
        List<FireMode> modes = data(this, stack).map(GunData::getFireModeSet).orElse(List.of());
        return modes.isEmpty() ? FireMode.UNKNOWN : modes.get(0);
    }

    default void setFireMode(ItemStack stack, FireMode mode) {
        stack.m_41784_().m_128359_(FIRE_MODE, mode.name());
    }

    /** Reserve ammo kept on the gun itself (used only when the stack carries a DummyAmmo tag). */
    default boolean useDummyAmmo(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(DUMMY_AMMO);
    }

    default int getDummyAmmoAmount(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128451_(DUMMY_AMMO) : 0;
    }

    default boolean hasMaxDummyAmmo(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(MAX_DUMMY_AMMO);
    }

    default int getMaxDummyAmmoAmount(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128451_(MAX_DUMMY_AMMO) : 0;
    }

    /** The installed attachment of that type, or an empty stack. */
    default ItemStack getAttachment(ItemStack gun, AttachmentType type) {
        CompoundTag tag = gun.m_41783_();
        if (tag == null || type == null || !tag.m_128469_(ATTACHMENTS).m_128441_(type.name())) return ItemStack.f_41583_;
        return ItemStack.m_41712_(tag.m_128469_(ATTACHMENTS).m_128469_(type.name()));
    }

    default ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type) {
        ItemStack att = getAttachment(gun, type);
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(att);
        return iAttachment != null ? iAttachment.getAttachmentId(att) : DefaultAssets.EMPTY_ATTACHMENT_ID;
    }

    /** Puts one of the attachment on the gun, replacing what was in its slot; empty stacks are ignored. */
    default void installAttachment(ItemStack gun, ItemStack attachment) {
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachment);
        if (iAttachment == null || attachment.m_41619_()) return;
        ItemStack one = attachment.m_41777_();
        one.m_41764_(1);
        CompoundTag tag = gun.m_41784_();
        CompoundTag all = tag.m_128469_(ATTACHMENTS);
        all.m_128365_(iAttachment.getType(one).name(), one.save(new CompoundTag()));
        tag.m_128365_(ATTACHMENTS, all);
    }

    default void unloadAttachment(ItemStack gun, AttachmentType type) {
        CompoundTag tag = gun.m_41783_();
        if (tag == null || type == null || !tag.m_128441_(ATTACHMENTS)) return;
        CompoundTag all = tag.m_128469_(ATTACHMENTS);
        all.m_128473_(type.name());
        if (all.m_128456_()) tag.m_128473_(ATTACHMENTS);
        else tag.m_128365_(ATTACHMENTS, all);
    }

    default boolean allowAttachmentType(ItemStack gun, AttachmentType type) {
        return type != null && type != AttachmentType.NONE
                && data(this, gun).map(d -> d.getAllowAttachmentTypes().contains(type)).orElse(false);
    }

    /** The attachment's type must be allowed and its id listed for the gun (an empty list allows any of the type). */
    default boolean allowAttachment(ItemStack gun, ItemStack attachment) {
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachment);
        if (iAttachment == null || !allowAttachmentType(gun, iAttachment.getType(attachment))) return false;
        GunData d = data(this, gun).orElse(null);
        return d != null && (d.getAllowAttachments().isEmpty() || d.getAllowAttachments().contains(iAttachment.getAttachmentId(attachment)));
    }
}
