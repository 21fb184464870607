// Stand-in for TaCZ's AttachmentType: the attachment slots of a gun, in application order.
package com.tacz.guns.api.item.attachment;

public enum AttachmentType {
    SCOPE, MUZZLE, STOCK, GRIP, LASER, EXTENDED_MAG, NONE
}
