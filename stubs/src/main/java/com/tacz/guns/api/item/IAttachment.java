// Stand-in for TaCZ's IAttachment: an attachment item whose id and zoom number live in the stack's NBT.
package com.tacz.guns.api.item;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAttachment {
    String ATTACHMENT_ID = "AttachmentId";
    String ZOOM_NUMBER = "ZoomNumber";

    static IAttachment getIAttachmentOrNull(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof IAttachment att ? att : null;
    }

    default ResourceLocation getAttachmentId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        ResourceLocation id = tag != null && tag.m_128425_(ATTACHMENT_ID, 8) ? ResourceLocation.m_135820_(tag.m_128461_(ATTACHMENT_ID)) : null;
        return id != null ? id : DefaultAssets.EMPTY_ATTACHMENT_ID;
    }

    default void setAttachmentId(ItemStack stack, ResourceLocation id) {
        stack.m_41784_().m_128359_(ATTACHMENT_ID, id.toString());
    }

    /** The type from the index entry of the stack's attachment id; NONE when unknown. */
    default AttachmentType getType(ItemStack stack) {
        return TimelessAPI.getCommonAttachmentIndex(getAttachmentId(stack)).map(CommonAttachmentIndex::getType).orElse(AttachmentType.NONE);
    }

    default int getZoomNumber(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128451_(ZOOM_NUMBER) : 0;
    }
}
