// Stand-in for TaCZ's CommonAttachmentIndex: an attachment's index entry on both sides (type, data).
package com.tacz.guns.resource.index;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;

public class CommonAttachmentIndex {
    private final AttachmentType type;
    private final String name;
    private final AttachmentData data;

    public CommonAttachmentIndex(AttachmentType type, String name, AttachmentData data) {
        this.type = type;
        this.name = name;
        this.data = data;
    }

    public AttachmentType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public AttachmentData getData() {
        return data;
    }
}
