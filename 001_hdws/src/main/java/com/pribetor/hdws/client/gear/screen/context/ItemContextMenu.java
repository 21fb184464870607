package com.pribetor.hdws.client.gear.screen.context;

import com.pribetor.hdws.client.gear.screen.widget.AmountSelector;
import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.storage.StorageUpgradeItem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Menu contestuale degli oggetti: USA (solo upgrade), SPLIT, PIN/UNPIN (solo
 * griglia), ISPEZIONA, ELIMINA. Resta aperto finche' non si sceglie o si clicca
 * fuori. Lo split riusa l'AmountSelector esistente.
 */
public final class ItemContextMenu {

    /**
     * The display order comes from rows(), not from this declaration order.
     */
    public enum Action {
        USE, SPLIT, PIN, INSPECT, DELETE
    }

    /** Contesto dell'item cliccato. */
    public record Target(ItemStack stack, MoveGearItemPacket.Location location,
                         int gridX, int gridY, int rotation, boolean pinned,
                         boolean storage, int storageTab, int storageX, int storageY,
                         boolean canInspect) {}

    /**
     * Esecuzione delle azioni, iniettata dallo screen (così il menu non tocca
     * lo stato screen-level). USE/PIN/DELETE ricevono il Target; SPLIT riceve
     * il target di partenza + amount finale sotto lo stesso enum.
     */
    public interface Actions {
        /** Disponibilita del pulsante per il target corrente. */
        boolean isEnabled(Action action, Target target);
        /** @param amount 0 per le azioni senza quantita'; >0 = quantita' dello split. */
        void execute(Action action, Target target, int amount);
    }

    // ─── Layout ───
    private static final int MENU_W = 95;
    /**
     * Row pitch is BTN_H + BTN_GAP = 17 px. Hit-testing and rendering both depend on it.
     */
    private static final int BTN_H = 15;
    private static final int BTN_GAP = 2;
    private static final int PAD = 3;

    private final Actions actions;
    private final AmountSelector amountSelector;

    /**
     * Stays set while the split sheet is open, which is how isSplitOpen() tells the sheet belongs
     * to this menu.
     */
    private Target target;
    private boolean open;
    private int x;
    private int y;

    /** Bottone sotto il mouse-down: traccia press per dare feedback "riempi al
     *  press, svuota al release" (l'azione parte su release, in mouseReleased). */
    private int pressedRow = -1;

    public ItemContextMenu(Actions actions, AmountSelector amountSelector) {
        this.actions = actions;
        this.amountSelector = amountSelector;
    }

    public boolean isOpen() {
        return open;
    }

    /** True while the split selector is open for this menu's target. */
    public boolean isSplitOpen() {
        // Only a SPLIT release sets open to false while keeping target, so this state means the
        // sheet is showing.
        return !open && target != null && amountSelector.isOpen();
    }

    /** The cursor tooltip must never appear under an active menu or sheet. */
    public boolean isBlockingTooltip() {
        return open || isSplitOpen();
    }

    public Target target() {
        return target;
    }

    /** Apre il menu sull'item cliccato, clampato dentro lo schermo. */
    public void open(Target t, int mouseX, int mouseY, int screenW, int screenH) {
        // Cancels a split sheet left open for a previous target before taking the new one.
        closeAll();
        this.target = t;
        this.open = true;
        this.pressedRow = -1;
        // Keeps a 2 px margin on the right and bottom edges only. For example, screenW 320 gives x
        // ≤ 223. menuHeight() runs after target is set, because the row count depends on it.
        this.x = Math.min(mouseX, screenW - MENU_W - 2);
        this.y = Math.min(mouseY, screenH - menuHeight() - 2);
    }

    /**
     * Does not touch the amount selector. The selector's confirm and cancel callbacks call this
     * method.
     */
    public void close() {
        this.open = false;
        this.pressedRow = -1;
        this.target = null;
    }

    /** Chiude anche a cascata la sheet SPLIT eventualmente aperta sopra. */
    public void closeAll() {
        if (isSplitOpen()) amountSelector.cancel();
        this.open = false;
        this.pressedRow = -1;
        this.target = null;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Voci (cambiano col tipo di target)
    // ═══════════════════════════════════════════════════════════════════════════

    private Action[] rows() {
        // No target means no rows, so menuHeight() is just PAD * 2 = 6.
        if (target == null) return new Action[0];
        if (target.storage()) {
            // Storage: niente USA/PIN, INSPECT solo se ispezionabile.
            ArrayList<Action> sv = new ArrayList<>();
            sv.add(Action.SPLIT);
            if (target.canInspect()) sv.add(Action.INSPECT);
            sv.add(Action.DELETE);
            return sv.toArray(new Action[0]);
        }
        boolean isUpgrade = target.stack() != null
                && target.stack().m_41720_() instanceof StorageUpgradeItem;
        boolean inGrid = target.location() == MoveGearItemPacket.Location.GRID;
        ArrayList<Action> rows = new ArrayList<>();
        if (isUpgrade) rows.add(Action.USE);
        rows.add(Action.SPLIT);
        if (inGrid) rows.add(Action.PIN);
        if (target.canInspect()) rows.add(Action.INSPECT);
        rows.add(Action.DELETE);
        return rows.toArray(new Action[0]);
    }

    private int menuHeight() {
        int n = rows().length;
        // Example: 5 rows give 6 + 75 + 8 = 89 px.
        return PAD * 2 + n * BTN_H + Math.max(0, n - 1) * BTN_GAP;
    }

    private int rowAt(double mx, double my) {
        // The right edge x + MENU_W is inclusive.
        if (!open || mx < x || mx > x + MENU_W) return -1;
        // The offset is measured from the first button's top; a click in the top padding returns
        // -1.
        double row = (my - y - PAD);
        if (row < 0) return -1;
        int i = (int) (row / (BTN_H + BTN_GAP));
        Action[] rows = rows();
        // Clicks in the bottom padding land past the last row and are rejected here.
        if (i < 0 || i >= rows.length) return -1;
        // Il gap tra bottoni non e' cliccabile.
        double within = row - (double) i * (BTN_H + BTN_GAP);
        // Example: offset 16 gives i = 0 and within = 16 ≥ 15, so it hits the gap.
        return within < BTN_H ? i : -1;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Abilitazione azioni
    // ═══════════════════════════════════════════════════════════════════════════

    private boolean rowEnabled(Action a) {
        if (target == null) return false;
        // Requiring more than one item keeps the split maximum stackCount - 1 at least 1.
        if (a == Action.SPLIT) {
            // SPLIT solo con stack da piu' di un pezzo.
            return target.stack() != null && target.stack().m_41613_() > 1
                    && actions.isEnabled(a, target);
        }
        return actions.isEnabled(a, target);
    }

    private String label(Action a) {
        return switch (a) {
            case USE -> tr("gui.hdws.ctx.use");
            case SPLIT -> tr("gui.hdws.ctx.split");
            // The label toggles on the target's pinned flag.
            case PIN -> target != null && target.pinned()
                    ? tr("gui.hdws.ctx.unpin")
                    : tr("gui.hdws.ctx.pin");
            case INSPECT -> tr("gui.hdws.ctx.inspect");
            case DELETE -> tr("gui.hdws.ctx.delete");
        };
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Render
    // ═══════════════════════════════════════════════════════════════════════════

    public void render(GuiGraphics gfx, Font font, int mouseX, int mouseY) {
        if (!open || target == null) return;
        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        // Sopra a tutto.
        pose.m_252880_(0.0F, 0.0F, 500.0F);

        int h = menuHeight();
        gfx.m_280509_(x, y, x + MENU_W, y + h, 0xF01E1E1E);
        gfx.m_280637_(x, y, MENU_W, h, 0xFF555555);

        Action[] rows = rows();
        int hoverRow = rowAt(mouseX, mouseY);
        for (int i = 0; i < rows.length; i++) {
            Action a = rows[i];
            boolean enabled = rowEnabled(a);
            // Disabled rows never show hover or pressed styling.
            boolean hover = enabled && i == hoverRow;
            // Reattivo al press: riempi subito (fill/bordo più accesi + label
            // chiara); l'azione parte al release (mouseReleased), non qui.
            boolean filled = hover && i == pressedRow;
            boolean destructive = a == Action.DELETE;
            int bx = x + PAD;
            int by = y + PAD + i * (BTN_H + BTN_GAP);
            int bw = MENU_W - PAD * 2;
            int fill = filled ? 0xFF4E4E4E : hover ? 0xFF3A3A3A : 0xFF262626;
            int edge = filled ? 0xFF9A9A9A : hover ? 0xFF7A7A7A : 0xFF454545;
            gfx.m_280509_(bx, by, bx + bw, by + BTN_H, fill);
            gfx.m_280637_(bx, by, bw, BTN_H, edge);
            // Centres the font line in the button and drops the text 1 px while pressed.
            int ty = by + (BTN_H - font.f_92710_) / 2 + 1 + (filled ? 1 : 0);
            int color = !enabled ? 0xFF666666
                    : filled ? (destructive ? 0xFFFF9E9E : 0xFFFFE9A0)
                    : hover ? (destructive ? 0xFFFF6B6B : 0xFFFFFFFF)
                    : destructive ? 0xFFD96A6A : 0xFFDDDDDD;
            gfx.m_280056_(font, label(a), bx + 5, ty, color, false);
        }

        pose.m_85849_();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Input — ritorna true se l'evento e' stato consumato dal menu.
    // ═══════════════════════════════════════════════════════════════════════════

    public boolean mouseClicked(double mx, double my, int button) {
        // La sheet split riceve tutti i click mentre e' aperta.
        if (isSplitOpen()) return amountSelector.mouseClicked(mx, my, button);
        if (!open) return false;
        // Bounds are inclusive. An outside click closes the menu and is consumed, so it does not
        // reach the screen below.
        boolean inside = mx >= x && mx <= x + MENU_W
                && my >= y && my <= y + menuHeight();
        if (!inside) {
            close();
            return true;
        }
        // Only the left button arms a row. Other buttons inside the menu are consumed without
        // arming anything.
        if (button == 0) pressedRow = rowAt(mx, my);
        return true;
    }

    public boolean mouseDragged(double mx, int button) {
        return isSplitOpen() && amountSelector.mouseDragged(mx, button);
    }

    public boolean mouseReleased(double mx, double my, int button) {
        if (isSplitOpen()) return amountSelector.mouseReleased(button);
        // Non-left releases are not consumed.
        if (!open || button != 0) return false;
        // Niente press tracciato → il menu si chiude al release, niente azione.
        if (pressedRow == -1) {
            close();
            return true;
        }
        Action[] rows = rows();
        int row = rowAt(mx, my);
        // L'azione parte SOLO se press e release sono sullo stesso bottone
        // enabled (altrimenti e' un trascinamento annullato). Fuori bbox o
        // press/release diversi → chiude senza azione.
        int released = pressedRow;
        pressedRow = -1;
        // The range check also covers a row count that changed between press and release.
        if (row == released && row >= 0 && row < rows.length) {
            Action a = rows[row];
            if (!rowEnabled(a)) {
                close();
                return true;
            }
            if (a == Action.SPLIT) {
                // Il selettore prende il posto del menu.
                open = false;
                Target t = target;
                // Massimo: stack-1, limitato dal limite di stack della destinazione.
                int stackCount = t.stack().m_41613_();
                int availableDestinationHeadroom = t.storage()
                        ? StackSizeManager.resolvePersonalStorage(t.stack())
                        : StackSizeManager.resolveInventory(t.stack());
                int maximum = Math.min(stackCount - 1, availableDestinationHeadroom);
                int initial = Math.max(1, stackCount / 2);
                amountSelector.open(1, maximum, initial, x, y,
                        n -> {
                            actions.execute(Action.SPLIT, t, n);
                            close();
                            return true;
                        }, this::close);
                return true;
            }
            // Amount 0 marks an action without a quantity, per the Actions contract.
            actions.execute(a, target, 0);
            closeAll();
            return true;
        }
        // Trascinamento annullato (press/release su bottoni diversi): chiudi
        // senza azione.
        close();
        return true;
    }

    private static String tr(String key, Object... args) {
        // Builds a fresh translated string on each call.
        return Component.m_237110_(key, args).getString();
    }
}
