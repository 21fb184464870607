// Stand-in for TaCZ's ClientAttachmentIndex: an attachment's client index entry (name key, zoom levels, data).
package com.tacz.guns.client.resource.index;

import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;

public class ClientAttachmentIndex {
    private final CommonAttachmentIndex common;
    private final float[] zoom;

    public ClientAttachmentIndex(CommonAttachmentIndex common, float[] zoom) {
        this.common = common;
        this.zoom = zoom;
    }

    public String getName() {
        return common.getName();
    }

    /** Zoom factors by zoom number; null for attachments without zoom. */
    public float[] getZoom() {
        return zoom;
    }

    public AttachmentData getData() {
        return common.getData();
    }
}
