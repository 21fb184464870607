// Stand-in for TaCZ's AttachmentItem: one item for every attachment, its AttachmentId tag picks the index entry.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AttachmentItem extends Item implements IAttachment {
    public AttachmentItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return TimelessAPI.getCommonAttachmentIndex(getAttachmentId(stack)).map(CommonAttachmentIndex::getName)
                .filter(n -> !n.isEmpty()).<Component>map(Component::m_237115_).orElseGet(() -> super.m_7626_(stack));
    }
}
