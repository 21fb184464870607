/*
 * Lays out, draws and hit-tests the left part of the gear screen: the equipment slot cells, a
 * rotatable player preview with two plate slots over it, and a side panel that switches between a
 * stats tab and a scrollable effects list. The owning screen must call setLayout before rendering,
 * because slot geometry, preview geometry and every render step read the stored Layout. Mouse
 * handlers change per-instance state (active tab, effects scroll offset, preview yaw and drag
 * anchor), and render reads that state back on the next frame. render draws the slot cells first,
 * then the preview background, the player model, the plate slots and the side panel, so later
 * layers paint over earlier ones. Placement checks go through accepts, which combines armor type
 * checks, a plate-visibility rule and SlotRules weapon checks.
 */
package com.pribetor.hdws.client.gear.screen.equipment;

import com.pribetor.hdws.client.gear.FixedScaleScreen;
import com.pribetor.hdws.client.gear.screen.GearCursorState;
import com.pribetor.hdws.client.gear.screen.render.GearPanelRenderBridge;
import com.pribetor.hdws.config.HealthRegenConfig;
import com.pribetor.hdws.config.StackSizeManager;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.SlotRules;
import com.pribetor.hdws.gear.curios.CuriosEquipmentManager;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.storage.StorageUpgradeItem;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * Left side of the gear screen: gear-slot column, player preview, plate slots
 * and effects panel (Person / Effects tabs).
 * Holds layout, drawing, hit-testing, accept rules and preview input state
 * for this area.
 */
public final class EquipmentPanel {

    /**
     * Vertical pitch of one effects-list row in pixels. Each row box is 2 pixels shorter, which
     * leaves a gap, and the same value sets both the scroll limit and the size of one wheel step.
     */
    public static final int EFFECT_ROW_H = 26;
    /** Tint painted over the slot the cursor currently hovers. */
    private static final int HOVER_TINT = 0x0AFFFFFF;
    /**
     * Alpha applied through the shader color while a placeholder icon is drawn, so hints look
     * faded; drawSlotHintIcon sets it back to 1 afterwards.
     */
    private static final float SLOT_HINT_ALPHA = 0.55f;
    /**
     * Inset on each side of a slot that the hint icon must fit inside. A 24 pixel slot leaves a 12
     * by 12 area, and a slot 12 pixels or smaller shows no icon.
     */
    private static final int SLOT_HINT_PAD = 6;

    /**
     * Selects the side panel body: handleTabClick switches it, and renderEffectsPanel picks the
     * person stats or the effects list from it.
     */
    public enum SideTab {
        PERSON,
        EFFECTS
    }

    private SideTab sideTab = SideTab.PERSON;
    /**
     * Pixel offset into the effects list. scrollEffects keeps it between 0 and the overflow
     * height, clampEffectsScroll lowers it when the list shrinks, and clicking the Person tab
     * resets it to 0.
     */
    private int effectsScroll = 0;

    /**
     * Added to 180 degrees to give the preview model's facing. Horizontal dragging changes it by
     * one degree per pixel moved.
     */
    private float previewYaw = 0f;
    /**
     * Nothing in this class assigns it after initialisation, so the model is drawn with a pitch of
     * 0.
     */
    private float previewPitch = 0f;
    /**
     * True between beginPreviewDrag and endPreviewDrag; dragPreview ignores mouse moves while it
     * is false.
     */
    private boolean draggingPreview = false;
    /**
     * Mouse position at the previous drag event, used as the origin for the next delta.
     */
    private double lastMouseX;
    private double lastMouseY;

    public SideTab sideTab() {
        return sideTab;
    }

    public boolean isPersonTab() {
        return sideTab == SideTab.PERSON;
    }

    public boolean isEffectsTab() {
        return sideTab == SideTab.EFFECTS;
    }

    public float previewYaw() {
        return previewYaw;
    }

    public float previewPitch() {
        return previewPitch;
    }

    public int effectsScroll() {
        return effectsScroll;
    }

    /**
     * Every pixel measurement the panel geometry is derived from. leftX and leftY anchor the top
     * of the armor column, the preview sits one previewGap right of that column, and the weapon
     * rows start sectionGap below the armor column.
     */
    public record Layout(int leftX, int leftY, int armorSlot, int armorGap, int armorColumnH,
                         int previewGap, int previewW, int previewH, int plateSlot, int plateMargin,
                         int sectionGap, int pocketW, int slotGap, int weaponRowH, int grenadeSize,
                         int knifeW, int secondaryX, int secondaryW, int secondaryH,
                         int weaponRowGap, int mainW, int mainH, int effectsW, int leftPanelHeight,
                         int tabH) {
    }

    /**
     * Screen-pixel rectangle. inside() treats its right and bottom edges as exclusive.
     */
    public record SlotBounds(int x, int y, int w, int h) {
    }

    /** True when the item in the given slot should not be drawn. */
    @FunctionalInterface
    public interface SourceSuppressed {
        /**
         * renderGearSlots always passes 0 and 0 for the two coordinates, so a result can depend
         * only on the location.
         */
        boolean test(MoveGearItemPacket.Location loc, int x, int y);
    }

    /**
     * Must be called before render. slotBounds and effectsPanelX return zeros while no layout is
     * set, but previewX, the preview size accessors and the render methods read the layout
     * directly.
     */
    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    // ---------------------------------------------------------------------
    // Tabs, preview drag and effects scrolling
    // ---------------------------------------------------------------------

    public boolean isOverPlateSlot(double mouseX, double mouseY, @Nullable GearInventoryData data) {
        // Hidden plate slots can never be hovered, so a drop over their screen area is not treated
        // as a plate target.
        if (!plateSlotsVisible(data)) {
            return false;
        }
        SlotBounds p1 = slotBounds(MoveGearItemPacket.Location.PLATE_1);
        SlotBounds p2 = slotBounds(MoveGearItemPacket.Location.PLATE_2);
        return inside(mouseX, mouseY, p1.x(), p1.y(), p1.w(), p1.h())
                || inside(mouseX, mouseY, p2.x(), p2.y(), p2.w(), p2.h());
    }

    /**
     * Returns the first location in enum order whose rectangle contains the point, or null when
     * the point is outside every slot. GRID and AUTO_EQUIP have no rectangle in this panel and are
     * skipped.
     */
    public @Nullable MoveGearItemPacket.Location slotAt(double mouseX, double mouseY, @Nullable GearInventoryData data) {
        for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
            if (loc == MoveGearItemPacket.Location.GRID
                    || loc == MoveGearItemPacket.Location.AUTO_EQUIP) {
                continue;
            }
            // Plate locations are skipped while hidden, so their area resolves to null rather than
            // a plate.
            if ((loc == MoveGearItemPacket.Location.PLATE_1
                    || loc == MoveGearItemPacket.Location.PLATE_2)
                    && !plateSlotsVisible(data)) {
                continue;
            }
            SlotBounds b = slotBounds(loc);
            if (inside(mouseX, mouseY, b.x(), b.y(), b.w(), b.h())) {
                return loc;
            }
        }
        return null;
    }

    /**
     * The two tabs split the panel width minus 4 pixels. Each starts 1 pixel in, with a 2 pixel
     * gap between them. For panelW 100, tabW is 48, Person covers x+1 to x+48 and Effects covers
     * x+51 to x+98. renderEffectsPanel draws the tabs with the same arithmetic, so hits match what
     * is drawn.
     */
    public boolean handleTabClick(double mouseX, double mouseY, int panelX, int panelY, int panelW, int tabH) {
        int tabW = (panelW - 4) / 2;
        if (inside(mouseX, mouseY, panelX + 1, panelY + 1, tabW, tabH)) {
            sideTab = SideTab.PERSON;
            // Going back to Person resets the scroll, so the next visit to Effects starts at the
            // top; switching to Effects keeps the current offset.
            effectsScroll = 0;
            return true;
        }
        if (inside(mouseX, mouseY, panelX + tabW + 3, panelY + 1, tabW, tabH)) {
            sideTab = SideTab.EFFECTS;
            return true;
        }
        return false;
    }

    /**
     * Only stores the anchor; the caller decides whether the press landed on the preview.
     */
    public void beginPreviewDrag(double mouseX, double mouseY) {
        draggingPreview = true;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    public boolean dragPreview(double mouseX, double mouseY) {
        if (!draggingPreview) {
            return false;
        }
        // Only horizontal motion turns the model: moving right by 10 pixels lowers yaw by 10
        // degrees. The vertical position is recorded but does not change pitch.
        previewYaw -= (float) (mouseX - lastMouseX);
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        return true;
    }

    public boolean endPreviewDrag() {
        if (!draggingPreview) {
            return false;
        }
        draggingPreview = false;
        return true;
    }

    /**
     * Lowers the offset when the list shrinks or the area grows. For example, 5 effects of 26
     * pixels in a 100 pixel area give a maximum of 30. It never raises the offset, and
     * scrollEffects never lets it go below 0.
     */
    public void clampEffectsScroll(int effectCount, int contentHeight, int rowHeight) {
        int max = Math.max(0, effectCount * rowHeight - contentHeight);
        effectsScroll = Math.min(effectsScroll, max);
    }

    /**
     * Handles the wheel only on the Effects tab with the mouse over the list area. Otherwise it
     * returns false so the caller can route the wheel elsewhere.
     */
    public boolean scrollEffects(double mouseX, double mouseY, double delta, int x, int y, int w, int h, int effectCount, int rowHeight) {
        if (sideTab != SideTab.EFFECTS || !inside(mouseX, mouseY, x, y, w, h)) {
            return false;
        }
        int max = Math.max(0, effectCount * rowHeight - h);
        // Each wheel event moves exactly one row whatever the size of delta, and a delta of 0
        // moves nothing; a positive delta scrolls up. With 5 rows of 26 in a height of 100 the
        // maximum is 30, so scrolling down goes 0, 26, then stops at 30.
        effectsScroll = Math.max(0, Math.min(max, effectsScroll - (int) Math.signum(delta) * rowHeight));
        return true;
    }

    // ---------------------------------------------------------------------
    // Slot rules + geometry
    // ---------------------------------------------------------------------

    /**
     * Plate slots are shown only while the gear data reports plate capacity.
     */
    public boolean plateSlotsVisible(@Nullable GearInventoryData data) {
        return data != null && data.plateCapacity > 0;
    }

    /**
     * Whether a stack may be placed in the given slot. Empty stacks always fit,
     * storage upgrades never do.
     */
    public boolean accepts(MoveGearItemPacket.Location loc, ItemStack stack, @Nullable GearInventoryData data) {
        // Answers true for an empty stack before any slot rule runs, so clearing a slot is always
        // allowed.
        if (stack.m_41619_()) {
            return true;
        }
        // Checked before the slot switch, so no location, including those handled by the default
        // branch, takes a storage upgrade.
        if (stack.m_41720_() instanceof StorageUpgradeItem) {
            return false;
        }
        // Armor locations take only ArmorItems whose own slot matches. Plate locations need only
        // visible plate slots and check nothing about the item. Main, secondary and knife reject
        // plate-like items and then defer to SlotRules. Any other location accepts the stack.
        return switch (loc) {
            case HELMET -> isArmorFor(stack, EquipmentSlot.HEAD);
            case CHESTPLATE -> isArmorFor(stack, EquipmentSlot.CHEST);
            case LEGGINGS -> isArmorFor(stack, EquipmentSlot.LEGS);
            case BOOTS -> isArmorFor(stack, EquipmentSlot.FEET);
            case PLATE_1, PLATE_2 -> plateSlotsVisible(data);
            case MAIN_WEAPON, SECONDARY_WEAPON, KNIFE ->
                    !isPlateLike(stack) && SlotRules.fitsWeaponSlot(toGearSlot(loc), stack);
            // Unlike the other weapon slots, the grenade slot skips the plate-name check and
            // relies on SlotRules alone.
            case GRENADE -> SlotRules.fitsWeaponSlot(toGearSlot(loc), stack);
            default -> true;
        };
    }

    /**
     * The pattern match fails for non-armor items, so such items are refused by every armor
     * location.
     */
    private static boolean isArmorFor(ItemStack stack, EquipmentSlot slot) {
        return stack.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == slot;
    }

    /**
     * Name heuristic: a non-armor item counts as plate-like when its registry path contains
     * "plate" in any letter case. ArmorItems are excluded first, so armor whose name contains the
     * word is not affected.
     */
    private static boolean isPlateLike(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && id.m_135815_().toLowerCase().contains("plate");
    }

    /**
     * Maps panel locations one to one onto storage slots. Any other location, such as GRID or
     * AUTO_EQUIP, throws, so callers filter those out first, as slotAt and renderGearSlots do.
     */
    private static GearSlot toGearSlot(MoveGearItemPacket.Location loc) {
        return switch (loc) {
            case HELMET -> GearSlot.HELMET;
            case CHESTPLATE -> GearSlot.CHESTPLATE;
            case LEGGINGS -> GearSlot.LEGGINGS;
            case BOOTS -> GearSlot.BOOTS;
            case PLATE_1 -> GearSlot.PLATE_1;
            case PLATE_2 -> GearSlot.PLATE_2;
            case MAIN_WEAPON -> GearSlot.MAIN_WEAPON;
            case SECONDARY_WEAPON -> GearSlot.SECONDARY_WEAPON;
            case KNIFE -> GearSlot.KNIFE;
            case GRENADE -> GearSlot.GRENADE;
            default -> throw new IllegalArgumentException("Not an equipment slot: " + loc);
        };
    }

    /**
     * Half-open test: a point at exactly x + w or y + h is outside, so two touching rectangles
     * never both claim the same pixel.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Computes every rectangle from the layout. An unset layout or a location outside the panel
     * gives a zero-size rectangle, which inside() never matches.
     */
    public SlotBounds slotBounds(MoveGearItemPacket.Location loc) {
        if (layout == null) {
            return new SlotBounds(0, 0, 0, 0);
        }
        // Armor slots stack one armorStep apart. With armorSlot 24 and armorGap 2, HELMET is at
        // leftY, CHESTPLATE at +26, LEGGINGS at +52 and BOOTS at +78.
        int armorStep = layout.armorSlot() + layout.armorGap();
        // The weapon row starts sectionGap below the armor column, and the main weapon row starts
        // weaponRowGap below that.
        int weaponRowY = layout.leftY() + layout.armorColumnH() + layout.sectionGap();
        int mainWeaponY = weaponRowY + layout.weaponRowH() + layout.weaponRowGap();
        return switch (loc) {
            case HELMET -> new SlotBounds(layout.leftX(), layout.leftY(), layout.armorSlot(), layout.armorSlot());
            case CHESTPLATE -> new SlotBounds(layout.leftX(), layout.leftY() + armorStep, layout.armorSlot(), layout.armorSlot());
            case LEGGINGS -> new SlotBounds(layout.leftX(), layout.leftY() + armorStep * 2, layout.armorSlot(), layout.armorSlot());
            case BOOTS -> new SlotBounds(layout.leftX(), layout.leftY() + armorStep * 3, layout.armorSlot(), layout.armorSlot());
            // The grenade slot sits at the left edge, aligned to the bottom of the weapon row,
            // under the pocket area that renderGearSlots fills.
            case GRENADE -> new SlotBounds(
                    layout.leftX(),
                    weaponRowY + layout.weaponRowH() - layout.grenadeSize(),
                    layout.grenadeSize(),
                    layout.grenadeSize());
            // PLATE_1 sits in the preview's bottom-right corner, inset by plateMargin from both
            // edges.
            case PLATE_1 -> new SlotBounds(
                    layout.leftX() + layout.armorSlot() + layout.previewGap() + layout.previewW() - layout.plateSlot() - layout.plateMargin(),
                    layout.leftY() + layout.previewH() - layout.plateSlot() - layout.plateMargin(),
                    layout.plateSlot(),
                    layout.plateSlot());
            // PLATE_2 is stacked directly above PLATE_1, one plate height plus 4 pixels higher.
            case PLATE_2 -> new SlotBounds(
                    layout.leftX() + layout.armorSlot() + layout.previewGap() + layout.previewW() - layout.plateSlot() - layout.plateMargin(),
                    layout.leftY() + layout.previewH() - layout.plateSlot() * 2 - layout.plateMargin() - 4,
                    layout.plateSlot(),
                    layout.plateSlot());
            case MAIN_WEAPON -> new SlotBounds(layout.leftX(), mainWeaponY, layout.mainW(), layout.mainH());
            case SECONDARY_WEAPON -> new SlotBounds(layout.leftX() + layout.secondaryX(), weaponRowY, layout.secondaryW(), layout.secondaryH());
            // The knife slot starts one slotGap right of the pocket area and spans the full weapon
            // row height.
            case KNIFE -> new SlotBounds(layout.leftX() + layout.pocketW() + layout.slotGap(), weaponRowY, layout.knifeW(), layout.weaponRowH());
            default -> new SlotBounds(0, 0, 0, 0);
        };
    }

    /**
     * The side panel starts one previewGap right of the preview, which itself starts one
     * previewGap after the armor column.
     */
    public int effectsPanelX() {
        if (layout == null) {
            return 0;
        }
        return layout.leftX() + layout.armorSlot() + layout.previewGap() + layout.previewW() + layout.previewGap();
    }

    public int previewX() {
        return layout.leftX() + layout.armorSlot() + layout.previewGap();
    }

    public int previewY() {
        return layout.leftY();
    }

    public int previewW() {
        return layout.previewW();
    }

    public int previewH() {
        return layout.previewH();
    }

    /**
     * Draws the slot cells first, then the preview, whose plate slots and side panel paint over
     * anything drawn before them. The bridge does the cell and item drawing.
     */
    public void render(GuiGraphics gfx, Font font, Minecraft minecraft, int mouseX, int mouseY, float partialTick,
                       GearCursorState cursor, @Nullable GearInventoryData data,
                       GearPanelRenderBridge renderer, SourceSuppressed suppressed) {
        renderGearSlots(gfx, mouseX, mouseY, cursor, data, renderer, suppressed);
        renderPreview(gfx, font, minecraft, mouseX, mouseY, partialTick, cursor, data, renderer);
    }

    // ---------------------------------------------------------------------
    // Player model
    // ---------------------------------------------------------------------

    private void renderPlayerPreview(GuiGraphics gfx, int x, int oy, int sc, float yaw, float pitch, Player player) {
        // Saves five rotation values of the live player, overwrites them so the entity faces the
        // viewer turned by the preview yaw, draws it, and restores every saved value. The restore
        // must follow the draw directly so the in-world player is left unchanged.
        float bodyYaw = player.f_20883_;
        float rotY = player.m_146908_();
        float rotX = player.m_146909_();
        float headOld = player.f_20886_;
        float headY = player.f_20885_;
        // 180 plus yaw makes the model face the screen at yaw 0. Both head values then copy the
        // new rotation, so the head lines up with the body.
        player.f_20883_ = 180 + yaw;
        player.m_146922_(180 + yaw);
        player.m_146926_(-pitch);
        player.f_20885_ = player.m_146908_();
        player.f_20886_ = player.m_146908_();
        // base flips the model half a turn around Z and then applies the pitch, converted from
        // degrees to radians, about X. cam holds only the pitch and is passed to the draw call
        // separately.
        Quaternionf base = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cam = new Quaternionf().rotateX(pitch * ((float) Math.PI / 180F));
        base.mul(cam);
        InventoryScreen.m_280432_(gfx, x, oy, sc, base, cam, player);
        player.f_20883_ = bodyYaw;
        player.m_146922_(rotY);
        player.m_146926_(rotX);
        player.f_20886_ = headOld;
        player.f_20885_ = headY;
    }

    // ---------------------------------------------------------------------
    // Slot + panel rendering
    // ---------------------------------------------------------------------

    private record SlotHintIcon(ResourceLocation tex, int w, int h) {
    }

    /**
     * Per-location memo of hint icon lookups. An empty Optional records that a location has no
     * icon or failed to load, so each location is looked up and decoded at most once; nothing in
     * this class clears it.
     */
    private static final Map<MoveGearItemPacket.Location, Optional<SlotHintIcon>> SLOT_HINT_CACHE = new HashMap<>();

    private static @Nullable SlotHintIcon getSlotHintIcon(MoveGearItemPacket.Location loc) {
        // A null here means the location was never looked up, which is different from a cached
        // empty result.
        Optional<SlotHintIcon> cached = SLOT_HINT_CACHE.get(loc);
        if (cached == null) {
            SlotHintIcon icon = null;
            // Only the four weapon-row slots have hint textures; every other location caches an
            // empty result.
            String name = switch (loc) {
                case MAIN_WEAPON -> "eqipment_slot_main";
                case SECONDARY_WEAPON -> "eqipment_slot_pistol";
                case GRENADE -> "eqipment_slot_grenate";
                case KNIFE -> "eqipment_slot_knife";
                default -> null;
            };
            if (name != null) {
                ResourceLocation tex = new ResourceLocation("hdws", "textures/gui/inventory/" + name + ".png");
                try {
                    Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(tex);
                    if (resource.isPresent()) {
                        // The 16 by 16 defaults are replaced by the decoded image size. If reading
                        // or decoding throws, the outer catch leaves icon null and the location
                        // caches empty.
                        int w = 16;
                        int h = 16;
                        try (InputStream is = resource.get().m_215507_();
                             NativeImage img = NativeImage.m_85058_(is)) {
                            w = img.m_84982_();
                            h = img.m_85084_();
                        }
                        icon = new SlotHintIcon(tex, w, h);
                    }
                } catch (Exception ignored) {
                }
            }
            cached = Optional.ofNullable(icon);
            SLOT_HINT_CACHE.put(loc, cached);
        }
        return cached.orElse(null);
    }

    private void drawSlotHintIcon(GuiGraphics gfx, MoveGearItemPacket.Location loc, SlotBounds b) {
        SlotHintIcon icon = getSlotHintIcon(loc);
        if (icon == null) {
            return;
        }
        float maxW = b.w() - SLOT_HINT_PAD * 2f;
        float maxH = b.h() - SLOT_HINT_PAD * 2f;
        if (maxW <= 0f || maxH <= 0f) {
            return;
        }
        // Uniform scale that fits the padded area and keeps the aspect ratio. A 32x16 icon in a
        // 40x28 slot has room 28x16, so scale is min(0.875, 1) = 0.875, it is drawn 28x14 and
        // offset by 6 and 7 to centre it.
        float scale = Math.min(maxW / icon.w(), maxH / icon.h());
        int drawW = Math.round(icon.w() * scale);
        int drawH = Math.round(icon.h() * scale);
        int x = b.x() + (b.w() - drawW) / 2;
        int y = b.y() + (b.h() - drawH) / 2;
        // Reduces alpha for the hint, then restores full opacity so later draws are not faded.
        RenderSystem.setShaderColor(1f, 1f, 1f, SLOT_HINT_ALPHA);
        gfx.m_280411_(icon.tex(), x, y, drawW, drawH, 0f, 0f, icon.w(), icon.h(), icon.w(), icon.h());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Draws a cell for every panel location, plates included, but leaves plate contents to
     * renderPlateSlots. After the loop it fills the pocket area, which needs a set layout.
     */
    private void renderGearSlots(GuiGraphics gfx, int mouseX, int mouseY, GearCursorState cursor,
                                 @Nullable GearInventoryData data, GearPanelRenderBridge renderer,
                                 SourceSuppressed suppressed) {
        for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
            if (loc == MoveGearItemPacket.Location.GRID
                    || loc == MoveGearItemPacket.Location.AUTO_EQUIP) {
                continue;
            }
            SlotBounds b = slotBounds(loc);
            // The hover highlight shows only while the held stack reports m_41619_(), so carrying
            // an item does not light cells this way.
            boolean hovered = cursor.heldStack.m_41619_()
                    && inside(mouseX, mouseY, b.x(), b.y(), b.w(), b.h());
            renderer.drawSlotCell(gfx, b.x(), b.y(), b.w(), b.h(), hovered);
            if (loc == MoveGearItemPacket.Location.PLATE_1
                    || loc == MoveGearItemPacket.Location.PLATE_2) {
                continue;
            }
            // Without gear data every non-plate cell shows only its hint icon.
            if (data == null) {
                drawSlotHintIcon(gfx, loc, b);
                continue;
            }
            // The item counts as away when the cursor lifted it from this slot, except during a
            // split drag where the source keeps showing, or when the suppression callback says so.
            // An away slot shows its hint icon instead.
            boolean itemAway = cursor.heldFromLoc == loc
                    && !cursor.heldStack.m_41619_() && !cursor.splitDrag;
            itemAway = itemAway || suppressed.test(loc, 0, 0);
            ItemStack stack = data.getSlot(toGearSlot(loc));
            if (stack.m_41619_() || itemAway) {
                drawSlotHintIcon(gfx, loc, b);
            } else {
                renderer.renderCenteredItem(gfx, stack, b.x(), b.y(), b.w(), b.h());
                if (hovered) {
                    // This tint stops one pixel short on the right and bottom edges, while the
                    // split-drag tint below covers the full cell.
                    gfx.m_280509_(b.x(), b.y(), b.x() + b.w() - 1, b.y() + b.h() - 1, HOVER_TINT);
                }
                // Cooldowns are drawn only over filled slots that are not away.
                renderSlotCooldownOverlay(gfx, data, b, toGearSlot(loc));
            }
            // During a split drag the cell under the mouse is tinted green when part of the held
            // stack could land here, and red otherwise.
            if (cursor.splitDrag && inside(mouseX, mouseY, b.x(), b.y(), b.w(), b.h())) {
                // Allowed needs a slot other than the source, approval from accepts, a positive
                // StackSizeManager transfer count, and either an empty target or one that passes
                // ItemStack.m_150942_ with the held stack and is still below its StackSizeManager
                // limit.
                boolean allowed = loc != cursor.heldFromLoc
                        && accepts(loc, cursor.heldStack, data)
                        && StackSizeManager.transferCount(cursor.heldStack,
                        StackSizeManager.resolveInventory(cursor.heldStack)) > 0
                        && (stack.m_41619_()
                        || (ItemStack.m_150942_(cursor.heldStack, stack)
                        && stack.m_41613_() < StackSizeManager.resolveInventory(stack)));
                gfx.m_280509_(b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), allowed ? 0x2A00E070 : 0x20CC4444);
            }
        }
        // The pocket area sits left of the knife and ends 2 pixels above the grenade slot. With
        // weaponRowH 40 and grenadeSize 16 it is 22 pixels tall.
        int weaponRowY = layout.leftY() + layout.armorColumnH() + layout.sectionGap();
        int pocketH = layout.weaponRowH() - layout.grenadeSize() - 2;
        gfx.m_280509_(layout.leftX(), weaponRowY, layout.leftX() + layout.pocketW(), weaponRowY + pocketH, 0xFF1B1B1B);
        gfx.m_280637_(layout.leftX(), weaponRowY, layout.pocketW(), pocketH, 0xFF232323);
    }

    /**
     * Only the active weapon slot shows a cooldown. activeWeaponSlot is a number from 1 to 4
     * mapped by GearEvents, and the same number indexes both cooldown arrays, so those arrays need
     * at least 5 entries.
     */
    private void renderSlotCooldownOverlay(GuiGraphics gfx, GearInventoryData data, SlotBounds b, GearSlot slot) {
        int active = data.activeWeaponSlot;
        if (active < 1 || active > 4) {
            return;
        }
        GearSlot activeSlot = GearEvents.weaponSlotFromNumber(active);
        if (activeSlot != slot) {
            return;
        }
        int cd = data.slotCooldowns[active];
        int max = data.maxSlotCooldowns[active];
        if (cd <= 0 || max <= 0) {
            return;
        }
        // Shading fades as the cooldown runs out: shade starts at 0x50 and falls linearly. With cd
        // 30 of max 60, progress is 0.5 and shade is 0x28.
        float progress = 1f - (float) cd / (float) max;
        int shade = (int) (0x50 * (1f - progress));
        gfx.m_280509_(b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), (shade << 24) | 0x0A0E12);
        // A 1.2 second wall-clock cycle drives a light band across the slot. bandX runs from one
        // band width left of the slot to one band width past its right edge, and the long
        // arithmetic keeps the product from overflowing int.
        long ms = System.currentTimeMillis() % 1200L;
        float phase = ms / 1200f;
        int bandW = Math.max(18, b.w() / 3);
        int bandX = b.x() - bandW + (int) ((b.w() + bandW * 2L) * phase);
        // Clipped to the slot rectangle so the moving band never spills outside it.
        FixedScaleScreen.scissor(gfx, b.x(), b.y(), b.x() + b.w(), b.y() + b.h());
        // Each one-pixel row is shifted right by the remaining height, which slants the band. A
        // second, fainter band is drawn half a band width to the right.
        for (int i = 0; i < b.h(); i++) {
            int stripX = bandX + (b.h() - i);
            gfx.m_280509_(stripX, b.y() + i, stripX + bandW, b.y() + i + 1, 0x289FE8FF);
            int sx = bandX + bandW / 2 + (b.h() - i);
            gfx.m_280509_(sx, b.y() + i, sx + bandW, b.y() + i + 1, 0x189FE8FF);
        }
        gfx.m_280618_();
        // Outline drawn after the clipped band so it stays crisp on the slot edge.
        gfx.m_280637_(b.x(), b.y(), b.w(), b.h(), 0x509FE8FF);
    }

    private void renderPreview(GuiGraphics gfx, Font font, Minecraft minecraft, int mouseX, int mouseY, float partialTick,
                               GearCursorState cursor, @Nullable GearInventoryData data, GearPanelRenderBridge renderer) {
        int x = previewX();
        int y = previewY();
        int w = previewW();
        int h = previewH();
        gfx.m_280509_(x, y, x + w, y + h, 0xFF1D1D1D);
        gfx.m_280637_(x, y, w, h, 0xFF3A3A3A);
        Player player = minecraft.f_91074_;
        // With no local player the frame and plate slots still draw, but no model.
        if (player != null) {
            // The model's scale is 36 percent of the preview height, its origin 10 pixels above
            // the bottom edge and centred horizontally. A 150 pixel tall preview gives scale 54.
            int plScale = (int) (h * 0.36f);
            int plOy = y + h - 10;
            renderPlayerPreview(gfx, x + w / 2, plOy, plScale, previewYaw(), previewPitch(), player);
        }
        // Plates come after the model so they sit on top of it.
        renderPlateSlots(gfx, mouseX, mouseY, cursor, data, renderer);
        renderEffectsPanel(gfx, font, minecraft, partialTick, data, renderer);
    }

    private void renderPlateSlots(GuiGraphics gfx, int mouseX, int mouseY, GearCursorState cursor,
                                  @Nullable GearInventoryData data, GearPanelRenderBridge renderer) {
        if (!plateSlotsVisible(data)) {
            return;
        }
        // i indexes both the location and the plate arrays; 0 is PLATE_1, the lower slot.
        for (int i = 0; i < 2; i++) {
            MoveGearItemPacket.Location loc = i == 0
                    ? MoveGearItemPacket.Location.PLATE_1
                    : MoveGearItemPacket.Location.PLATE_2;
            SlotBounds b = slotBounds(loc);
            boolean hovered = cursor.heldStack.m_41619_()
                    && inside(mouseX, mouseY, b.x(), b.y(), b.w(), b.h());
            renderer.drawSlotCell(gfx, b.x(), b.y(), b.w(), b.h(), hovered);
            if (data == null) {
                continue;
            }
            // Unlike renderGearSlots there is no split-drag exception: a stack lifted from this
            // plate is hidden whenever the cursor still holds something.
            boolean itemAway = cursor.heldFromLoc == loc && !cursor.heldStack.m_41619_();
            // The plate is also hidden when CuriosEquipmentManager.managedPlate maps the held
            // curio to this plate index.
            boolean pulledAway = cursor.hasItem() && cursor.heldCurio != null
                    && CuriosEquipmentManager.managedPlate(cursor.heldCurio) == i;
            if (!itemAway && !pulledAway) {
                ItemStack stack = data.getSlot(i == 0 ? GearSlot.PLATE_1 : GearSlot.PLATE_2);
                if (!stack.m_41619_()) {
                    renderer.renderCenteredItem(gfx, stack, b.x(), b.y(), b.w(), b.h());
                }
                if (hovered) {
                    gfx.m_280509_(b.x(), b.y(), b.x() + b.w() - 1, b.y() + b.h() - 1, HOVER_TINT);
                }
            }
            // The cooldown overlay is drawn even while the item is away or the plate is empty.
            renderPlateCooldownOverlay(gfx, data, b, i);
        }
    }

    /**
     * Same shading and sweep as the weapon overlay, but indexed by plate, in a green palette, with
     * a 14 pixel minimum band and a single band.
     */
    private void renderPlateCooldownOverlay(GuiGraphics gfx, GearInventoryData data, SlotBounds b, int idx) {
        int cd = data.plateCooldowns[idx];
        int max = data.plateMaxCooldowns[idx];
        if (cd <= 0 || max <= 0) {
            return;
        }
        float progress = 1f - (float) cd / (float) max;
        int shade = (int) (0x50 * (1f - progress));
        gfx.m_280509_(b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), (shade << 24) | 0x0A120E);
        long ms = System.currentTimeMillis() % 1200L;
        float phase = ms / 1200f;
        int bandW = Math.max(14, b.w() / 3);
        int bandX = b.x() - bandW + (int) ((b.w() + bandW * 2L) * phase);
        FixedScaleScreen.scissor(gfx, b.x(), b.y(), b.x() + b.w(), b.y() + b.h());
        for (int i = 0; i < b.h(); i++) {
            int stripX = bandX + (b.h() - i);
            gfx.m_280509_(stripX, b.y() + i, stripX + bandW, b.y() + i + 1, 0x287FE87F);
        }
        gfx.m_280618_();
        gfx.m_280637_(b.x(), b.y(), b.w(), b.h(), 0x507FE87F);
    }

    private void renderEffectsList(GuiGraphics gfx, Font font, Minecraft minecraft, Player player,
                                   int x, int y, int w, int h, float partialTick,
                                   GearPanelRenderBridge renderer) {
        // Copied into a list for indexed row placement.
        List<MobEffectInstance> effects = new ArrayList<>(player.m_21220_());
        if (effects.isEmpty()) {
            // An empty list shows a centred placeholder and leaves the scroll offset untouched.
            String none = Component.m_237115_("gui.hdws.effects.none").getString();
            gfx.m_280056_(font, none, x + (w - font.m_92895_(none)) / 2, y + 6, 0xFF6A6A6A, false);
            return;
        }
        // Clamped every frame because effects expire and the list can shrink while scrolled.
        clampEffectsScroll(effects.size(), h, EFFECT_ROW_H);
        int scroll = effectsScroll();
        MobEffectTextureManager textures = minecraft.m_91306_();
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = effects.get(i);
            // Rows are placed by index minus scroll. Rows wholly outside the area are skipped, and
            // partly visible ones are drawn and cut by the clip set in renderEffectsPanel.
            int rowY = y + i * EFFECT_ROW_H - scroll;
            if (rowY + EFFECT_ROW_H < y || rowY > y + h) {
                continue;
            }
            gfx.m_280509_(x, rowY, x + w, rowY + EFFECT_ROW_H - 2, 0xFF232323);
            gfx.m_280637_(x, rowY, w, EFFECT_ROW_H - 2, 0xFF303030);
            gfx.m_280159_(x + 4, rowY + 4, 200, 16, 16, textures.m_118732_(effect.m_19544_()));
            String name = effect.m_19544_().m_19482_().getString();
            // When m_19564_() is positive, that value plus one is appended as a numeral, so 1
            // gives " II".
            if (effect.m_19564_() > 0) {
                name += " " + roman(effect.m_19564_() + 1);
            }
            String time = MobEffectUtil.m_267641_(effect, partialTick).getString();
            // The name is fitted 28 pixels narrower than the row to leave room for the icon,
            // scaled from a cap of 0.8 and clipped by the bridge if still too wide.
            float s = renderer.fitScale(name, w - 28, 0.8f);
            String clipped = renderer.fitText(name, w - 28, s);
            // The m_85836_ and m_85849_ calls are paired, three of each per row, so the offset of
            // 200 on the third axis and each translate and scale stay local to this row's text.
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(0f, 0f, 200f);
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(x + 24, rowY + 3, 0f);
            gfx.m_280168_().m_85841_(s, s, 1f);
            gfx.m_280056_(font, clipped, 0, 0, 0xFF86D986, false);
            gfx.m_280168_().m_85849_();
            gfx.m_280168_().m_85836_();
            // The remaining-time text is anchored near the row bottom at 0.6 scale.
            gfx.m_280168_().m_252880_(x + 24, rowY + EFFECT_ROW_H - 9 - 6, 0f);
            gfx.m_280168_().m_85841_(0.6f, 0.6f, 1f);
            gfx.m_280056_(font, time, 0, 0, 0xFF9A9A9A, false);
            gfx.m_280168_().m_85849_();
            gfx.m_280168_().m_85849_();
        }
    }

    private void renderEffectsPanel(GuiGraphics gfx, Font font, Minecraft minecraft, float partialTick,
                                    @Nullable GearInventoryData data, GearPanelRenderBridge renderer) {
        int x = effectsPanelX();
        int y = layout.leftY();
        int w = layout.effectsW();
        int h = layout.leftPanelHeight();
        gfx.m_280509_(x, y, x + w, y + h, 0xFF1D1D1D);
        gfx.m_280637_(x, y, w, h, 0xFF3A3A3A);
        int tabH = layout.tabH();
        // The content area starts 3 pixels below the tabs and ends 2 pixels above the panel
        // bottom: contentY + contentH works out to y + h - 2.
        int contentH = h - tabH - 5;
        int contentY = y + tabH + 3;
        // Same tab arithmetic as handleTabClick, so the caller must pass this panel's x, y,
        // effectsW and tabH for clicks to line up.
        int tabW = (w - 4) / 2;
        drawTab(gfx, font, Component.m_237115_("gui.hdws.tab.person").getString(), x + 1, y + 1, tabW, tabH, isPersonTab());
        drawTab(gfx, font, Component.m_237115_("gui.hdws.tab.effects").getString(), x + tabW + 3, y + 1, tabW, tabH, isEffectsTab());
        // Clips both tab bodies to the content area so scrolled rows never overlap the tabs or the
        // border.
        FixedScaleScreen.scissor(gfx, x + 1, contentY, x + w - 1, contentY + contentH);
        Player player = minecraft.f_91074_;
        if (player != null) {
            if (isPersonTab()) {
                renderPersonTab(gfx, font, player, x + 1, contentY, w - 2, data);
            } else {
                renderEffectsList(gfx, font, minecraft, player, x + 1, contentY, w - 2, contentH, partialTick, renderer);
            }
        }
        gfx.m_280618_();
    }

    /**
     * Covers 1 to 10. Anything else, including 0 and negative values, falls back to "x" plus the
     * number, so 11 gives "x11".
     */
    private static String roman(int n) {
        String[] numerals = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return n >= 1 && n < numerals.length ? numerals[n] : "x" + n;
    }

    private void drawTab(GuiGraphics gfx, Font font, String title, int x, int y, int w, int h, boolean active) {
        gfx.m_280509_(x, y, x + w, y + h, active ? 0xFF2E2E2E : 0xFF232323);
        gfx.m_280637_(x, y, w, h, active ? 0xFF5A5A5A : 0xFF3A3A3A);
        gfx.m_280137_(font, title, x + w / 2, y + (h - 9) / 2 + 1, active ? 0xFFFFFFFF : 0xFF9A9A9A);
    }

    private void renderPersonTab(GuiGraphics gfx, Font font, Player player, int x, int y, int w, @Nullable GearInventoryData data) {
        // Current health rounds up, so 0.5 shows as 1, while maximum health is truncated.
        int hp = (int) Math.ceil(player.m_21223_());
        int maxHp = (int) player.m_21233_();
        // Armor comes from the gear data when it is present, otherwise from the player.
        int armor = data != null ? data.getTotalArmorPoints() : player.m_21230_();
        int rowY = y + 6;
        // Rows are 24 pixels apart and each box is 18 tall, leaving a 6 pixel gap.
        drawStatRow(gfx, font, "\u2764", hp + "/" + maxHp, x, rowY, w, 0xFFDD5555);
        rowY += 24;
        drawStatRow(gfx, font, "\uD83D\uDEE1", String.valueOf(armor), x, rowY, w, 0xFF7788AA);
        rowY += 24;
        // Shows the per-second percentage when regeneration is enabled, otherwise a translated
        // "off" label.
        String regenValue = HealthRegenConfig.ENABLED.get()
                ? Component.m_237110_("gui.hdws.stat.regen_percent_per_second",
                        compactNumber(HealthRegenConfig.PERCENT_PER_SECOND.get())).getString()
                : Component.m_237115_("gui.hdws.stat.regen_off").getString();
        drawStatRow(gfx, font, "\u271A", regenValue, x, rowY, w, 0xFF6FBF73);
    }

    /**
     * Values within 1e-4 of a whole number print without decimals, so 2.00001 gives 2. Others
     * print one decimal with Locale.ROOT, so the separator is always a dot, and 1.5 gives 1.5.
     */
    private static String compactNumber(double value) {
        if (Math.abs(value - Math.rint(value)) < 1e-4) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * The icon is left-aligned, and the value is right-aligned 8 pixels from the right edge using
     * its measured width.
     */
    private void drawStatRow(GuiGraphics gfx, Font font, String icon, String value, int x, int y, int w, int iconColor) {
        gfx.m_280509_(x + 2, y, x + w - 2, y + 18, 0xFF232323);
        gfx.m_280637_(x + 2, y, w - 4, 18, 0xFF303030);
        gfx.m_280056_(font, icon, x + 6, y + 5, iconColor, false);
        gfx.m_280056_(font, value, x + w - 8 - font.m_92895_(value), y + 5, 0xFFDDDDDD, false);
    }

    /**
     * Null until setLayout is called; most geometry and every render step read it.
     */
    private Layout layout;
}
