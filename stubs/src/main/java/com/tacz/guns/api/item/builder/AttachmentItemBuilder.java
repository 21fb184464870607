// Stand-in for TaCZ's AttachmentItemBuilder: makes an attachment stack of an attachment id.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.init.ModItems;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AttachmentItemBuilder {
    private ResourceLocation id = DefaultAssets.EMPTY_ATTACHMENT_ID;
    private int count = 1;

    private AttachmentItemBuilder() {}

    public static AttachmentItemBuilder create() {
        return new AttachmentItemBuilder();
    }

    public AttachmentItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(ModItems.ATTACHMENT, count);
        ModItems.ATTACHMENT.setAttachmentId(stack, id);
        return stack;
    }
}
