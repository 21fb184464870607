// Stand-in for TaCZ's DefaultAssets: the empty ids used for "no ammo" / "no attachment" / "no gun".
package com.tacz.guns.api;

import net.minecraft.resources.ResourceLocation;

public final class DefaultAssets {
    public static final ResourceLocation EMPTY_GUN_ID = new ResourceLocation("tacz", "empty");
    public static final ResourceLocation EMPTY_AMMO_ID = new ResourceLocation("tacz", "empty");
    public static final ResourceLocation EMPTY_ATTACHMENT_ID = new ResourceLocation("tacz", "empty");

    private DefaultAssets() {}

    public static boolean isEmptyAttachmentId(ResourceLocation id) {
        return id == null || EMPTY_ATTACHMENT_ID.equals(id);
    }
}
