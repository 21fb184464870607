/*
 * Draws a single item stack into a grid cell on the Gear screens and draws its hover tooltip. For
 * guns it first tries a 3D model through Gun3DRenderer. If that fails it uses a per-gun PNG icon
 * looked up under the hdws namespace, and otherwise the standard item render. It then layers the
 * name and category label, ammo count, stack count, quick-access badge and rarity overlay on top,
 * each at a raised z so they sit above the item. The gun icon lookup and caliber text are memoised
 * in two static maps keyed by id. Those maps are filled lazily and nothing in this class evicts
 * entries from them. Tooltips draw either a stats panel (gun, attachment or consumable) or the
 * vanilla/Forge tooltip components inside the same dark framed box.
 */
package com.pribetor.hdws.client.gear.screen.render;

import com.pribetor.hdws.client.gear.FixedScaleScreen;
import com.pribetor.hdws.client.gear.QuickAccessData;
import com.pribetor.hdws.client.gear.screen.stats.AttachmentStatsPanel;
import com.pribetor.hdws.client.gear.screen.stats.ConsumableStatsPanel;
import com.pribetor.hdws.client.gear.screen.stats.GunStatsComparison;
import com.pribetor.hdws.client.gear.screen.stats.GunStatsPanel;
import com.pribetor.hdws.client.rarity.RarityOverlayRenderer;
import com.pribetor.hdws.client.render.Gun3DRenderer;
import com.pribetor.hdws.gear.GunSizeConfig;
import com.pribetor.hdws.rarity.Rarity;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.util.AttachmentDataUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

/**
 * Renders item icons / 3D guns / labels / count badges / rarity overlays —
 * everything that draws a single {@link ItemStack} cell on a Gear screen.
 */
public final class GearItemRenderer {

    /**
     * Horizontal shift applied to labels when the stack has a quick-access binding, so the text
     * starts past the 9px badge drawn at the same corner.
     */
    private static final float BADGE_LABEL_OFFSET = 12.0f;  // room for the digit box
    /**
     * Inset of the label and quick-access badge from the cell's top-left corner; drawItemLabel
     * also subtracts it from the available label width.
     */
    private static final int   ITEM_OVERLAY_X     = 5;
    private static final int   ITEM_OVERLAY_Y     = 3;

    private final Font font;
    /**
     * Cell size in pixels used when a caller does not pass one; renderCenteredItem also uses it
     * for label width, even though its slot size is given separately.
     */
    private final int  defaultCell;

    public GearItemRenderer(Font font, int defaultCell) {
        this.font        = font;
        this.defaultCell = defaultCell;
    }

    // ── Slot backdrop ─────────────────────────────────────────────────────

    public static void drawSlotBackdrop(GuiGraphics gfx, int x, int y, int w, int h) {
        // Solid dark fill of the exact rectangle; callers pass width and height minus one so the
        // backdrop stays inside the 1px cell gap.
        gfx.m_280509_(x, y, x + w, y + h, 0xFF262626);
    }

    // ── Attachment-stripping copy ─────────────────────────────────────────

    private static ItemStack withoutAttachments(ItemStack src) {
        // Works on a copy so the caller's stack keeps its attachment tags; both the singular and
        // plural keys are removed.
        ItemStack copy = src.m_41777_();
        CompoundTag tag = copy.m_41783_();
        if (tag != null) {
            tag.m_128473_("Attachment");
            tag.m_128473_("Attachments");
        }
        return copy;
    }

    // ── Grid item helpers ─────────────────────────────────────────────────

    public void renderCenteredItem(GuiGraphics gfx, ItemStack stack, int x, int y, int slotW, int slotH) {
        // Empty stacks draw nothing at all, not even the backdrop or badges.
        if (stack.m_41619_()) return;
        boolean isGun = stack.m_41720_() instanceof IGun;
        boolean rendered3D = false;
        // Looked up for every stack; it returns null unless the NBT carries a string GunId, and
        // its width/height aspect is passed to the 3D renderer as a framing hint (0 when unknown).
        GunTexture tex = getGunTexture(stack);

        if (isGun) {
            // Guns get the backdrop and border before the 3D attempt so they are present even if
            // the model draws and nothing else does.
            drawSlotBackdrop(gfx, x, y, slotW - 1, slotH - 1);
            gfx.m_280637_(x, y, slotW - 1, slotH - 1, 0xFF3C3C3C);
            float aspect = (tex != null && tex.height() > 0) ? (float) tex.width() / tex.height() : 0f;
            rendered3D = Gun3DRenderer.renderGun3D(gfx, stack, x, y, slotW, slotH, 0, aspect);
            // Label and ammo text are drawn only when the 3D path succeeded; the 2D fallbacks
            // below draw their own so a gun is never labelled twice.
            if (rendered3D) {
                drawItemLabel(gfx, stack, x, y, slotW, 1, 0, defaultCell);
                drawSlotAmmoInfo(gfx, stack, x, y, slotW, slotH);
            }
        }

        // Reached for non-guns and for guns whose 3D render returned false.
        if (!rendered3D) {
            if (tex != null) {
                drawSlotBackdrop(gfx, x, y, slotW - 1, slotH - 1);
                gfx.m_280637_(x, y, slotW - 1, slotH - 1, 0xFF3C3C3C);
                float padding = 5f;
                float maxW = Math.max(1f, slotW - padding * 2);
                float maxH = Math.max(1f, slotH - padding * 2);
                // Fit the icon into the padded box keeping its aspect: width-limited first, then
                // height-limited. Example: slot 40x24 gives a 30x14 box; a 64x16 icon (aspect 4)
                // yields 30x7.5, which fits, rounded to 30x8 and centred at x+5, y+8.
                float aspect = tex.height() > 0 ? (float) tex.width() / tex.height() : 1f;
                float drawW  = maxW;
                float drawH  = drawW / aspect;
                if (drawH > maxH) { drawH = maxH; drawW = drawH * aspect; }
                int fw = Math.max(1, Math.round(drawW));
                int fh = Math.max(1, Math.round(drawH));
                // The source region is the full 16x16 UV space, so the whole PNG is stretched into
                // fw x fh regardless of its real pixel size.
                gfx.m_280411_(tex.tex(),
                    x + (slotW - fw) / 2, y + (slotH - fh) / 2, fw, fh,
                    0, 0, 16, 16, 16, 16);
                if (isGun) {
                    drawItemLabel(gfx, stack, x, y, slotW, 1, 0, defaultCell);
                    drawSlotAmmoInfo(gfx, stack, x, y, slotW, slotH);
                }
            } else {
                // Standard item render scaled to fill the slot minus 2px on each side, using the
                // smaller axis so non-square slots don't distort; a 20x20 slot gives scale 1.
                float scaleX = (slotW - 4.0f) / 16.0f;
                float scaleY = (slotH - 4.0f) / 16.0f;
                float scale  = Math.min(scaleX, scaleY);
                float centerX = x + slotW / 2.0f;
                float centerY = y + slotH / 2.0f;
                gfx.m_280168_().m_85836_();
                // z 100 lifts the item above the backdrop; the final -8 translate recentres the
                // 16x16 item model on the slot centre after scaling.
                gfx.m_280168_().m_252880_(centerX, centerY, 100.0f);
                gfx.m_280168_().m_85841_(scale, scale, 1.0f);
                gfx.m_280168_().m_252880_(-8.0f, -8.0f, 0.0f);
                gfx.m_280480_(stack, 0, 0);
                gfx.m_280168_().m_85849_();
                if (isGun) {
                    drawItemLabel(gfx, stack, x, y, slotW, 1, 0, defaultCell);
                    drawSlotAmmoInfo(gfx, stack, x, y, slotW, slotH);
                }
            }
        }

        // Stack-count badge (top-right) and quick-access badge.
        drawCountBadge(gfx, stack, x, y, slotW);
        // Badges come last so they overlay whichever render path ran; non-guns reach here with
        // only these two overlays.
        drawQuickAccessBadge(gfx, stack, x, y);
    }

    public void drawCountBadge(GuiGraphics gfx, ItemStack stack, int x, int y, int itemW) {
        // Counts of 0 or 1 show no badge.
        if (stack.m_41613_() <= 1) return;
        String countStr  = "x" + stack.m_41613_();
        float  scale     = 0.63f;
        int    rawWidth  = font.m_92895_(countStr);
        float  maxWidth  = Math.max(10f, itemW - 6f);
        // Shrink from 0.63 only when the text is wider than the cell minus 6 (never below 10),
        // floored at 0.38. Example: 18px-wide "x64" in a 16px cell gives max width 10,
        // 18*0.63=11.34 is too wide, so scale becomes 10/18≈0.56.
        if (rawWidth * scale > maxWidth) scale = Math.max(0.38f, maxWidth / rawWidth);
        float  drawWidth = rawWidth * scale;
        // Right-aligned 2px from the cell's right edge, computed from the scaled width so it stays
        // aligned after scaling.
        float  posX      = x + itemW - 2.0f - drawWidth;
        gfx.m_280168_().m_85836_();
        // z 400 keeps the count above item models drawn at z 100–150.
        gfx.m_280168_().m_252880_(posX, y + 2, 400.0f);
        gfx.m_280168_().m_85841_(scale, scale, 1.0f);
        gfx.m_280056_(font, countStr, 0, 0, 0xFFFFFFFF, true);
        gfx.m_280168_().m_85849_();
    }

    private void drawQuickAccessBadge(GuiGraphics gfx, ItemStack stack, int x, int y) {
        // -1 means the stack has no quick-access slot; any other value is a zero-based slot index.
        int boundSlot = QuickAccessData.getSlotByStack(stack);
        if (boundSlot == -1) return;

        int bgSize = 9;
        int bx = x + ITEM_OVERLAY_X;
        int by = y + ITEM_OVERLAY_Y;

        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0, 0, 400.0f);
        // Two nested fills make a 1px dark frame around a grey square.
        gfx.m_280509_(bx, by, bx + bgSize, by + bgSize, 0xFF111111);
        gfx.m_280509_(bx + 1, by + 1, bx + bgSize - 1, by + bgSize - 1, 0xFF999999);

        // Shown one-based, so slot index 0 displays as "1".
        String text = String.valueOf(boundSlot + 1);
        float  tScale = 0.6f;
        float  textX  = bx + (bgSize - font.m_92895_(text) * tScale) / 2.0f;
        // 9 is used as the font's line height when vertically centring the scaled digit.
        float  textY  = by + (bgSize - 9 * tScale) / 2.0f;

        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(textX, textY, 0.0f);
        gfx.m_280168_().m_85841_(tScale, tScale, 1.0f);
        gfx.m_280056_(font, text, 0, 0, 0xFF111111, false);
        gfx.m_280168_().m_85849_();

        // Pops the outer z-offset push; the inner push/pop pair only wraps the text scale.
        gfx.m_280168_().m_85849_();
    }

    // ── Arbitrary-cell items ──────────────────────────────────────────────

    public void renderCellItem(GuiGraphics gfx, ItemStack stack, int x, int y, int width, int height, int rotation) {
        // Convenience overloads: overlays on and the instance default cell size.
        renderCellItem(gfx, stack, x, y, width, height, rotation, true, defaultCell);
    }

    public void renderCellItem(GuiGraphics gfx, ItemStack stack, int x, int y,
                               int width, int height, int rotation, boolean showOverlays) {
        renderCellItem(gfx, stack, x, y, width, height, rotation, showOverlays, defaultCell);
    }

    public void renderCellItem(GuiGraphics gfx, ItemStack stack, int x, int y,
                               int width, int height, int rotation, boolean showOverlays,
                               int cell) {
        if (stack.m_41619_()) return;
        // Width and height are footprints in cells; the pixel size is footprint times cell, e.g.
        // 2x1 at cell 18 gives 36x18.
        int itemW  = width  * cell;
        int itemH  = height * cell;
        float centerX = x + itemW / 2.0f;
        float centerY = y + itemH / 2.0f;

        // With showOverlays off nothing but the item itself is drawn: no backdrop, border, label,
        // badges, ammo or rarity.
        if (showOverlays) {
            drawSlotBackdrop(gfx, x, y, itemW - 1, itemH - 1);
            gfx.m_280637_(x, y, itemW - 1, itemH - 1, 0xFF3C3C3C);
        }

        GunTexture tex      = getGunTexture(stack);
        boolean    isGun    = stack.m_41720_() instanceof IGun;
        boolean    rendered3D = false;

        if (isGun) {
            // Aspect of the 2D icon is handed to the 3D renderer together with the rotation so it
            // can frame the model for the same footprint.
            float aspect = tex != null ? (float) tex.width() / tex.height() : 0f;
            rendered3D = Gun3DRenderer.renderGun3D(gfx, stack, x, y, itemW, itemH, rotation, aspect);
            if (rendered3D && showOverlays)
                drawItemLabel(gfx, stack, x, y, width, height, rotation, cell);
        }

        if (!rendered3D) {
            if (tex != null) {
                // A footprint taller than wide is treated as a gun laid vertically; the icon is
                // rotated 90 degrees and its fitted size swapped.
                boolean verticalFootprint = height > width;
                float padding      = 2f;
                boolean odd        = (rotation & 1) != 0;
                // Padding is multiplied by 10, so 20px are taken off each axis and small
                // footprints clamp to 1. Example: 36x18 gives inner 16x1.
                float innerW       = Math.max(1f, itemW - padding * 10f);
                float innerH       = Math.max(1f, itemH - padding * 10f);
                // Odd rotations (1, 3) swap the box axes so the fit is done in the icon's own
                // unrotated frame.
                float localW       = odd ? innerH : innerW;
                float localH       = odd ? innerW : innerH;
                float aspect       = tex.height() > 0 ? (float) tex.width() / tex.height() : 1f;
                FitSize fitted     = fitInside(localW, localH, aspect);
                float targetW      = fitted.width();
                float targetH      = fitted.height();

                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_252880_(centerX, centerY, 150.0f);
                // In the vertical case only rotation 3 turns +90; every other rotation turns -90.
                if (verticalFootprint) {
                    gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotation == 3 ? 90f : -90f));
                    float t = targetW;
                    targetW = targetH;
                    targetH = t;
                } else {
                    switch (rotation) {
                        case 1 -> gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-90f));
                        // Rotation 2 mirrors horizontally with a negative X scale. Culling is
                        // switched off so the flipped quad's reversed winding does not hide it,
                        // and it is re-enabled after the blit.
                        case 2 -> {
                            com.mojang.blaze3d.systems.RenderSystem.disableCull();
                            gfx.m_280168_().m_85841_(-1f, 1f, 1f);
                        }
                        case 3 -> gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90f));
                    }
                }
                // Drawn centred on the pose origin, which was moved to the cell centre at z 150.
                gfx.m_280411_(tex.tex(),
                    Math.round(-targetW / 2f), Math.round(-targetH / 2f),
                    Math.round(targetW), Math.round(targetH),
                    0, 0, 16, 16, 16, 16);
                // Matches the disableCull above exactly: only rotation 2 on a non-vertical
                // footprint disabled it.
                if (rotation == 2 && !verticalFootprint)
                    com.mojang.blaze3d.systems.RenderSystem.enableCull();
                gfx.m_280168_().m_85849_();
                if (showOverlays)
                    drawItemLabel(gfx, stack, x, y, width, height, rotation, cell);
            } else {
                // Items without a gun icon: a 1x1 cell is scaled by (cell-14)/16 and clipped to
                // the cell, so cell 30 draws at scale 1 and cell 18 at 0.25.
                if (width == 1 && height == 1) {
                    float s = (cell - 14.0f) / 16.0f;
                    FixedScaleScreen.scissor(gfx, x, y, x + cell - 1, y + cell - 1);
                    gfx.m_280168_().m_85836_();
                    gfx.m_280168_().m_252880_(x + cell / 2.0f, y + cell / 2.0f, 100.0f);
                    gfx.m_280168_().m_85841_(s, s, 1.0f);
                    gfx.m_280168_().m_252880_(-8.0f, -8.0f, 0.0f);
                    gfx.m_280480_(stack, 0, 0);
                    gfx.m_280168_().m_85849_();
                    // Ends the scissor opened by FixedScaleScreen.scissor so later drawing is not
                    // clipped.
                    gfx.m_280618_();
                } else if (width == height || Math.max(width, height) < 2) {
                    boolean isAspectFlipped = (rotation % 2) != 0;
                    int baseW = isAspectFlipped ? height : width;
                    int baseH = isAspectFlipped ? width : height;

                    float padding = 2.0f;
                    float targetPixelW = baseW * cell - padding;
                    float targetPixelH = baseH * cell - padding;
                    // The two axes are scaled independently, so for square footprints both factors
                    // are equal and the item is not distorted.
                    float globalScale  = targetPixelW / 16.0f;
                    float scaleY       = targetPixelH / 16.0f;

                    FixedScaleScreen.scissor(gfx, x, y, x + itemW - 1, y + itemH - 1);
                    gfx.m_280168_().m_85836_();
                    gfx.m_280168_().m_252880_(centerX, centerY, 100.0f);
                    if (rotation != 0) {
                        gfx.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotation * 90f));
                    }
                    gfx.m_280168_().m_85841_(globalScale, scaleY, 1.0f);
                    gfx.m_280168_().m_252880_(-8.0f, -8.0f, 0.0f);
                    gfx.m_280480_(stack, 0, 0);
                    gfx.m_280168_().m_85849_();
                    gfx.m_280618_();
                } else {
                    // Remaining non-square footprints draw the item at its native 16px, centred,
                    // with no scaling or rotation.
                    float fx = centerX - 8.0f, fy = centerY - 8.0f;
                    gfx.m_280168_().m_85836_();
                    gfx.m_280168_().m_252880_(fx, fy, 100.0f);
                    gfx.m_280480_(stack, 0, 0);
                    gfx.m_280168_().m_85849_();
                    // This branch and the icon branch add the label here; the 1x1 and square item
                    // branches draw no label.
                    if (showOverlays) drawItemLabel(gfx, stack, x, y, width, height, rotation, cell);
                }
            }
        }

        if (showOverlays) {
            // Overlays use pixel size itemW/itemH, not the cell footprint.
            drawCountBadge(gfx, stack, x, y, itemW);
            drawQuickAccessBadge(gfx, stack, x, y);
            if (stack.m_41720_() instanceof IGun) {
                drawSlotAmmoInfo(gfx, stack, x, y, itemW, itemH);
            }
            // Rarity overlay is drawn last so it sits on top of everything else in the cell.
            RarityOverlayRenderer.draw(gfx, stack, x, y, itemW, itemH);
        }
    }

    // ── Item labels ───────────────────────────────────────────────────────

    private void drawItemLabel(GuiGraphics gfx, ItemStack stack, int x, int y,
                               int width, int height, int rotation, int cell) {
        String category = "";
        String name     = "";

        CompoundTag tag = stack.m_41783_();
        // Tag type 8 is a string tag; only a string GunId marks the stack as a gun for labelling.
        boolean isGun = tag != null && tag.m_128425_("GunId", 8);

        if (isGun) {
            ResourceLocation gunId = ResourceLocation.m_135820_(tag.m_128461_("GunId"));
            // ResourceLocation.tryParse-style parsing returns null for a malformed id, which skips
            // the gun lookup and falls back to the display name.
            if (gunId != null) {
                try {
                    Optional<ClientGunIndex> idx = TimelessAPI.getClientGunIndex(gunId);
                    if (idx.isPresent()) {
                        // A category set in GunSizeConfig overrides the gun index's own type.
                        String cfgCat = GunSizeConfig.getCategory(tag.m_128461_("GunId"));
                        category = localizeCategory(cfgCat != null ? cfgCat : idx.get().getType());
                        String key = idx.get().getName();
                        // If the key has no translation, getString returns the key itself, so name
                        // ends up as the key either way in that case.
                        String resolved = Component.m_237115_(key).getString();
                        name = resolved.equals(key) ? key : resolved;
                    }
                } catch (Throwable ignored) {}
            }
        }
        if (name.isEmpty()) name = stack.m_41786_().getString();

        name     = stripItemFormatting(name);
        category = stripItemFormatting(category);

        if (isGun) {
            // Only gun names have type words and calibre suffixes stripped; other items keep their
            // full name.
            name = cleanGunName(name);
        }

        // Nothing is drawn when both strings end up empty.
        if (name.isEmpty() && category.isEmpty()) return;

        int itemW = width * cell;
        int itemH = height * cell;
        boolean vertical = height > width;
        boolean bound    = QuickAccessData.getSlotByStack(stack) != -1;
        // Available label length runs along the longer side for vertical items. Example: width 3,
        // cell 18, no binding gives 54-5-4=45px; with a binding, 12 more is taken off, giving 33.
        float maxW = (vertical ? height : width) * cell
                   - ITEM_OVERLAY_X - 4.0f
                   - (bound ? BADGE_LABEL_OFFSET : 0f);
        int nameColor = resolveItemNameColor(stack);

        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        // Horizontal layout: category at scale up to 0.55 on top, name at scale up to 0.8 shifted
        // 8px down when a category exists.
        if (!vertical) {
            pose.m_252880_(x + ITEM_OVERLAY_X, y + ITEM_OVERLAY_Y, 400.0f);
            if (bound) pose.m_252880_(BADGE_LABEL_OFFSET, 0f, 0f);
            if (!category.isEmpty()) {
                float cs  = fitScale(category, maxW, 0.55f);
                String cat = fitText(category, maxW, cs);
                pose.m_85836_();
                pose.m_85841_(cs, cs, 1.0f);
                gfx.m_280056_(font, cat, 0, 0, 0xFF9A9A9A, true);
                pose.m_85849_();
            }
            float ns  = fitScale(name, maxW, 0.8f);
            String nm = fitText(name, maxW, ns);
            pose.m_85836_();
            pose.m_252880_(0f, category.isEmpty() ? 0f : 8f, 0f);
            pose.m_85841_(ns, ns, 1.0f);
            gfx.m_280056_(font, nm, 0, 0, nameColor, true);
            pose.m_85849_();
        } else {
            // Vertical layout: rotation 1 runs the text bottom-to-top from the lower-left corner.
            // Any other rotation runs it top-to-bottom from the upper-right corner. The second
            // case does not apply the quick-access offset.
            boolean barrelUp   = rotation == 3;
            boolean barrelDown = rotation == 1;
            float verticalMaxW = maxW;
            if (barrelDown) {
                pose.m_252880_(x + 2, y + itemH - 4, 400.0f);
                pose.m_252781_(Axis.f_252403_.m_252977_(-90f));
                if (bound) pose.m_252880_(0f, BADGE_LABEL_OFFSET, 0f);
                if (!category.isEmpty()) {
                    float cs  = fitScale(category, verticalMaxW, 0.55f);
                    String cat = fitText(category, verticalMaxW, cs);
                    pose.m_85836_();
                    pose.m_85841_(cs, cs, 1.0f);
                    gfx.m_280056_(font, cat, 0, 0, 0xFF9A9A9A, true);
                    pose.m_85849_();
                    // After the category, the pose is moved down by the scaled line height plus
                    // 1px so the name starts on the next line.
                    pose.m_252880_(0f, font.f_92710_ * cs + 1f, 0f);
                }
                float ns  = fitScale(name, verticalMaxW, 0.8f);
                String nm = fitText(name, verticalMaxW, ns);
                pose.m_85836_();
                pose.m_85841_(ns, ns, 1.0f);
                gfx.m_280056_(font, nm, 0, 0, nameColor, true);
                pose.m_85849_();
            } else {
                pose.m_252880_(x + itemW - 2, y + 3, 400.0f);
                pose.m_252781_(Axis.f_252403_.m_252977_(90f));
                if (!category.isEmpty()) {
                    float cs  = fitScale(category, verticalMaxW, 0.55f);
                    String cat = fitText(category, verticalMaxW, cs);
                    pose.m_85836_();
                    pose.m_85841_(cs, cs, 1.0f);
                    gfx.m_280056_(font, cat, 0, 0, 0xFF9A9A9A, true);
                    pose.m_85849_();
                    pose.m_252880_(0f, font.f_92710_ * cs + 1f, 0f);
                }
                float ns  = fitScale(name, verticalMaxW, 0.8f);
                String nm = fitText(name, verticalMaxW, ns);
                pose.m_85836_();
                pose.m_85841_(ns, ns, 1.0f);
                gfx.m_280056_(font, nm, 0, 0, nameColor, true);
                pose.m_85849_();
            }
        }
        pose.m_85849_();
    }

    /** Cache: ammo id → caliber string. */
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, String> PRETTY_CALIBER_CACHE = new java.util.HashMap<>();

    /** ammo id → terse caliber ({@code 5.56×45}, {@code 9×19}, {@code 12.7}). */
    public static String prettyCaliber(net.minecraft.resources.ResourceLocation ammoId) {
        String cached = PRETTY_CALIBER_CACHE.get(ammoId);
        if (cached != null) return cached;
        String result = computePrettyCaliber(ammoId);
        PRETTY_CALIBER_CACHE.put(ammoId, result);
        return result;
    }

    private static String computePrettyCaliber(net.minecraft.resources.ResourceLocation ammoId) {
        String p    = ammoId.m_135815_();
        // Underscores become dots so paths like 5_56x45 parse as 5.56x45.
        String norm = p.replace('_', '.');
        // The pattern must match the whole path: a number, optional "x" plus case length, and an
        // optional unit suffix. Example: 5_56x45 gives "5.56×45"; 9mm gives "9".
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)(?:x(\\d+))?(?:mm|g|ae|lapua)?").matcher(norm);
        if (m.matches()) {
            if (m.group(2) != null) return m.group(1) + "×" + m.group(2);
            // With no case length, a path ending in "g" (a shotgun gauge such as 12g) gets a
            // caliber word appended after the number.
            return p.endsWith("g") ? m.group(1) + " калибр" : m.group(1);
        }
        // Paths that don't match fall back to the registered item's display name, and to the raw
        // path when no item is registered.
        return BuiltInRegistries.f_257033_.m_6612_(ammoId)
            .filter(i -> i != net.minecraft.world.item.Items.f_41852_)
            .map(i -> new ItemStack(i).m_41786_().getString())
            .orElse(p);
    }

    private void drawSlotAmmoInfo(GuiGraphics gfx, ItemStack stack, int x, int y, int slotW, int slotH) {
        CompoundTag tag = stack.m_41783_();
        // Only stacks that both carry a string GunId and are IGun items get ammo text.
        if (tag == null || !tag.m_128425_("GunId", 8)) return;
        if (!(stack.m_41720_() instanceof IGun iGun)) return;
        try {
            int mag = iGun.getCurrentAmmoCount(stack);
            Optional<ClientGunIndex> idx = TimelessAPI.getClientGunIndex(
                ResourceLocation.m_135820_(tag.m_128461_("GunId")));
            // Capacity includes attachment effects such as extended magazines; with no gun index
            // it falls back to the current count, so the text reads e.g. "30/30".
            int cap = idx.map(ci -> AttachmentDataUtils.getAmmoCountWithAttachment(stack, ci.getGunData()))
                .orElse(mag);
            String caliber = idx.map(ci -> prettyCaliber(ci.getGunData().getAmmoId())).orElse("");
            String magStr = mag + "/" + cap;
            float maxTextW = Math.max(16f, slotW - 8f);

            // Bottom-of-cell anchor; text grows UPWARD. Caliber bottom, mag above.
            // Light = ammo count, gray = caliber.
            PoseStack pose = gfx.m_280168_();
            pose.m_85836_();
            // Anchor is the cell's bottom-right corner inset 3px. Text is drawn at negative
            // offsets: x at minus its width for right alignment, y at minus one or two line
            // heights in scaled space.
            pose.m_252880_(x + slotW - 3, y + slotH - 3, 400f);

            float sMag = fitScale(magStr, maxTextW, 0.75f);
            String magFit = fitText(magStr, maxTextW, sMag);
            pose.m_85836_();
            pose.m_85841_(sMag, sMag, 1f);
            // The magazine line sits two lines above the anchor and the caliber line one line
            // above it, so the caliber line is the bottom one.
            gfx.m_280056_(font, magFit, -font.m_92895_(magFit), -font.f_92710_ * 2, 0xFFF2F2F2, true);
            pose.m_85849_();

            if (!caliber.isEmpty()) {
                float sCal = fitScale(caliber, maxTextW, 0.75f);
                String calFit = fitText(caliber, maxTextW, sCal);
                pose.m_85836_();
                pose.m_85841_(sCal, sCal, 1f);
                gfx.m_280056_(font, calFit, -font.m_92895_(calFit), -font.f_92710_, 0xFF9A9A9A, true);
                pose.m_85849_();
            }
            pose.m_85849_();
        } catch (Throwable ignored) {}
    }

    private int resolveItemNameColor(ItemStack stack) {
        Rarity rarity = RarityOverlayRenderer.resolve(stack);
        // Unrated items fall back to a light grey name.
        return rarity != null ? rarity.argb() : 0xFFE8E8E8;
    }

    private static String stripItemFormatting(String text) {
        if (text == null || text.isEmpty()) return "";
        String stripped = ChatFormatting.m_126649_(text);
        // If stripping returns null the original text is kept instead of losing the label.
        return stripped != null ? stripped : text;
    }

    /**
     * Strips a leading gun-type word, a leading dash, and trailing calibre fragments. Example:
     * "Rifle — M700 .308" becomes "— M700 .308", then "M700 .308", then "M700".
     */
    private static String cleanGunName(String raw) {
        String name = stripItemFormatting(raw).trim();
        // Longer prefixes are listed before shorter ones they start with (e.g. "Assault Rifle"
        // before "Rifle", "Пистолет-пулемёт" before "Пистолет"), because the first match wins.
        String[] typePrefixes = {
            "Штурмовая винтовка",
            "Снайперская винтовка",
            "Пистолет-пулемёт", "Пистолет-пулемет",
            "Самозарядная винтовка",
            "Пулемёт", "Пулемет",
            "Гранатомёт", "Гранатоме\u0301т", "Гранатомет",
            "Дробовик", "Револьвер", "Винтовка", "Пистолет",
            "Карабин",
            "Assault Rifle", "Sniper Rifle", "Submachine Gun", "Machine Gun",
            "Rocket Launcher", "Shotgun", "Revolver", "Carbine", "Rifle",
            "Pistol",
        };
        for (String p : typePrefixes) {
            // Case-insensitive match at the start only. The name must be strictly longer than the
            // prefix, so a name that is exactly a type word is kept.
            if (name.length() > p.length() && name.regionMatches(true, 0, p, 0, p.length())) {
                name = name.substring(p.length()).trim();
                break;
            }
        }
        name = name.replaceFirst("^[-–—]\\s*", "");
        // Removes a trailing ".digits" group, such as " .308".
        name = name.replaceAll("\\s*\\.\\d+\\s*$", "");
        // Removes a trailing number followed by the Cyrillic unit "мм".
        name = name.replaceAll("\\s+\\d+\\s*мм\\s*$", "");
        return name.trim();
    }

    private static String localizeCategory(String type) {
        if (type == null) return "";
        // Matching is case-insensitive. Unknown types are returned unchanged, so a config category
        // outside this list shows as written.
        return switch (type.toUpperCase()) {
            case "RIFLE"   -> Component.m_237115_("gui.hdws.cat.rifle").getString();
            case "SMG"     -> Component.m_237115_("gui.hdws.cat.smg").getString();
            case "SNIPER"  -> Component.m_237115_("gui.hdws.cat.sniper").getString();
            case "SHOTGUN" -> Component.m_237115_("gui.hdws.cat.shotgun").getString();
            case "PISTOL"  -> Component.m_237115_("gui.hdws.cat.pistol").getString();
            case "MG"      -> Component.m_237115_("gui.hdws.cat.mg").getString();
            case "SPECIAL" -> Component.m_237115_("gui.hdws.cat.special").getString();
            default -> type;
        };
    }

    // ── Gun texture resolution ────────────────────────────────────────────

    private record GunTexture(ResourceLocation tex, int width, int height) {}

    /**
     * Maps a GunId string to its icon. An empty Optional records a confirmed miss so the resource
     * lookup is not repeated, and a null from get() means the id has not been looked up yet.
     */
    private static final Map<String, Optional<GunTexture>> GUN_TEX_CACHE = new HashMap<>();
    private static final float GUN_ICON_PADDING = 10.0f;

    @Nullable
    private static GunTexture getGunTexture(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_("GunId", 8)) return null;
        String gunId = tag.m_128461_("GunId");
        Optional<GunTexture> cached = GUN_TEX_CACHE.get(gunId);
        if (cached == null) {
            GunTexture gt = null;
            ResourceLocation parsed = ResourceLocation.m_135820_(gunId);
            if (parsed != null) {
                // Icon path is built from the gun id's namespace and path. Example:
                // "modid:rifle_a" maps to hdws:textures/gui/item/modid/rifle_a.png.
                ResourceLocation tex = new ResourceLocation("hdws",
                    "textures/gui/item/" + parsed.m_135827_() + "/" + parsed.m_135815_() + ".png");
                try {
                    Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(tex);
                    if (res.isPresent()) {
                        // 16x16 is kept if reading the image fails partway; the exception is
                        // caught below and the miss is cached.
                        int w = 16, h = 16;
                        try (InputStream is = res.get().m_215507_();
                             NativeImage img = NativeImage.m_85058_(is)) {
                            w = img.m_84982_();
                            h = img.m_85084_();
                        }
                        gt = new GunTexture(tex, w, h);
                    }
                } catch (Exception ignored) {}
            }
            cached = Optional.ofNullable(gt);
            GUN_TEX_CACHE.put(gunId, cached);
        }
        return cached.orElse(null);
    }

    // ── Text fitting helpers ──────────────────────────────────────────────

    public float fitScale(String text, float maxW, float baseScale) {
        float scale = baseScale;
        while (scale > 0.4f && font.m_92895_(text) * scale > maxW) scale -= 0.05f;
        return scale;
    }

    public String fitText(String text, float maxW, float scale) {
        if (font.m_92895_(text) * scale <= maxW) return text;
        String result = text;
        // Drops one trailing character at a time until the text plus an ellipsis fits, keeping at
        // least one character, so very narrow widths can still overflow.
        while (result.length() > 1 && font.m_92895_(result + "…") * scale > maxW)
            result = result.substring(0, result.length() - 1);
        return result.trim() + "…";
    }

    private record FitSize(float width, float height) {}

    private static FitSize fitInside(float maxW, float maxH, float aspect) {
        // Non-positive boxes yield a 1x1 size, and a zero or negative aspect fills the whole box.
        if (maxW <= 0f || maxH <= 0f) return new FitSize(1f, 1f);
        if (aspect <= 0.0001f) return new FitSize(maxW, maxH);
        float w = maxW;
        float h = w / aspect;
        if (h > maxH) {
            h = maxH;
            w = h * aspect;
        }
        return new FitSize(w, h);
    }

    // ── Tooltips ──────────────────────────────────────────────────────────

    public void renderCustomTooltip(GuiGraphics gfx, ItemStack stack,
                                    int mouseX, int mouseY, int screenW, int screenH) {
        // With an empty comparison stack, GunStatsPanel.isGun is expected to be false, so no
        // comparison is made.
        renderCustomTooltip(gfx, stack, mouseX, mouseY, screenW, screenH, ItemStack.f_41583_);
    }

    public void renderCustomTooltip(GuiGraphics gfx, ItemStack stack,
                                    int mouseX, int mouseY, int screenW, int screenH,
                                    ItemStack comparisonGun) {
        if (stack == null || stack.m_41619_()) return;
        Minecraft minecraft = Minecraft.m_91087_();

        GunStatsPanel.Stats stats = GunStatsPanel.collect(stack);
        // Comparison applies only when the hovered stack yields gun stats and the comparison stack
        // is a gun. Attachment stats, then consumable stats, are tried only when there are no gun
        // stats. Otherwise the vanilla and Forge tooltip lines are used.
        if (stats != null && GunStatsPanel.isGun(comparisonGun)) {
            stats = GunStatsComparison.compare(stats, GunStatsPanel.collect(comparisonGun));
        }
        if (stats == null) stats = AttachmentStatsPanel.collect(stack);
        if (stats == null) stats = ConsumableStatsPanel.collect(stack);
        if (stats != null) {
            renderStatsTooltip(gfx, stats, mouseX, mouseY, screenW, screenH);
            return;
        }

        // Fallback path: vanilla tooltip lines plus Forge tooltip components, including any
        // tooltip image the item provides, drawn in the hdws-styled box.
        List<Component> vanillaLines = Screen.m_280152_(minecraft, stack);
        List<ClientTooltipComponent> components = ForgeHooksClient
            .gatherTooltipComponents(stack, vanillaLines, stack.m_150921_(), mouseX, screenW, screenH, font);
        renderForgeTooltipInHdwsBox(gfx, components, mouseX, mouseY, screenW, screenH);
    }

    private void renderForgeTooltipInHdwsBox(GuiGraphics gfx,
                                             List<ClientTooltipComponent> components,
                                             int mouseX, int mouseY,
                                             int screenW, int screenH) {
        if (components == null || components.isEmpty()) return;
        int contentW = 0;
        int contentH = 0;
        for (ClientTooltipComponent component : components) {
            contentW = Math.max(contentW, component.m_142069_(font));
            contentH += component.m_142103_();
        }
        int padX = 7;
        int padY = 6;
        // The box is at least 110px wide, with 7px horizontal and 6px vertical padding around the
        // content.
        int boxW = Math.max(110, contentW + padX * 2);
        int boxH = contentH + padY * 2;
        int x = mouseX + 12;
        int y = mouseY + 10;
        // Flip to the left of the cursor when the box would pass the right margin. Example: mouseX
        // 300, box 120, screen 400 gives 432>396, so x=168.
        if (x + boxW > screenW - 4) x = mouseX - boxW - 12;
        if (y + boxH > screenH - 4) y = mouseY - boxH - 10;
        // If flipping above still overflows, pin the box to the bottom margin; the final max()
        // calls keep it at least 4px from the top-left.
        if (y + boxH > screenH - 4) y = screenH - boxH - 4;
        x = Math.max(4, x);
        y = Math.max(4, y);

        gfx.m_280168_().m_85836_();
        // z 600 keeps the tooltip above cell overlays drawn at z 400.
        gfx.m_280168_().m_252880_(0, 0, 600f);
        gfx.m_280509_(x + 2, y + 2, x + boxW + 2, y + boxH + 2, 0x90000000);
        gfx.m_280509_(x, y, x + boxW, y + boxH, 0xF2181818);
        // The 2px reddish strip on the left edge and the lighter top line are the box's accent;
        // the shadow is offset 2px down and right.
        gfx.m_280509_(x, y, x + 2, y + boxH, 0xFF8C3535);
        gfx.m_280509_(x, y, x + boxW, y + 1, 0xFF464646);
        gfx.m_280637_(x, y, boxW, boxH, 0xFF353535);

        int drawX = x + padX;
        int drawY = y + padY;
        PoseStack pose = gfx.m_280168_();
        for (ClientTooltipComponent component : components) {
            // Each component's text pass is drawn first, then its image pass, at the same
            // position; the cursor then moves down by that component's height.
            component.m_142440_(font, drawX, drawY, pose.m_85850_().m_252922_(), gfx.m_280091_());
            component.m_183452_(font, drawX, drawY, gfx);
            drawY += component.m_142103_();
        }

        // Flushes the batched text so it is emitted while the z-600 pose is still pushed.
        gfx.m_280262_();
        gfx.m_280168_().m_85849_();
    }

    private void renderStatsTooltip(GuiGraphics gfx, GunStatsPanel.Stats stats,
                                    int mouseX, int mouseY, int screenW, int screenH) {
        // Uses the stats panel's fixed width and its content-dependent height, with the same
        // flip-and-clamp placement as the Forge box.
        int w = GunStatsPanel.WIDTH;
        int h = GunStatsPanel.height(stats);
        int gap  = 12;
        int vGap = 10;
        int x = mouseX + gap;
        if (x + w > screenW - 4) x = mouseX - w - gap;
        if (x < 4) x = 4;
        int y = mouseY + vGap;
        if (y + h > screenH - 4) y = mouseY - vGap - h;
        if (y + h > screenH - 4) y = screenH - h - 4;
        if (y < 4) y = 4;

        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0, 0, 600f);
        gfx.m_280509_(x + 2, y + 2, x + w + 2, y + h + 2, 0x90000000);
        gfx.m_280509_(x, y, x + w, y + h, 0xF2181818);
        gfx.m_280509_(x, y, x + 2, y + h, 0xFF8C3535);
        gfx.m_280509_(x, y, x + w, y + 1, 0xFF464646);
        gfx.m_280637_(x, y, w, h, 0xFF353535);
        // The panel draws its own content starting at the box's top-left corner, inside the frame
        // drawn above.
        GunStatsPanel.render(gfx, font, stats, x, y);
        gfx.m_280168_().m_85849_();
    }

    // ── Aspect-preserving fit ─────────────────────────────────────────────

    private record FittedSize(float width, float height) {}

    /**
     * Same aspect-fit rule as fitInside, but with a 0.01 threshold for treating the aspect as
     * unusable.
     */
    private static FittedSize fitPreservingAspect(float boxW, float boxH, float aspect) {
        if (boxW <= 0 || boxH <= 0) return new FittedSize(1, 1);
        if (aspect <= 0.01f) return new FittedSize(boxW, boxH);
        float drawW = boxW, drawH = drawW / aspect;
        if (drawH > boxH) { drawH = boxH; drawW = drawH * aspect; }
        return new FittedSize(drawW, drawH);
    }
}
