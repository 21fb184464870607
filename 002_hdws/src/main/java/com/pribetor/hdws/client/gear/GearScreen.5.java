/*
 * Lays out and draws an equipment overlay: gear slots with their items, a character preview, a
 * side panel with person and effects tabs, a bottom row of key hints, and a trash grid of deleted
 * items. The trash grid is rebuilt lazily from ClientDeletedItemsData whenever its version
 * changes, and hit testing reuses that layout together with trashScroll. Slot items go through
 * renderCenteredItem, which tries a 3D gun preview first, then falls back to a 2D texture or a
 * scaled item icon, and finally adds count and quick-access badges. The held stack and its source
 * location are shared state: while something is held, hover highlighting is off and the source
 * slot is drawn empty. Cooldown overlays read per-slot timers from GearInventoryData on every draw
 * and animate from the system clock.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.gear.trash.ClientDeletedItemsData;
import com.pribetor.hdws.client.render.Gun3DRenderer;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridItemProperties;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.tacz.guns.api.item.IGun;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Экран экипировки: слоты снаряжения, превью персонажа, вкладки состояния и эффектов,
 * корзина удалённых предметов.
 */
public class GearScreen extends Screen {

    // ─── Панель экипировки (единая: силуэт сверху, слоты под ним) ────────────────
    private static final int LEFT_PANEL_HEIGHT = 320 + GearScreen.MAIN_H;

    // ─── Положение панелей ───────────────────────────────────────────────────────
    private int panelX;
    private int panelY;
    private int leftPanelX;
    private int leftPanelY;

    // ─── Общий размер оверлея ────────────────────────────────────────────────────
    private int totalWidth;
    private int totalHeight;

    // ─── Предмет в руке и место, откуда он взят ──────────────────────────────────
    private ItemStack heldStack = ItemStack.f_41583_;
    /**
     * Source slot of the held stack; it only matters while heldStack is non-empty, and then that
     * slot's item is left out when slots are drawn.
     */
    private MoveGearItemPacket.Location heldFromLoc;

    // ─── Левый верхний угол сетки ────────────────────────────────────────────────
    private int bagGridX;
    /**
     * Together with bagGridX, this is the top-left pixel of the trash grid; trashVisualAt turns
     * mouse positions into 42-pixel cells relative to this point.
     */
    private int bagGridY;

    // ─── Визуализатор корзины ───────────────────────────────────────────────────
    private static final int TRASH_VIEW_ROWS = (GearScreen.LEFT_PANEL_HEIGHT - 16) / 42;
    /**
     * Scroll offset in whole grid rows, added to the cell row during hit testing; it goes back to
     * 0 on every layout rebuild.
     */
    private int trashScroll = 0;
    private final List<TrashVisual> trashLayout = new ArrayList<>();
    /**
     * Last ClientDeletedItemsData.version the layout was built for; the -1 start forces a rebuild
     * on first use unless the shared counter is also -1.
     */
    private int trashLayoutVersion = -1;

    // ─── Поворот превью персонажа ────────────────────────────────────────────────
    private float previewYaw = 0.0F;
    private float previewPitch = 0.0F;

    // ─── Вкладки боковой панели ──────────────────────────────────────────────────
    private enum SideTab { PERSON, EFFECTS }
    /**
     * Chooses which content renderEffectsPanel draws under the tabs; PERSON is shown first.
     */
    private SideTab sideTab = SideTab.PERSON;

    /**
     * One placed trash entry: the cell position x, y in the 8-column grid, the footprint w, h as
     * actually occupied, and rot, which is 0 when unrotated and 1 when turned 90°, in which case w
     * and h are already swapped.
     */
    private static class TrashVisual {
        final ClientDeletedItemsData.Entry e;
        final int x, y, w, h, rot;
        TrashVisual(ClientDeletedItemsData.Entry e, int x, int y, int w, int h, int rot) {
            this.e = e; this.x = x; this.y = y; this.w = w; this.h = h; this.rot = rot;
        }
    }

    /** Граница слота экипировки: левый верх и размеры. */
    private record SlotBounds(int x, int y, int w, int h) {}

    /** Текстура оружия и её размеры. */
    private record GunTexture(ResourceLocation tex, int width, int height) {}

    // ─── Приватные методы ────────────────────────────────────────────────────────

    /**
     * Раскладывает удалённые предметы по сетке корзины шириной 8 клеток: крупные первыми,
     * при нехватке места пробует повернуть предмет на 90°. Пересчёт только при смене версии.
     */
    private void rebuildTrashLayoutIfNeeded() {
        // Cheap early return, so calling this every frame or on every mouse query costs nothing
        // until the deleted-items data changes.
        if (trashLayoutVersion == ClientDeletedItemsData.version) return;
        trashLayoutVersion = ClientDeletedItemsData.version;
        // Scroll is reset because the new content may be shorter and the old offset could point
        // past its end.
        trashScroll = 0;
        trashLayout.clear();
        // A copy is sorted, so the shared items list keeps its own order.
        List<ClientDeletedItemsData.Entry> sorted = new ArrayList<>(ClientDeletedItemsData.items);
        // Tallest first, ties broken by widest first, so big items are packed before small ones
        // split up the free space; sizes (3h,2w), (1h,4w), (3h,1w) come out in the order (3,2),
        // (3,1), (1,4).
        sorted.sort(Comparator.comparingInt((ClientDeletedItemsData.Entry e1) -> -GridItemProperties.get(e1.stack).height())
            .thenComparingInt(e1 -> -GridItemProperties.get(e1.stack).width()));
        // Occupancy grid indexed [row][column], 50 rows by 8 columns; an entry that fits nowhere
        // in it is left out of the layout.
        boolean[][] occ = new boolean[50][8];
        for (ClientDeletedItemsData.Entry e : sorted) {
            GridItemProperties.Size size = GridItemProperties.get(e.stack);
            // Width is capped at 8 so a wider item can still be placed: a 10x2 item is laid out as
            // 8x2. Height is not capped, so an item taller than 50 only fits if its rotated form
            // does.
            int w = Math.min(size.width(), 8);
            int h = size.height();
            int placedRot = -1;
            int px = 0, py = 0;
            // First-fit scan, row by row and left to right; the labelled break leaves both loops
            // at once, so the item lands at the topmost, then leftmost, free spot.
            search:
            for (int cy = 0; cy <= 50 - h; cy++) {
                for (int cx = 0; cx <= 8 - w; cx++) {
                    if (areaFree(occ, cx, cy, w, h)) {
                        px = cx; py = cy; placedRot = 0;
                        break search;
                    }
                }
            }
            // Rotation is tried only after the upright search failed, and only for non-square
            // items, since turning a square changes nothing; the loop limits swap as well, so a
            // 5-wide, 2-tall footprint scans columns 0..3 and rows 0..45.
            if (placedRot == -1 && w != h) {
                // Повёрнутый вариант: ширина и высота меняются местами
                searchRotated:
                for (int cy = 0; cy <= 50 - w; cy++) {
                    for (int cx = 0; cx <= 8 - h; cx++) {
                        if (areaFree(occ, cx, cy, h, w)) {
                            px = cx; py = cy; placedRot = 1;
                            break searchRotated;
                        }
                    }
                }
                // Swapping here means the stored w and h, as well as occupy, describe the
                // footprint that was actually searched.
                if (placedRot == 1) {
                    int t = w;
                    w = h;
                    h = t;
                }
            }
            // Entries that could not be placed never reach trashLayout, so they are neither drawn
            // nor found by trashVisualAt.
            if (placedRot != -1) {
                occupy(occ, px, py, w, h);
                trashLayout.add(new TrashVisual(e, px, py, w, h, placedRot));
            }
        }
    }

    /**
     * Content height is the lowest item bottom but at least the visible row count: with 7 visible
     * rows and the lowest item ending at row 12, this returns 12 and the maximum scroll is 5.
     */
    private int trashContentRows() {
        int bottom = 0;
        for (TrashVisual tv : trashLayout) bottom = Math.max(bottom, tv.y + tv.h);
        return Math.max(TRASH_VIEW_ROWS, bottom);
    }

    /**
     * Zero whenever everything fits in the visible rows, which includes an empty trash.
     */
    private int trashMaxScroll() {
        return Math.max(0, trashContentRows() - TRASH_VIEW_ROWS);
    }

    /**
     * No bounds checks here; the search loops keep x + w ≤ 8 and y + h ≤ 50 for every call.
     */
    private static boolean areaFree(boolean[][] occ, int x, int y, int w, int h) {
        for (int dy = 0; dy < h; dy++)
            for (int dx = 0; dx < w; dx++)
                if (occ[y + dy][x + dx]) return false;
        return true;
    }

    /**
     * Marks cells without checking for overlap; it is only called after areaFree has accepted the
     * same rectangle.
     */
    private static void occupy(boolean[][] occ, int x, int y, int w, int h) {
        for (int dy = 0; dy < h; dy++)
            for (int dx = 0; dx < w; dx++)
                occ[y + dy][x + dx] = true;
    }

    /** Предмет корзины под курсором с учётом прокрутки, либо null. */
    @Nullable
    private TrashVisual trashVisualAt(double mouseX, double mouseY) {
        // Rebuilding first means a click right after the deleted-items data changes is tested
        // against the new layout.
        rebuildTrashLayoutIfNeeded();
        if (mouseX < bagGridX || mouseY < bagGridY) return null;
        // 336 is 8 columns × 42 px, and the height covers only the visible rows, so points outside
        // the window return null before any cell math.
        if (mouseX >= bagGridX + 336 || mouseY >= bagGridY + TRASH_VIEW_ROWS * 42) return null;
        int cx = (int) ((mouseX - bagGridX) / 42.0);
        // The cell row adds the scroll offset: a point 100 px below bagGridY with trashScroll 3
        // gives 100 / 42 = 2, so row 5.
        int cy = (int) ((mouseY - bagGridY) / 42.0) + trashScroll;
        // Linear rectangle test over all placed items; placed footprints never overlap, so at most
        // one can match.
        for (TrashVisual tv : trashLayout) {
            if (cx >= tv.x && cx < tv.x + tv.w && cy >= tv.y && cy < tv.y + tv.h) return tv;
        }
        return null;
    }

    /** Нижняя строка подсказок: плашка клавиши с рамкой и серое описание действия. */
    private void renderBottomBar(GuiGraphics gfx) {
        // Key plate height: the 9 used for text centering below, plus 3 px of padding.
        int innerH = 9 + 3;
        // Клавиша выброса берётся из привязки, остальные подписи фиксированы.
        String dropKey = ModKeyBinds.DROP_ITEM_KEY.m_90863_().getString().toUpperCase();
        String[][] hints = {
            {tr("gui.hdws.hint.lmb"), tr("gui.hdws.hint.take")},
            {"R", tr("gui.hdws.hint.rotate")},
            {dropKey, tr("gui.hdws.hint.drop")},
            {tr("gui.hdws.hint.rmb"), tr("gui.hdws.hint.menu")},
        };
        // Measuring pass: each plate is its key text width + 8, then 5 px to the description, then
        // 18 px between hints but not after the last one. A 6-px key with a 40-px description adds
        // 14 + 5 + 40 = 59, plus 18 if another hint follows.
        int totalW = 0;
        int[] kwOf = new int[hints.length];
        for (int i = 0; i < hints.length; i++) {
            kwOf[i] = f_96547_.m_92895_(hints[i][0]) + 8;
            totalW += kwOf[i] + 5 + f_96547_.m_92895_(hints[i][1]);
            if (i < hints.length - 1) totalW += 18;
        }
        // The measured total centers the whole row inside the overlay width.
        int cx = panelX + (totalWidth - totalW) / 2;
        // The row sits 3 px above the overlay bottom, and the separator line sits 6 px above the
        // row.
        int bottomY = panelY + totalHeight - innerH - 3;

        // Тонкая разделительная линия над строкой подсказок
        int sepY = bottomY - 5 - 1;
        gfx.m_280509_(panelX + 8, sepY, panelX + totalWidth - 8, sepY + 1, 0xFF2A2A2A);

        for (int i = 0; i < hints.length; i++) {
            int w = kwOf[i];
            // Плашка клавиши
            gfx.m_280509_(cx, bottomY, cx + w, bottomY + innerH, 0xFF232323);
            gfx.m_280637_(cx, bottomY, w, innerH, 0xFF555555);
            // The key text is centered in its plate by halving the leftover width; the vertical
            // offset (12 − 9) / 2 + 1 comes to 2 px.
            gfx.m_280056_(f_96547_, hints[i][0], cx + (w - f_96547_.m_92895_(hints[i][0])) / 2,
                bottomY + (innerH - 9) / 2 + 1, 0xFFE6E6E6, false);
            cx += w + 5;
            // Описание действия
            gfx.m_280056_(f_96547_, hints[i][1], cx, bottomY + (innerH - 9) / 2 + 1, 0xFF9A9A9A, false);
            // Advances by the same widths and gaps as the measuring pass, so the drawn row matches
            // the centered total.
            cx += f_96547_.m_92895_(hints[i][1]) + 18;
        }
    }

    /** Оверлей перезарядки активного слота оружия: затемнение и неоновая сканирующая полоса. */
    private void renderSlotCooldownOverlay(GuiGraphics gfx, SlotBounds b, GearSlot slot) {
        // Only the active weapon slot gets this overlay: its number (1..4) must map through
        // weaponSlotFromNumber to the slot being drawn, and the same number indexes the cooldown
        // arrays directly.
        GearInventoryData data = getData();
        if (data == null) return;
        int active = data.activeWeaponSlot;
        if (active < 1 || active > 4) return;
        if (GearEvents.weaponSlotFromNumber(active) != slot) return;
        int cd = data.slotCooldowns[active], max = data.maxSlotCooldowns[active];
        // Nothing is drawn when no cooldown is running, and a zero max never reaches the division
        // below.
        if (cd <= 0 || max <= 0) return;

        // Example: cd 30 of max 120 gives progress 0.75 and shade 20; a fresh cooldown starts at
        // 80 and the shade falls to 0 as it ends.
        float progress = 1.0f - (float) cd / (float) max;
        // Затемнение, сходящее на нет по ходу перезарядки.
        int shade = (int) (80 * (1.0f - progress));
        gfx.m_280509_(b.x, b.y, b.x + b.w, b.y + b.h, (shade << 24) | 0x0A0E12);
        // Неоновая полоса, пробегающая слева направо, пока перезаряжается
        long period = 1200L;
        // Phase runs from 0 to 1 every 1200 ms of wall-clock time, so the sweep moves
        // independently of game ticks.
        float phase = (float) (System.currentTimeMillis() % period) / (float) period;
        int bandW = Math.max(18, b.w / 3);
        // bandX travels from b.x − bandW at phase 0 to b.x + b.w + bandW near phase 1, so the band
        // enters fully off the left edge and leaves past the right; for a 60-px slot, bandW is 20
        // and the range runs from −20 to +80.
        int bandX = b.x - bandW + (int) (phase * (b.w + bandW * 2L));
        gfx.m_280588_(b.x, b.y, b.x + b.w, b.y + b.h);
        for (int row = 0; row < b.h; row++) {
            // The horizontal shift shrinks by one per row, from b.h on the top row to 1 on the
            // bottom row, which slants the band.
            int dx = b.h - row;
            gfx.m_280509_(bandX + dx, b.y + row, bandX + dx + bandW, b.y + row + 1, 0x289FE8FF);
            int cAt = bandX + dx + bandW / 2;
            // A fainter second strip starts at the band's middle and runs one band width further,
            // giving a trailing glow on the right.
            gfx.m_280509_(cAt, b.y + row, cAt + bandW, b.y + row + 1, 0x189FE8FF);
        }
        gfx.m_280618_();
        gfx.m_280637_(b.x, b.y, b.w, b.h, 0x509FE8FF);
    }

    private void renderGearSlots(GuiGraphics gfx, int mouseX, int mouseY) {
        GearInventoryData data = getData();

        // GRID and AUTO_EQUIP are skipped here; every other location gets a background, but items
        // at plate locations are drawn by renderPlateSlots instead.
        for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
            if (loc == MoveGearItemPacket.Location.GRID) continue;
            if (loc == MoveGearItemPacket.Location.AUTO_EQUIP) continue;
            SlotBounds b = getSlotBounds(loc);
            boolean hovered = heldStack.m_41619_() && isHovered(mouseX, mouseY, b.x, b.y, b.w, b.h);
            drawSlotBackground(gfx, b.x, b.y, b.w, b.h, hovered);

            // Пластины рисуются отдельно; взятый из слота предмет здесь не показывается.
            if (data != null && !isPlateLocation(loc) && (heldFromLoc != loc || heldStack.m_41619_()) && !isSourceSuppressed(loc, 0, 0)) {
                ItemStack stack = data.getSlot(toGearSlot(loc));
                if (!stack.m_41619_()) {
                    renderCenteredItem(gfx, stack, b.x, b.y, b.w, b.h);
                    // Оверлей перезарядки активного слота оружия поверх иконки.
                    renderSlotCooldownOverlay(gfx, b, toGearSlot(loc));
                }
            }
        }

        // Row below the 212-px-tall preview panel, with a 12-px gap.
        int weaponRowY = leftPanelY + 212 + 12;

        // Плашка слева под превью персонажа.
        int posSize = 38;
        int posX = leftPanelX;
        gfx.m_280509_(posX, weaponRowY, posX + 50, weaponRowY + posSize, 0xFF1B1B1B);
        gfx.m_280637_(posX, weaponRowY, 50, posSize, 0xFF232323);
    }

    /** Центрит предмет в слоте. */
    private void renderCenteredItem(GuiGraphics gfx, ItemStack stack, int x, int y, int slotW, int slotH) {
        if (stack.m_41619_()) return;
        boolean isGun = stack.m_41720_() instanceof IGun;

        // Плашка под оружие.
        boolean rendered3D = false;
        if (isGun) {
            gfx.m_280509_(x, y, x + slotW, y + slotH, 0xFF262626);
            gfx.m_280637_(x, y, slotW, slotH, 0xFF3C3C3C);

            // Соотношение сторон берём из 2D-текстуры оружия, если она есть.
            GunTexture tex = getGunTexture(stack);
            // An aspect of 0 is passed when the gun has no 2D texture.
            float aspect = tex != null ? (float) tex.width() / tex.height() : 0.0F;

            // 3D-превью оружия на месте 2D-иконки.
            rendered3D = Gun3DRenderer.renderGun3D(gfx, stack, x, y, slotW, slotH, 0, aspect);
            // Label and ammo are drawn here only when the 3D preview succeeded; otherwise the 2D
            // branch below draws them itself.
            if (rendered3D) {
                drawItemLabel(gfx, stack, x, y, slotW, 1, 0);
                drawSlotAmmoInfo(gfx, stack, x, y, slotW, slotH);
            }
        }

        // 2D-иконка: для не-оружия — всегда, для оружия — фолбэк, если 3D-превью не сработало.
        if (!rendered3D) {
        GunTexture tex = getGunTexture(stack);
        if (tex != null) {
            gfx.m_280509_(x, y, x + slotW, y + slotH, 0xFF262626);
            gfx.m_280637_(x, y, slotW, slotH, 0xFF3C3C3C);
            // Размер по сетке: клеток × 42 − 4.
            GridItemProperties.Size size = GridItemProperties.get(stack);
            // Grid footprint in pixels; a 3x2 item gives 122x80, and in a 60x40 slot k =
            // min(54/122, 34/80) = 0.425, so it is drawn at 52x34, centered.
            int fw = size.width() * 42 - 4;
            int fh = size.height() * 42 - 4;
            if (fw > slotW - 6 || fh > slotH - 6) { // умещаем в слот, если больше него
                float k = Math.min((slotW - 6.0F) / fw, (slotH - 6.0F) / fh);
                fw = Math.round(fw * k);
                fh = Math.round(fh * k);
            }
            gfx.m_280411_(tex.tex(),
                x + (slotW - fw) / 2, y + (slotH - fh) / 2,
                fw, fh,
                0.0F, 0.0F, 16, 16, 16, 16);
            CompoundTag t = stack.m_41783_();
            // Tag type 8 is the NBT string type, so label and ammo appear only for stacks carrying
            // a string GunId.
            if (t != null && t.m_128425_("GunId", 8)) {
                drawItemLabel(gfx, stack, x, y, slotW, 1, 0);
                drawSlotAmmoInfo(gfx, stack, x, y, slotW, slotH);
            }
        } else {
            // Fallback icon: the 16-px item icon is scaled to the slot minus 4 px, using the
            // smaller axis; a 40x40 slot gives a scale of 2.25. The transform moves to the slot
            // center at depth 100, scales, then shifts back by half of 16, so the icon ends up
            // centered.
            float scaleX = (slotW - 4.0F) / 16.0F;
            float scaleY = (slotH - 4.0F) / 16.0F;
            float scale = Math.min(scaleX, scaleY);
            float centerX = x + slotW / 2.0F;
            float centerY = y + slotH / 2.0F;
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(centerX, centerY, 100.0F);
            gfx.m_280168_().m_85841_(scale, scale, 1.0F);
            gfx.m_280168_().m_252880_(-8.0F, -8.0F, 0.0F);
            gfx.m_280480_(stack, 0, 0);
            gfx.m_280168_().m_85849_();
            if (isGun) {
                drawItemLabel(gfx, stack, x, y, slotW, 1, 0);
                drawSlotAmmoInfo(gfx, stack, x, y, slotW, slotH);
            }
        }
        }
        // Badges are added for every non-empty stack, whichever branch drew the item.
        drawCountBadge(gfx, stack, x, y, slotW);
        drawQuickAccessBadge(gfx, stack, x, y);
    }

    private void renderPreviewAndStats(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Панель превью персонажа.
        int previewX = leftPanelX + 50 + 6;
        int previewY = leftPanelY;
        gfx.m_280509_(previewX, previewY, previewX + 178, previewY + 212, 0xFF1D1D1D);
        gfx.m_280637_(previewX, previewY, 178, 212, 0xFF3A3A3A);

        Player player = f_96541_.f_91074_;
        if (player != null) {
            // Model anchor: the horizontal center of the panel (178 / 2 = 89) and 10 px above its
            // bottom, with 76 passed as the size.
            renderPlayerPreview(gfx, previewX + 89, previewY + 212 - 10, 76, previewYaw, previewPitch, player);
        }
        // Слоты бронепластин.
        renderPlateSlots(gfx, mouseX, mouseY);
        // Панель вкладок состояния и эффектов.
        renderEffectsPanel(gfx, mouseX, mouseY, partialTick);
    }

    /** Слоты бронепластин. */
    private void renderPlateSlots(GuiGraphics gfx, int mouseX, int mouseY) {
        // When plateSlotsVisible is false, nothing is drawn for plates at all, not even the
        // background.
        if (!plateSlotsVisible()) return;
        GearInventoryData data = getData();
        // Index 0 and 1 select PLATE_1 and PLATE_2 and also index the plate cooldown arrays.
        for (int i = 0; i < 2; i++) {
            MoveGearItemPacket.Location loc = i == 0 ? MoveGearItemPacket.Location.PLATE_1 : MoveGearItemPacket.Location.PLATE_2;
            SlotBounds b = getSlotBounds(loc);
            boolean hovered = heldStack.m_41619_() && isHovered(mouseX, mouseY, b.x, b.y, b.w, b.h);
            drawSlotBackground(gfx, b.x, b.y, b.w, b.h, hovered);
            if (data != null && (heldFromLoc != loc || heldStack.m_41619_())) {
                ItemStack st = data.getSlot(i == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2);
                if (!st.m_41619_()) renderCenteredItem(gfx, st, b.x, b.y, b.w, b.h);
            }
            // The overlay is drawn even for an empty plate slot, because it depends only on the
            // cooldown timers.
            renderPlateCooldownOverlay(gfx, b, i);
        }
    }

    /** Оверлей перезарядки бронепластины (как у оружейных слотов). */
    private void renderPlateCooldownOverlay(GuiGraphics gfx, SlotBounds b, int idx) {
        GearInventoryData data = getData();
        if (data == null) return;
        // Same timing and sweep as the weapon overlay, but with a green tint, a minimum band width
        // of 14 and a single strip.
        int cd = data.plateCooldowns[idx], max = data.plateMaxCooldowns[idx];
        if (cd <= 0 || max <= 0) return;
        float progress = 1.0f - (float) cd / (float) max;
        int shade = (int) (80 * (1.0f - progress));
        gfx.m_280509_(b.x, b.y, b.x + b.w, b.y + b.h, (shade << 24) | 0x0A120E);
        long period = 1200L;
        float phase = (float) (System.currentTimeMillis() % period) / (float) period;
        int bandW = Math.max(14, b.w / 3);
        int bandX = b.x - bandW + (int) (phase * (b.w + bandW * 2L));
        gfx.m_280588_(b.x, b.y, b.x + b.w, b.y + b.h);
        for (int row = 0; row < b.h; row++) {
            int dx = b.h - row;
            gfx.m_280509_(bandX + dx, b.y + row, bandX + dx + bandW, b.y + row + 1, 0x287FE87F);
        }
        gfx.m_280618_();
        gfx.m_280637_(b.x, b.y, b.w, b.h, 0x507FE87F);
    }

    private void renderEffectsPanel(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int px = effectsPanelX();
        int py = leftPanelY;
        // Side panel, 120 px wide and as tall as the left panel.
        gfx.m_280509_(px, py, px + 120, py + LEFT_PANEL_HEIGHT, 0xFF1D1D1D);
        gfx.m_280637_(px, py, 120, LEFT_PANEL_HEIGHT, 0xFF3A3A3A);

        // Вкладки «Персонаж» / «Эффекты».
        int contentH = LEFT_PANEL_HEIGHT - 14 - 5;
        int contentY = py + 14 + 3;
        int tabW = 58;
        drawTab(gfx, tr("gui.hdws.tab.person"), px + 1, py + 1, tabW, 14, sideTab == SideTab.PERSON);
        drawTab(gfx, tr("gui.hdws.tab.effects"), px + tabW + 3, py + 1, tabW, 14, sideTab == SideTab.EFFECTS);

        // Обрезка содержимого вкладки
        gfx.m_280588_(px + 1, contentY, px + 120 - 1, contentY + contentH);
        Player player = f_96541_.f_91074_;
        if (player != null) {
            if (sideTab == SideTab.PERSON) renderPersonTab(gfx, player, px + 1, contentY, 118);
            else renderEffectsList(gfx, player, px + 1, contentY, 118, contentH, partialTick);
        }
        gfx.m_280618_();
    }

    // ─── Вкладки и бейджи ────────────────────────────────────────────────────────

    private void drawTab(GuiGraphics gfx, String title, int x, int y, int w, int h, boolean active) {
        gfx.m_280509_(x, y, x + w, y + h, active ? 0xFF2E2E2E : 0xFF232323);
        gfx.m_280637_(x, y, w, h, active ? 0xFF5A5A5A : 0xFF3A3A3A);
        // The title is centered on x + w / 2, and the active tab uses brighter fill, border and
        // text.
        gfx.m_280137_(f_96547_, title, x + w / 2, y + (h - 9) / 2 + 1, active ? 0xFFFFFFFF : 0xFF9A9A9A);
    }

    /** Количество предметов в правом верхнем углу ячейки, уменьшенным шрифтом с тенью. */
    private void drawCountBadge(GuiGraphics gfx, ItemStack stack, int x, int y, int itemW) {
        // Single items and empty stacks get no badge.
        if (stack.m_41613_() <= 1) return;
        String countStr = "x" + stack.m_41613_();
        float textScale = 0.63f;
        gfx.m_280168_().m_85836_();
        // Depth 400, above the 100 used for item icons, so the badge layers over the icon.
        gfx.m_280168_().m_252880_(0, 0, 400);
        int textWidth = f_96547_.m_92895_(countStr);
        // Right-aligned against the scaled width: 12-px text at 0.63 takes about 7.6 px, ending 2
        // px from the right edge.
        float posX = x + itemW - 2 - textWidth * textScale;
        gfx.m_280168_().m_252880_(posX, y + 2, 0);
        gfx.m_280168_().m_85841_(textScale, textScale, 1.0f);
        gfx.m_280056_(f_96547_, countStr, 0, 0, 0xFFFFFFFF, true);
        gfx.m_280168_().m_85849_();
    }

    /**
     * Номер слота быстрого доступа (с единицы) в левом верхнем углу ячейки,
     * если предмет закреплён в QuickAccessData.
     */
    private void drawQuickAccessBadge(GuiGraphics gfx, ItemStack stack, int x, int y) {
        // -1 means the stack is not bound; the displayed number is the slot plus one, so slot 0
        // shows "1".
        int boundSlot = QuickAccessData.getSlotByStack(stack);
        if (boundSlot == -1) return;
        // Размер квадрата
        int bgSize = 9;
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0, 0, 400);
        // Тёмная рамка 1px и светлый фон
        gfx.m_280509_(x + 2, y + 2, x + 2 + bgSize, y + 2 + bgSize, 0xFF111111);
        gfx.m_280509_(x + 3, y + 3, x + 2 + bgSize - 1, y + 2 + bgSize - 1, 0xFF999999);
        String text = String.valueOf(boundSlot + 1);
        float textScale = 0.6f;
        // Centered using the scaled sizes: the text width × 0.6 horizontally and 9 × 0.6
        // vertically.
        float textX = x + 2 + (bgSize - f_96547_.m_92895_(text) * textScale) / 2f;
        float textY = y + 2 + (bgSize - 9 * textScale) / 2f;
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(textX, textY, 0);
        gfx.m_280168_().m_85841_(textScale, textScale, 1.0f);
        gfx.m_280056_(f_96547_, text, 0, 0, 0xFF111111, false);
        gfx.m_280168_().m_85849_();
        // The second pop balances the outer push made before the square was drawn.
        gfx.m_280168_().m_85849_();
    }

    private void renderPersonTab(GuiGraphics gfx, Player player, int x, int y, int w) {
        GearInventoryData data = getData();
        // Health is rounded up so 0.5 shows as 1 rather than 0; max health is truncated.
        int hp = (int) Math.ceil(player.m_21223_());
        int maxHp = (int) player.m_21233_();
        // Броня со снаряжения, без данных — ванильное значение игрока
        int armor = data != null ? data.getTotalArmorPoints() : player.m_21230_();
        // Stat rows start 6 px below the content top and are spaced 24 px apart.
        int ry = y + 6;
        drawStatRow(gfx, "❤", hp + "/" + maxHp, x, ry, w, 0xFFDD5555);
        ry += 24;
        drawStatRow(gfx, "🛡", String.valueOf(armor), x, ry, w, 0xFF7788AA);
        ry += 24;
    }
}
