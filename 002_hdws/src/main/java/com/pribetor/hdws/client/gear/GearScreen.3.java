/*
 * Draws the gear screen's left tool column and its personal-storage panel. rebuildToolbar turns
 * the current grid contents and mode flags into a list of ToolButton objects, and renderToolbar
 * and isOverToolbar read that list to draw buttons and hit-test them. renderStoragePanel draws the
 * current storage shelf from ClientPersonalStorageData each frame: a header with filter buttons, a
 * renamable shelf name, the tab strip, the scrolled cell grid, a placement preview for the held
 * item and a scrollbar. While drawing, it records header button, name and thumb rectangles in
 * fields for hit-testing. It eases the scroll position before calling
 * rebuildStorageVisualIfNeeded.
 */
package com.pribetor.hdws.client.gear;
import com.pribetor.hdws.client.storage.ClientPersonalStorageData;
import com.pribetor.hdws.client.zone.ClientZoneData;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.network.OpenDeletedItemsPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SortGridPacket;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GearScreen extends Screen {
    // Текстуры
    private static final ResourceLocation TEX_SORT    = tex("hdws_sort");
    private static final ResourceLocation TEX_SORT_ACT = tex("hdws_sort_active");
    private static final ResourceLocation TEX_VS      = tex("hdws_vs");
    private static final ResourceLocation TEX_VS_ACT  = tex("hdws_vs_active");
    private static final ResourceLocation TEX_RW      = tex("hdws_rw");
    private static final ResourceLocation TEX_RW_ACT  = tex("hdws_rw_active");
    private static final ResourceLocation TEX_AR      = tex("hdws_ar");
    private static final ResourceLocation TEX_AR_ACT  = tex("hdws_ar_active");
    private static final ResourceLocation TEX_PR      = tex("hdws_pr");
    private static final ResourceLocation TEX_PR_ACT  = tex("hdws_pr_active");
    private static final ResourceLocation TEX_STORAGE     = tex("hdws_storage");
    private static final ResourceLocation TEX_STORAGE_ACT = tex("hdws_storage_active");

    /** Режим хранилища. */
    private boolean storageMode = false;
    // Шапка: кнопки-картинки — хит-тест; полоска-ползунок; флаг драга.
    private final int[][] storageBtnRects = new int[5][4]; // 0 сорт, 1..4 все/оружие/броня/прочее
    /**
     * Holds x, y, width, height of the scrollbar thumb; width is set to 0 on frames with nothing
     * to scroll.
     */
    private final int[] storageThumbRect = new int[4];
    private boolean storageScrollDrag = false;
    // Вид вкладки хранилища — тот же enum ViewMode, что у сумки.
    private ViewMode storageViewMode = ViewMode.ALL;
    // Предмет в руке взят из хранилища — источник при отрисовке прячется.
    private boolean heldFromStorage = false;
    /**
     * Tab and cell of the storage entry the held item came from, with -1 meaning none; used to
     * look that entry up for the placement check and to skip drawing it.
     */
    private int storageSrcTab = -1, storageSrcX = -1, storageSrcY = -1;
    private int storageGridX, storageGridY;
    /**
     * Target scroll position in whole rows, clamped to 0..storageMaxScroll() on every storage
     * render.
     */
    private int storageScroll = 0; // в рядах
    /**
     * A negative value means not started yet, and the first storage render copies storageScroll
     * into it.
     */
    private float storageScrollAnim = -1f; // плавный скролл колесом: текущая отрисованная позиция
    /**
     * storageScrollAnim rounded to the nearest row; all row indexing in the grid uses this instead
     * of the target.
     */
    private int storageScrollView = 0; // целая часть — по ней индексация рядов
    // Переименование текущей полки: клик по имени → поле ввода.
    private boolean storageRenameEdit = false;
    private final StringBuilder storageRenameBuf = new StringBuilder();
    /**
     * Name-area rectangle as x, y, width, height; width is 0 when the name area is 30 px or
     * narrower and no name is drawn.
     */
    private final int[] storageRenameRect = new int[4];

    private int leftPanelX, leftPanelY;
    private int btnColX, gridY;

    // Состояние
    private ItemStack heldStack = ItemStack.f_41583_;           // предмет в руке / перетаскивание
    private boolean creativeMode = false;                       // режим безлимита
    // Сумка открыта в мире: без кнопок фильтров и креатива.
    private boolean bagMode = false;
    private boolean trashMode = false;                          // вкладка «мусор»
    // Предмет в руке взят из мусора и его id.
    private boolean heldFromTrash = false;
    /**
     * -1 while nothing from the trash is held; toggleTrash resets it.
     */
    private long trashSrcId = -1;
    // Открыт диалог подтверждения в мусоре.
    private boolean trashConfirmOpen = false;
    // Контекст-меню и слайдер разделения стопки.
    private boolean isContextMenuOpen = false;
    private ItemStack contextTargetStack = null;
    private boolean isSplitSliderOpen = false;

    /**
     * The ordinal order matters: storage filter button b is shown as selected when ordinal equals
     * b - 1, so reordering constants breaks that mapping.
     */
    private enum ViewMode { ALL, WEAPONS, ARMOR, MISC }

    private ViewMode viewMode = ViewMode.ALL;
    private final List<ToolButton> toolbarButtons = new ArrayList<>();

    /**
     * Every button is a fixed 19x19 square. A button with a null texture draws its label instead,
     * and selected and disabled stay mutable so renderToolbar can refresh them.
     */
    private static class ToolButton {
        final int x, y, w, h;
        @Nullable final ResourceLocation tex, texActive;
        @Nullable final String label; final Runnable action; boolean selected, disabled;
        ToolButton(int x, int y, ResourceLocation t, ResourceLocation ta, Runnable a) { this(x, y, t, ta, a, null); }
        // Кнопка с текстом вместо картинки.
        ToolButton(int x, int y, @Nullable ResourceLocation t, @Nullable ResourceLocation ta, Runnable a, @Nullable String label) {
            this.x = x; this.y = y; this.w = 19; this.h = 19; this.tex = t; this.texActive = ta; this.action = a; this.label = label;
        }
    }

    /**
     * Sorts each grid item into one bucket, testing weapon before armor, so an item that passes
     * both checks counts only as a weapon. Sort sits at gridY, filters follow 27 px lower in 21 px
     * steps, and the bottom group is measured from gridY + 420.
     */
    private void rebuildToolbar() {
        toolbarButtons.clear();
        GearInventoryData data = getData();
        boolean hasW = false, hasA = false, hasM = false;
        if (data != null) for (GridStack gs : data.getGrid().getItems()) {
            ItemStack s = gs.getStack();
            if (isWeaponItem(s)) hasW = true; else if (isArmorItem(s)) hasA = true; else hasM = true;
        }
        // Фильтр, для которого больше нет предметов, сбрасывается на «все».
        if ((viewMode == ViewMode.WEAPONS && !hasW) || (viewMode == ViewMode.ARMOR && !hasA) || (viewMode == ViewMode.MISC && !hasM)) viewMode = ViewMode.ALL;
        int x = btnColX + 1, y = gridY;
        // Sort is always the first button added, and pressing it sends nothing while isFiltered()
        // is true.
        toolbarButtons.add(new ToolButton(x, y, TEX_SORT, TEX_SORT_ACT, () -> { if (!isFiltered()) ModNetwork.CHANNEL.sendToServer(new SortGridPacket()); }));
        y += 27;
        // Filter buttons are left out in bag mode, and a category with no items gets no button.
        if (!bagMode) {
            toolbarButtons.add(viewBtn(x, y, TEX_VS, TEX_VS_ACT, ViewMode.ALL)); y += 21;
            if (hasW) { toolbarButtons.add(viewBtn(x, y, TEX_RW, TEX_RW_ACT, ViewMode.WEAPONS)); y += 21; }
            if (hasA) { toolbarButtons.add(viewBtn(x, y, TEX_AR, TEX_AR_ACT, ViewMode.ARMOR)); y += 21; }
            if (hasM) { toolbarButtons.add(viewBtn(x, y, TEX_PR, TEX_PR_ACT, ViewMode.MISC)); }
        }
        // Мусор и креатив прижаты к низу колонки; без креатива мусор занимает нижнее место.
        boolean cre = f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_() && !bagMode;
        int trashY = cre ? gridY + 420 - 38 - 2 : gridY + 420 - 19;
        ToolButton trashBtn = new ToolButton(x, trashY, null, null, this::toggleTrash, "\u0423");
        trashBtn.selected = trashMode;
        toolbarButtons.add(trashBtn);
        // Хранилище — иконка над мусором; без зоны хранения неактивна.
        ToolButton storageBtn = new ToolButton(x, trashY - 19 - 2, TEX_STORAGE, TEX_STORAGE_ACT, this::onStorageClicked);
        // Selected is true whenever a zone exists, so the icon looks active even outside storage
        // mode.
        storageBtn.selected = storageMode || ClientZoneData.hasZone();
        storageBtn.disabled = !ClientZoneData.hasZone();
        toolbarButtons.add(storageBtn);
        if (!bagMode && f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_()) {
            ToolButton creativeBtn = new ToolButton(x, gridY + 420 - 19, null, null, this::toggleCreative, "C");
            creativeBtn.selected = creativeMode;
            toolbarButtons.add(creativeBtn);
        }
    }

    private void renderToolbar(GuiGraphics gfx, int mouseX, int mouseY) {
        for (ToolButton b : toolbarButtons) {
            // The storage button is found by texture identity and refreshed every frame, because
            // zone state can change between toolbar rebuilds.
            if (b.tex == TEX_STORAGE) { b.disabled = !ClientZoneData.hasZone(); b.selected = storageMode || ClientZoneData.hasZone(); } // живое состояние зоны
        }
        for (ToolButton b : toolbarButtons) {
            // A disabled button never counts as hovered, but a selected one still gets the lighter
            // border and active icon.
            boolean hov = !b.disabled && isHovered(mouseX, mouseY, b.x, b.y, b.w, b.h), active = hov || b.selected;
            int bg = hov ? 0xFF303030 : (b.selected ? 0xFF2A2A2A : 0xFF1E1E1E), border = active ? 0xFF6A6A6A : 0xFF3F3F3F;
            gfx.m_280509_(b.x, b.y, b.x + b.w, b.y + b.h, bg); gfx.m_280637_(b.x, b.y, b.w, b.h, border);
            // Icons are 6 px smaller than the button and inset by 3 px, so 13 px on a 19 px
            // button.
            if (b.tex != null) { int icon = b.w - 6; gfx.m_280411_(active ? b.texActive : b.tex, b.x + 3, b.y + 3, icon, icon, 0, 0, icon, icon, icon, icon); }
            else if (b.label != null) gfx.m_280137_(f_96547_, b.label, b.x + b.w / 2, b.y + (b.h - f_96547_.f_92714_) / 2 + 1, b.disabled ? 0xFF555555 : (active ? 0xFFFFFFFF : 0xFFAAAAAA));
        }
        // Тонкая полоса под первой кнопкой отделяет сортировку от фильтров.
        if (!toolbarButtons.isEmpty()) {
            ToolButton sort = toolbarButtons.get(0);
            int ly = sort.y + sort.h + 4;
            // Drawn 4 px below button 0, which is always sort, and spans from btnColX + 1 to
            // btnColX + 21.
            gfx.m_280509_(btnColX + 1, ly, btnColX + 22 - 1, ly + 1, 0xFF3A3A3A);
        }
    }

    private ToolButton viewBtn(int x, int y, ResourceLocation t, ResourceLocation ta, ViewMode m) {
        // selected is fixed when the button is built, so the highlight only moves after the
        // toolbar is rebuilt.
        ToolButton b = new ToolButton(x, y, t, ta, () -> viewMode = m); b.selected = viewMode == m; return b;
    }

    private void toggleTrash() {
        // Any toggle drops the trash drag source, the confirm dialog, the context menu and the
        // split slider, so no stale state survives the switch.
        trashMode = !trashMode; trashConfirmOpen = false; heldFromTrash = false; trashSrcId = -1;
        isContextMenuOpen = false; isSplitSliderOpen = false; contextTargetStack = null;
        // Entering trash turns creative off and requests the deleted-item list from the server;
        // leaving sends nothing.
        if (trashMode) { creativeMode = false; ModNetwork.CHANNEL.sendToServer(new OpenDeletedItemsPacket()); }
    }

    private boolean isOverToolbar(double mouseX, double mouseY) {
        // Coordinates are truncated to int before the per-button test.
        for (ToolButton b : toolbarButtons) if (isHovered((int) mouseX, (int) mouseY, b.x, b.y, b.w, b.h)) return true;
        return false;
    }

    // ══ Врезка «ХРАНИЛИЩЕ» ═══════════════════════════════════════════════════
    // Полки = вкладки; здесь рисуется текущая.
    private static class StorageVisual { final ClientPersonalStorageData.Entry e; final int vx, vy; StorageVisual(ClientPersonalStorageData.Entry e, int vx, int vy) { this.e = e; this.vx = vx; this.vy = vy; } }
    private final List<StorageVisual> storageVisual = new ArrayList<>();
    /**
     * Indexed as [row][column], 80 by 8; every read checks both bounds first, so cells past that
     * size count as not covered.
     */
    private final boolean[][] storageCovered = new boolean[80][8];
    private int storageFingerprint = Integer.MIN_VALUE;

    private void renderStoragePanel(GuiGraphics gfx, int mouseX, int mouseY) {
        int tabs = ClientPersonalStorageData.tabs();
        int unlocked = ClientPersonalStorageData.unlocked();
        int active = ClientPersonalStorageData.activeTab();
        // Shelves with an index at or above the unlocked count are closed; with 3 unlocked,
        // shelves 0..2 are open and shelf 3 is locked.
        boolean tabLocked = active >= unlocked; // полка вне открытых

        // Плавный скролл колесом: подгонка отрисованной позиции к цели; целая часть индексирует ряды.
        if (storageScrollAnim < 0) storageScrollAnim = storageScroll;
        // Moves 35% of the remaining gap each frame: from 0 toward 4 it goes 1.4, then 2.31, and
        // snaps to the target once within 0.05.
        storageScrollAnim += (storageScroll - storageScrollAnim) * 0.35f;
        if (Math.abs(storageScroll - storageScrollAnim) < 0.05f) storageScrollAnim = storageScroll;
        // Clamped after easing so a shrinking shelf never leaves the drawn position past the last
        // row.
        storageScrollAnim = Math.max(0, Math.min(storageMaxScroll(), storageScrollAnim));
        storageScrollView = Math.round(storageScrollAnim);
        rebuildStorageVisualIfNeeded();

        // Заголовок: «Хранилище» · счётчик · слева от счётчика 5 кнопок-картинок (сорт/все/оружие/броня/прочее).
        gfx.m_280509_(leftPanelX, leftPanelY, leftPanelX + 360, leftPanelY + 16 - 2, 0xFF1D1D1D);
        gfx.m_280056_(f_96547_, tr("gui.hdws.storage.title"), leftPanelX + 2, leftPanelY + 4, 0xFFE8E8E8, true);
        String cnt = unlocked + "/" + tabs;
        // The counter is right-aligned 4 px inside the 360 px wide header.
        int cntX = leftPanelX + 360 - 4 - f_96547_.m_92895_(cnt);
        gfx.m_280056_(f_96547_, cnt, cntX, leftPanelY + 4, 0xFF8A929A, true);
        boolean hasW = false, hasA = false, hasM = false;
        // Entries whose stack reports m_41619_() are skipped, so they add no filter button.
        for (ClientPersonalStorageData.Entry e : ClientPersonalStorageData.items) { if (e.stack.m_41619_()) continue; if (isWeaponItem(e.stack)) hasW = true; else if (isArmorItem(e.stack)) hasA = true; else hasM = true; }
        if ((storageViewMode == ViewMode.WEAPONS && !hasW) || (storageViewMode == ViewMode.ARMOR && !hasA) || (storageViewMode == ViewMode.MISC && !hasM)) storageViewMode = ViewMode.ALL;
        int mini = 12; int mGap = 2;
        // Five 12 px buttons at a 14 px stride end 8 px left of the counter; with cntX = 300 they
        // start at 224, 238, 252, 266 and 280.
        int mx0 = cntX - 6 - 5 * (mini + mGap);
        ResourceLocation[] icons = { TEX_SORT, TEX_VS, TEX_RW, TEX_AR, TEX_PR }, iconsA = { TEX_SORT_ACT, TEX_VS_ACT, TEX_RW_ACT, TEX_AR_ACT, TEX_PR_ACT };
        boolean[] vis = { true, true, hasW, hasA, hasM };
        // Positions are fixed per index, so a hidden filter leaves a gap, and its rectangle is
        // still written, with width 0.
        for (int b = 0; b < 5; b++) { int bx = mx0 + b * (mini + mGap); storageBtnRects[b][0] = bx; storageBtnRects[b][1] = leftPanelY + 1; storageBtnRects[b][2] = vis[b] ? mini : 0; storageBtnRects[b][3] = mini; if (!vis[b]) continue;
            boolean sel = b > 0 && storageViewMode.ordinal() == b - 1, hov = isHovered(mouseX, mouseY, bx, leftPanelY + 1, mini, mini);
            int bg = hov ? 0xFF303030 : (sel ? 0xFF2A2A2A : 0xFF1E1E1E);
            gfx.m_280509_(bx, leftPanelY + 1, bx + mini, leftPanelY + 1 + mini, bg); gfx.m_280637_(bx, leftPanelY + 1, mini, mini, hov || sel ? 0xFF6A6A6A : 0xFF3F3F3F);
            int ic = mini - 2; gfx.m_280411_((hov || sel) ? iconsA[b] : icons[b], bx + 1, leftPanelY + 2, ic, ic, 0, 0, ic, ic, ic, ic);
        }
        // Имя текущей полки — посередине между «Хранилище» и кнопками; не помещается — уменьшается.
        int nameL = leftPanelX + 2 + f_96547_.m_92895_(tr("gui.hdws.storage.title")) + 10;
        int nameR = mx0 - 8; // левый край блока кнопок минус зазор
        String shelf = ClientPersonalStorageData.getTabName(active);
        // While renaming, the edit buffer is shown with a trailing underscore; an unnamed shelf
        // falls back to a numbered label starting at 1.
        String shown = storageRenameEdit ? (storageRenameBuf + "_") : (shelf != null ? shelf : tr("gui.hdws.storage.shelf", active + 1));
        if (nameR - nameL > 30) {
            // The scale is at most 0.9, and the text is centred by its scaled width: tx = nameL +
            // (space - width * ns) / 2.
            float ns = fitScale(shown, nameR - nameL, 0.9f); String nm = fitText(shown, nameR - nameL, ns);
            float tx = nameL + (nameR - nameL - f_96547_.m_92895_(nm) * ns) / 2f;
            gfx.m_280168_().m_85836_(); gfx.m_280168_().m_252880_(tx, leftPanelY + 4, 0); gfx.m_280168_().m_85841_(ns, ns, 1f);
            // Drawn at 0,0, so its position and size come only from tx and ns.
            gfx.m_280056_(f_96547_, nm, 0, 0, storageRenameEdit ? 0xFF7FD98A : 0xFFB9C2CC, false);
            gfx.m_280168_().m_85849_();
            storageRenameRect[0] = nameL; storageRenameRect[1] = leftPanelY + 1; storageRenameRect[2] = nameR - nameL; storageRenameRect[3] = 13;
            // Подчёркивание при наведении — под самой строкой.
            if (!storageRenameEdit && isHovered(mouseX, mouseY, nameL, leftPanelY + 1, nameR - nameL, 13))
                gfx.m_280509_(nameL, leftPanelY + 16 - 3, nameR, leftPanelY + 16 - 2, 0xFF666666);
        } else storageRenameRect[2] = 0;
        // Полоса вкладок 0..tabs-1.
        int tw = Math.max(10, 356 / Math.max(1, tabs));
        int ty0 = leftPanelY + 16;
        for (int i = 0; i < tabs; i++) {
            int tx = leftPanelX + 2 + i * tw; boolean act = i == active, unl = i < unlocked;
            boolean hov = isHovered(mouseX, mouseY, tx, ty0, tw - 1, 14);
            int bg = act ? 0xFF3A3A3A : (hov ? 0xFF2E2E2E : (unl ? 0xFF232323 : 0xFF1B1B1B));
            gfx.m_280509_(tx, ty0, tx + tw - 1, ty0 + 16 - 2, bg);
            gfx.m_280637_(tx, ty0, tw - 1, 14, act ? 0xFF6A6A6A : (unl ? 0xFF3F3F3F : 0xFF2A2A2A));
            gfx.m_280137_(f_96547_, String.valueOf(i + 1), tx + (tw - 1) / 2, ty0 + 4, unl ? (act ? 0xFFFFFFFF : 0xFFB0B0B0) : 0xFF555555);
        }

        int cols = ClientPersonalStorageData.cols(), rows = ClientPersonalStorageData.rows();
        // Clamped here as well, because the row count can drop while the screen is open.
        storageScroll = Math.max(0, Math.min(storageMaxScroll(), storageScroll));
        int gridH = storageGridH();
        // Paired with the m_280618_ call after the items, so this bracket covers all drawing of
        // cells and items.
        gfx.m_280588_(storageGridX, storageGridY, storageGridX + cols * 42, storageGridY + gridH);
        // Ячейка под курсором подсвечивается, только когда рука пуста.
        int hovCx = -1, hovCy = -1;
        if (heldStack.m_41619_() && !tabLocked) {
            if (mouseX >= storageGridX && mouseX < storageGridX + cols * 42 && mouseY >= storageGridY && mouseY < storageGridY + gridH) {
                // Row and column come from integer division by the 42 px cell; 100 px below the
                // grid top is row 2 plus storageScrollView.
                hovCx = (mouseX - storageGridX) / 42; hovCy = (mouseY - storageGridY) / 42 + storageScrollView;
            }
        }
        // Фон ячеек; при фильтре занятость берётся из storageCovered.
        for (int cy = storageScrollView; cy < rows; cy++) {
            int sy = storageGridY + (cy - storageScrollView) * 42;
            if (sy >= storageGridY + gridH) break;
            for (int cx = 0; cx < cols; cx++) {
                int x = storageGridX + cx * 42;
                // With a filter active, occupancy comes from storageCovered, not from the real
                // cell contents.
                boolean occ = storageFiltered() ? (cy < storageCovered.length && cx < storageCovered[0].length && storageCovered[cy][cx]) : storageCellOccupied(cx, cy);
                // Свободная ячейка под курсором.
                boolean dropCellG = !occ && cx == hovCx && cy == hovCy;
                gfx.m_280509_(x, sy, x + 42 - 1, sy + 42 - 1, dropCellG ? 0xFF3A3A3A : 0xFF262626);
            }
        }
        // Borders get their own pass after all backgrounds, so a later cell's background cannot
        // cover a neighbour's border.
        for (int cy = storageScrollView; cy < rows; cy++) {
            int sy = storageGridY + (cy - storageScrollView) * 42;
            if (sy >= storageGridY + gridH) break;
            for (int cx = 0; cx < cols; cx++) gfx.m_280637_(storageGridX + cx * 42, sy, 41, 41, 0xFF454545);
        }
        // Замки:
        //  • tabLocked — полка целиком закрыта: затемнение и замок на каждой ячейке.
        //  • storageFiltered() — замок на ячейках, не покрытых отфильтрованными предметами.
        if (tabLocked) for (int cy = storageScrollView; cy < rows; cy++) {
            int sy = storageGridY + (cy - storageScrollView) * 42;
            if (sy >= storageGridY + gridH) break;
            for (int cx = 0; cx < cols; cx++) {
                int x = storageGridX + cx * 42;
                gfx.m_280509_(x + 1, sy + 1, x + 42 - 2, sy + 42 - 2, 0x59000000);
                drawLock(gfx, x, sy);
            }
        } else if (storageFiltered()) {
            for (int cy = storageScrollView; cy < rows; cy++) {
                int sy = storageGridY + (cy - storageScrollView) * 42;
                if (sy >= storageGridY + gridH) break;
                for (int cx = 0; cx < cols; cx++) {
                    boolean covered = cy < storageCovered.length && cx < storageCovered[0].length && storageCovered[cy][cx];
                    if (!covered) drawLock(gfx, storageGridX + cx * 42, sy);
                }
            }
        }
        // Предмет в руке: заливка по футпринту в позиции анкора — зелёная, если место свободно, иначе красная.
        if (!heldStack.m_41619_() && !tabLocked && !storageFiltered()) {
            int w = footprintWidth(), h = footprintHeight();
            int[] c = getAdjustedStorageCell(mouseX, mouseY, w, h);
            if (c != null) {
                ClientPersonalStorageData.Entry src = heldFromStorage ? ClientPersonalStorageData.entryAt(storageSrcTab, storageSrcX, storageSrcY) : null;
                // When the held item came from storage, its source entry is passed along with the
                // area.
                boolean ok = storageAreaFree(active, c[0], c[1], w, h, src);
                int color = ok ? 0x50003300 : 0x50330000;
                for (int dy = 0; dy < h; dy++) for (int dx = 0; dx < w; dx++) {
                    int cx = c[0] + dx, cy = c[1] + dy;
                    // Footprint cells past the grid edge or outside the visible rows are not
                    // tinted.
                    if (cx >= cols || cy >= rows) continue;
                    int sy = storageGridY + (cy - storageScrollView) * 42;
                    if (sy + 42 <= storageGridY || sy >= storageGridY + gridH) continue;
                    gfx.m_280509_(storageGridX + cx * 42, sy, storageGridX + cx * 42 + 42 - 1, sy + 42 - 1, color);
                }
            }
        }
        // Предметы в видимых рядах; источник драга не рисуем.
        for (StorageVisual sv : storageVisual) {
            ClientPersonalStorageData.Entry e = sv.e;
            if (e.stack.m_41619_()) continue;
            // Entries whose rows do not overlap the visible window of gridH / 42 + 1 rows are
            // skipped; a 336 px grid shows rows storageScrollView through storageScrollView + 8.
            if (sv.vy + storageEntryH(e) <= storageScrollView || sv.vy >= storageScrollView + (gridH / 42 + 1)) continue;
            // The source entry is hidden only while the hand is not empty, so a drag that ends
            // empty-handed shows it again.
            if (!heldFromStorage || heldStack.m_41619_() || e.tab != storageSrcTab || e.x != storageSrcX || e.y != storageSrcY)
                renderCellItem(gfx, e.stack, storageGridX + sv.vx * 42, storageGridY + (sv.vy - storageScrollView) * 42, storageEntryW(e), storageEntryH(e), e.rot);
        }
        gfx.m_280618_();
        // Полоса прокрутки справа от сетки — только если есть за что крутить. storageThumbRect — для хит-теста.
        if (storageMaxScroll() > 0) {
            int trackX = storageGridX + cols * 42 + 3, trackH = gridH;
            gfx.m_280509_(trackX, storageGridY, trackX + 4, storageGridY + trackH, 0xFF1E1E1E);
            // Thumb height is the visible share of all rows, with a 14 px minimum: a 336 px track
            // with 8 visible rows out of 20 gives 134 px.
            int thumbH = Math.max(14, (int)(trackH * ((float)(storageRowsVisible() * 42) / (rows * 42))));
            // The thumb follows the eased scroll, so it slides along with the grid, not with the
            // target.
            int thumbY = storageGridY + (int)((trackH - thumbH) * (storageScrollAnim / (float) storageMaxScroll()));
            storageThumbRect[0] = trackX; storageThumbRect[1] = thumbY; storageThumbRect[2] = 4; storageThumbRect[3] = thumbH;
            gfx.m_280509_(trackX, thumbY, trackX + 4, thumbY + thumbH, storageScrollDrag ? 0xFFA0A0A0 : 0xFF6A6A6A);
        } else storageThumbRect[2] = 0;
    }

}
