/*
 * Client-side inventory screen for gear: it routes keyboard input and draws text overlays on item
 * cells and weapon slots. The keyboard handler works through a fixed priority list. First come
 * storage renaming and the creative search or popup, then closing the screen, bag take-all,
 * quick-slot binding on digits, rotation and dropping. The held stack and its origin flags
 * (creative, bag, storage, or an equipment/grid location) are shared state that the drop branch
 * reads to decide between silently discarding and sending a drop packet. Label drawing uses
 * fitScale and fitText to shrink and truncate text, and getGunTexture keeps a static per-gun cache
 * of texture size lookups.
 */
package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.client.gear.creative.CreativePanel;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.GunSizeConfig;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.network.DropGearItemPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public class GearScreen extends Screen {
    /**
     * Origin of a stack picked up from storage; the tab and cell are -1 when unset and are reset
     * together when the held stack is dropped.
     */
    private boolean heldFromStorage = false;
    private int storageSrcTab = -1;
    private int storageSrcX = -1;
    private int storageSrcY = -1;
    /**
     * While true, the key handler swallows every key; Backspace trims storageRenameBuf and Enter
     * hands it to commitStorageRename.
     */
    private boolean storageRenameEdit = false;
    private final StringBuilder storageRenameBuf = new StringBuilder();

    // ── Состояние режимов ─────────────────────────────────────────────────────
    private ItemStack heldStack        = ItemStack.f_41583_;
    /**
     * Source location and cell of a held stack taken from equipment or the grid; they go into
     * DropGearItemPacket when that stack is dropped into the world.
     */
    private MoveGearItemPacket.Location heldFromLoc;
    private int heldFromX;
    private int heldFromY;
    /**
     * Advanced by R modulo 4, so after 3 the next press gives 0; each drop branch resets it to 0.
     */
    private int heldRotated            = 0; // 0..3 — число поворотов на четверть оборота
    private boolean creativeMode       = false;
    private CreativePanel creativePanel;
    private boolean heldFromCreative   = false;
    private boolean bagMode            = false;
    private boolean heldFromBag        = false;
    /**
     * Bag source cell, -1 when the held stack did not come from the bag.
     */
    private int bagSrcX                = -1;
    private int bagSrcY                = -1;

    /**
     * Screen rectangle for an equipment slot, checked with isHovered to find which slot the cursor
     * is over.
     */
    private record SlotBounds(int x, int y, int w, int h) {}

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Переименование хранилища: ввод перехватывается целиком
        if (storageRenameEdit) {
            // Every key returns true in rename mode, including ones not handled here, so nothing
            // below can react while the name is being edited.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { commitStorageRename(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE)    { storageRenameEdit = false; return true; }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (storageRenameBuf.length() > 0) storageRenameBuf.deleteCharAt(storageRenameBuf.length() - 1);
                return true;
            }
            return true;
        }
        // Поисковая строка / всплывающее окно в креативе — направляем нажатия туда
        if (creativeMode && creativePanel != null && (creativePanel.isSearchFocused() || creativePanel.isPopupOpen())) {
            creativePanel.keyPressed(keyCode, scanCode, modifiers);
            return true; // блокируем остальные обработчики
        }

        // Клавиша инвентаря закрывает экран
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }

        // X — забрать всё из сумки
        if (bagMode && keyCode == GLFW.GLFW_KEY_X) {
            takeAllFromBag();
            return true;
        }

        // Нажатие клавиш 1..9 для назначения быстрого слота
        int targetSlot = -1;
        // Top-row and keypad digits both map to slots 0..8, e.g. key 3 gives slot 2.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            targetSlot = keyCode - GLFW.GLFW_KEY_1; // 0..8
        } else if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_9) {
            targetSlot = keyCode - GLFW.GLFW_KEY_KP_1;
        }

        if (targetSlot != -1) {
            // Scales the raw cursor position from window pixels to screen coordinates: with window
            // width 1920 and screen width 480, raw x 960 becomes 240.
            double mouseX = f_96541_.f_91067_.m_91589_() * f_96543_ / f_96541_.m_91268_().m_85443_();
            double mouseY = f_96541_.f_91067_.m_91594_() * f_96544_ / f_96541_.m_91268_().m_85444_();

            ItemStack stackToBind = getItemUnderMouse(mouseX, mouseY);
            // With nothing under the cursor the digit is not consumed here and falls through to
            // the remaining checks and finally super.
            if (stackToBind != null && !stackToBind.m_41619_()) {
                // Если это же оружие уже привязано к этой кнопке — отвязываем
                if (ItemIdentity.sameModel(QuickAccessData.getBoundStack(targetSlot), stackToBind)) {
                    QuickAccessData.setBoundStack(targetSlot, ItemStack.f_41583_);
                } else {
                    // Сначала снимаем привязку этого предмета со всех остальных кнопок
                    for (int i = 0; i < 9; i++) {
                        if (ItemIdentity.sameModel(QuickAccessData.getBoundStack(i), stackToBind)) {
                            QuickAccessData.setBoundStack(i, ItemStack.f_41583_);
                        }
                    }
                    QuickAccessData.setBoundStack(targetSlot, stackToBind);
                }
                return true;
            }
        }

        // R — поворот held stack
        if (keyCode == GLFW.GLFW_KEY_R && !heldStack.m_41619_()) {
            heldRotated = (heldRotated + 1) % 4;
            return true;
        }

        // The drop key either drops the held stack or, with empty hands, the equipment slot or
        // grid item under the cursor.
        if (ModKeyBinds.DROP_ITEM_KEY.m_90832_(keyCode, scanCode)) {
            // Если в руке уже что-то есть, выбрасываем ЭТО
            if (!heldStack.m_41619_()) {
                // Stacks held from the creative panel, the bag or storage are just cleared from
                // the hand, with no packet sent.
                if (heldFromCreative) {
                    heldStack = ItemStack.f_41583_;
                    heldFromCreative = false;
                    heldRotated = 0;
                    return true;
                }
                if (heldFromBag) {
                    heldStack = ItemStack.f_41583_;
                    heldFromBag = false;
                    heldRotated = 0;
                    bagSrcX = -1; bagSrcY = -1;
                    return true;
                }
                if (heldFromStorage) {
                    heldStack = ItemStack.f_41583_;
                    heldFromStorage = false;
                    heldRotated = 0;
                    storageSrcX = -1; storageSrcY = -1; storageSrcTab = -1;
                    return true;
                }
                
                // Выбрасываем в мир
                ModNetwork.CHANNEL.sendToServer(new DropGearItemPacket(heldFromLoc, heldFromX, heldFromY));
                heldStack = ItemStack.f_41583_;
                heldRotated = 0;
                return true;
            }

            // Руки пусты — над тулбаром выброс не обрабатываем
            if (isOverToolbar(f_96541_.f_91067_.m_91589_() * f_96543_ / f_96541_.m_91268_().m_85443_(),
                              f_96541_.f_91067_.m_91594_() * f_96544_ / f_96541_.m_91268_().m_85444_())) {
                return false;
            }
            // Руки пусты — ищем что под курсором
            double mouseX = f_96541_.f_91067_.m_91589_() * f_96543_ / f_96541_.m_91268_().m_85443_();
            double mouseY = f_96541_.f_91067_.m_91594_() * f_96544_ / f_96541_.m_91268_().m_85444_();
            
            GearInventoryData data = getData();
            if (data != null) {
                // Сначала проверяем слоты экипировки (кроме GRID и AUTO_EQUIP)
                if (!bagMode) {
                    for (MoveGearItemPacket.Location loc : MoveGearItemPacket.Location.values()) {
                        if (loc == MoveGearItemPacket.Location.GRID || loc == MoveGearItemPacket.Location.AUTO_EQUIP) continue;
                        SlotBounds b = getSlotBounds(loc);
                        if (isHovered((int)mouseX, (int)mouseY, b.x, b.y, b.w, b.h)) {
                            GearSlot gSlot = toGearSlot(loc);
                            if (!data.getSlot(gSlot).m_41619_()) {
                                // The slot is emptied locally before the packet is sent, so the
                                // screen updates at once; the packet uses cell 0,0 because
                                // equipment slots have no grid position.
                                data.setSlot(gSlot, ItemStack.f_41583_);
                                ModNetwork.CHANNEL.sendToServer(new DropGearItemPacket(loc, 0, 0));
                                return true;
                            }
                        }
                    }
                }

                // Если не в экипировке — проверяем сетку
                GridStack s = getGridStackAtMouse(mouseX, mouseY);
                if (s != null) {
                    // The grid entry is removed from the local list, and the packet carries its
                    // top-left cell so the matching item can be identified.
                    data.getGrid().getItems().remove(s);
                    ModNetwork.CHANNEL.sendToServer(new DropGearItemPacket(MoveGearItemPacket.Location.GRID, s.getX(), s.getY()));
                    return true;
                }
            }
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ── Подписи предметов ─────────────────────────────────────────────────────
    private void drawItemLabel(GuiGraphics gfx, ItemStack stack, int x, int y, int width, int height, int rotation) {
        // Собираем категорию и название отдельно
        String category = "";
        String name     = "";

        // Builds a category line and a name line: for guns it reads the tag's GunId string, where
        // NBT type 8 is a string tag, and for other items it uses the display name.
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        boolean isGun = tag != null && tag.m_128425_("GunId", 8);
        if (isGun) {
            net.minecraft.resources.ResourceLocation gunId =
                net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("GunId"));
            if (gunId != null) {
                try {
                    java.util.Optional<com.tacz.guns.client.resource.index.ClientGunIndex> idx =
                        com.tacz.guns.api.TimelessAPI.getClientGunIndex(gunId);
                    if (idx.isPresent()) {
                        // Приоритет: ручной конфиг класса (GunSizeConfig) > тип из ClientGunIndex.
                        String cfgCat = GunSizeConfig.getCategory(tag.m_128461_("GunId"));
                        category = localizeCategory(cfgCat != null ? cfgCat : idx.get().getType());
                        // getName() отдаёт ключ локализации — переводим его сами.
                        String key = idx.get().getName();
                        String resolved = Component.m_237115_(key).getString();
                        name = resolved.equals(key) ? key : resolved;
                    }
                } catch (Throwable ignored) {}
            }
        }
        if (name.isEmpty()) name = stack.m_41786_().getString();
        if (isGun) name = cleanGunName(name);
        // Nothing is drawn when both strings end up empty.
        if (name.isEmpty() && category.isEmpty()) return;

        // Each grid cell is 42 pixels, so a 3×1 item covers 126×42.
        int itemW = width * 42;
        int itemH = height * 42;
        boolean vertical = height > width;
        // Метка быстрого доступа стоит слева от подписи — сдвигаем текст вправо
        boolean bound = QuickAccessData.getSlotByStack(stack) != -1;

        // Available text width runs along the longer side, minus a 6-pixel margin and 12 more when
        // a quick-access mark sits before the text; a bound 3×1 item gets 3*42-6-12 = 108.
        float maxW = (vertical ? height : width) * 42 - 6 - (bound ? 12 : 0);

        PoseStack pose = gfx.m_280168_();
        // This outer push is matched by the pop at the end of the method; every inner push/pop
        // pair isolates one line's scale.
        pose.m_85836_();

        if (!vertical) {
            // Горизонтальный режим: двухстрочная подпись уменьшенным шрифтом
            pose.m_252880_(x + 2, y + 2, 400f);
            if (bound) pose.m_252880_(12f, 0f, 0f);

            if (!category.isEmpty()) {
                // Category starts at scale 0.55 and the name at 0.80; both shrink and truncate
                // independently against the same maxW.
                float cs = fitScale(category, maxW, 0.55f);
                String cat = fitText(category, maxW, cs);
                pose.m_85836_();
                pose.m_85841_(cs, cs, 1f);
                gfx.m_280056_(f_96547_, cat, 0, 0, 0xFF9A9A9A, true);
                pose.m_85849_();
            }

            float ns = fitScale(name, maxW, 0.80f);
            String nm = fitText(name, maxW, ns);
            pose.m_85836_();
            // The name drops 8 pixels below the category line when a category exists.
            pose.m_252880_(0f, category.isEmpty() ? 0f : 8f, 0f);
            pose.m_85841_(ns, ns, 1f);
            gfx.m_280056_(f_96547_, nm, 0, 0, 0xFFE8E8E8, true);
            pose.m_85849_();
        } else {
            // Вертикальный режим: подпись поворачивается вдоль длинной стороны предмета
            boolean barrelUp   = rotation == 3;
            boolean barrelDown = rotation == 1;

            if (barrelDown) {
                // Поворот на -90° от нижнего левого угла, текст идёт снизу вверх
                pose.m_252880_(x + 2, y + itemH - 4, 400f);
                pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(-90f));
                if (bound) pose.m_252880_(0f, 12f, 0f);

                if (!category.isEmpty()) {
                    float cs = fitScale(category, maxW, 0.55f);
                    String cat = fitText(category, maxW, cs);
                    pose.m_85836_();
                    pose.m_85841_(cs, cs, 1f);
                    gfx.m_280056_(f_96547_, cat, 0, 0, 0xFF9A9A9A, true);
                    pose.m_85849_();
                    // Advances by one category line height, the 9-pixel font line times the scale
                    // plus 1, e.g. 9*0.55+1 = 5.95 at the base scale.
                    pose.m_252880_(0f, 9f * cs + 1f, 0f);
                }

                float ns = fitScale(name, maxW, 0.80f);
                String nm = fitText(name, maxW, ns);
                pose.m_85836_();
                pose.m_85841_(ns, ns, 1f);
                gfx.m_280056_(f_96547_, nm, 0, 0, 0xFFE8E8E8, true);
                pose.m_85849_();
            } else {
                // Остальные повороты: поворот на +90° от верхнего правого угла, текст идёт сверху вниз
                pose.m_252880_(x + itemW - 2, y + 3, 400f);
                pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(90f));

                if (!category.isEmpty()) {
                    float cs = fitScale(category, maxW, 0.55f);
                    String cat = fitText(category, maxW, cs);
                    pose.m_85836_();
                    pose.m_85841_(cs, cs, 1f);
                    gfx.m_280056_(f_96547_, cat, 0, 0, 0xFF9A9A9A, true);
                    pose.m_85849_();
                    pose.m_252880_(0f, 9f * cs + 1f, 0f);
                }

                float ns = fitScale(name, maxW, 0.80f);
                String nm = fitText(name, maxW, ns);
                pose.m_85836_();
                pose.m_85841_(ns, ns, 1f);
                gfx.m_280056_(f_96547_, nm, 0, 0, 0xFFE8E8E8, true);
                pose.m_85849_();
            }
        }

        // Pops the outer pose so the translation and rotation do not leak into later drawing.
        pose.m_85849_();
    }

    /**
     * Превращает путь id патрона в читаемый калибр ("5_56x45" → "5.56×45").
     * Если путь не похож на калибр — отображаемое имя предмета.
     */
    private static String prettyCaliber(net.minecraft.resources.ResourceLocation ammoId) {
        // Underscores become dots before matching: "5_56x45" becomes "5.56x45", giving group 1
        // "5.56" and group 2 "45", which returns "5.56×45".
        String p = ammoId.m_135815_();
        String norm = p.replace('_', '.');
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("(\\d+(?:\\.\\d+)?)(?:x(\\d+))?(?:mm|g|ae|lapua)?")
            .matcher(norm);
        if (m.matches()) {
            // Without a second number, a path ending in "g" gets a gauge suffix ("12g" gives "12
            // калибр"), and other suffixes are dropped ("9mm" gives "9").
            return m.group(2) != null ? m.group(1) + "×" + m.group(2)
                 : (p.endsWith("g") ? m.group(1) + " калибр" : m.group(1));
        }
        // Иначе берём локализованное имя предмета из реестра
        net.minecraft.world.item.Item item = BuiltInRegistries.f_257033_.m_7745_(ammoId);
        return item != null ? new net.minecraft.world.item.ItemStack(item).m_41786_().getString() : p;
    }

    /** Индикатор «патроны/ёмкость + калибр» в нижнем правом углу слота оружия. */
    private void drawSlotAmmoInfo(GuiGraphics gfx, ItemStack stack, int x, int y, int slotW, int slotH) {
        // Draws only for stacks with a GunId string whose item implements IGun; both checks return
        // silently otherwise.
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_("GunId", 8)) return;
        if (!(stack.m_41720_() instanceof com.tacz.guns.api.item.IGun iGun)) return;
        try {
            int mag = iGun.getCurrentAmmoCount(stack);
            java.util.Optional<com.tacz.guns.client.resource.index.ClientGunIndex> idx =
                com.tacz.guns.api.TimelessAPI.getClientGunIndex(
                    net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("GunId")));
            // Ёмкость магазина с учётом обвесов
            int cap = idx.map(ci -> com.tacz.guns.util.AttachmentDataUtils
                .getAmmoCountWithAttachment(stack, ci.getGunData())).orElse(mag);
            String caliber = idx.map(ci -> prettyCaliber(ci.getGunData().getAmmoId())).orElse("");
            String magStr = mag + "/" + cap;

            PoseStack pose = gfx.m_280168_();
            pose.m_85836_();
            // Anchored 3 pixels inside the bottom-right corner; the negative x offsets by string
            // width right-align both lines, with ammo two font lines and caliber one line above
            // the anchor.
            pose.m_252880_(x + slotW - 3, y + slotH - 3, 400f); // нижний правый угол
            pose.m_85841_(0.55f, 0.55f, 1f);
            gfx.m_280056_(f_96547_, magStr, -f_96547_.m_92895_(magStr), -f_96547_.f_92710_ * 2, 0xFFF2F2F2, true);
            gfx.m_280056_(f_96547_, caliber, -f_96547_.m_92895_(caliber), -f_96547_.f_92710_, 0xFF9A9A9A, true);
            pose.m_85849_();
        } catch (Throwable ignored) {}
    }

    /** Уменьшает масштаб шрифта, пока текст не влезет в maxW пикселей. */
    private float fitScale(String text, float maxW, float baseScale) {
        float s = baseScale;
        while (s > 0.4f && f_96547_.m_92895_(text) * s > maxW) s -= 0.05f;
        return s;
    }

    /** Обрезает текст под уменьшенный шрифт (добавляет «…» если не влезает). */
    private String fitText(String text, float maxW, float scale) {
        // Text that fits is returned untouched; otherwise characters are dropped from the end
        // until text plus "…" fits or one character is left, so a very narrow maxW can still
        // overflow.
        if (f_96547_.m_92895_(text) * scale <= maxW) return text;
        String t = text;
        while (t.length() > 1 && f_96547_.m_92895_(t + "…") * scale > maxW) t = t.substring(0, t.length() - 1);
        // Trailing spaces are trimmed before the ellipsis so the cut never ends in a space.
        return t.trim() + "…";
    }

    // ── Освобождение от очевидных префиксов типа + калибра ───────────────────
    private static String cleanGunName(String raw) {
        // Strips at most one leading type word, case-insensitively, and only when the name is
        // longer than the prefix, so a name that is just "Pistol" is kept.
        String n = raw.trim();
        // Известные префиксы типа ("Винтовка XXX", "Пистолет-пулемёт XXX" и т.п.)
        String[] typePrefixes = {
            "Штурмовая винтовка", "Снайперская винтовка", "Пистолет-пулемёт", "Пистолет-пулемет",
            "Самозарядная винтовка",
            "Пулемёт", "Пулемет",
            "Гранатомёт", "Гранатоме\u0301т", "Гранатомет", // разные варианты ё/е
            "Дробовик",
            "Револьвер", "Винтовка", "Пистолет", "Карабин",
            "Assault Rifle", "Sniper Rifle", "Submachine Gun", "Machine Gun",
            "Rocket Launcher", "Shotgun", "Revolver", "Carbine", "Rifle", "Pistol"
        };
        // Order matters: "Пистолет-пулемёт" comes before "Пистолет", otherwise the shorter prefix
        // would match first and leave "-пулемёт …".
        for (String p : typePrefixes) {
            if (n.length() > p.length() && n.regionMatches(true, 0, p, 0, p.length())) {
                n = n.substring(p.length()).trim();
                break;
            }
        }
        // Убираем ведущее тире, оставшееся после префикса
        n = n.replaceFirst("^[-–—]\\s*", "");
        // Убираем хвостовой калибр (".45" или "9 мм")
        n = n.replaceAll("\\s*\\.\\d+\\s*$", "");
        n = n.replaceAll("\\s+\\d+\\s*мм\\s*$", "");
        return n.trim();
    }

    // ── Локализация категорий ─────────────────────────────────────────────────

    private static String localizeCategory(String type) {
        // Null gives an empty category; the match ignores case, and unknown types come back
        // unchanged.
        if (type == null) return "";
        return switch (type.toUpperCase()) {
            case "RIFLE"   -> tr("gui.hdws.cat.rifle");
            case "SMG"     -> tr("gui.hdws.cat.smg");
            case "SNIPER"  -> tr("gui.hdws.cat.sniper");
            case "SHOTGUN" -> tr("gui.hdws.cat.shotgun");
            case "PISTOL"  -> tr("gui.hdws.cat.pistol");
            case "MG"      -> tr("gui.hdws.cat.mg");
            case "SPECIAL" -> tr("gui.hdws.cat.special");
            default        -> type;
        };
    }

    // ── Кэш размеров текстур оружия ───────────────────────────────────────────
    private record GunTexture(net.minecraft.resources.ResourceLocation tex, int width, int height) {}

    /**
     * Keyed by the GunId string: a missing key means not yet looked up, while an empty Optional
     * records a failed lookup so it is not retried on every frame.
     */
    private static final java.util.Map<String, Optional<GunTexture>> GUN_TEX_CACHE = new java.util.HashMap<>();

    /** Возвращает текстуру оружия и реальные размеры PNG. */
    @javax.annotation.Nullable
    private static GunTexture getGunTexture(ItemStack stack) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_("GunId", 8)) return null;
        String gunId = tag.m_128461_("GunId");
        java.util.Optional<GunTexture> cached = GUN_TEX_CACHE.get(gunId);
        if (cached != null) return cached.orElse(null);

        GunTexture gt = null;
        net.minecraft.resources.ResourceLocation parsed = net.minecraft.resources.ResourceLocation.m_135820_(gunId);
        if (parsed != null) {
            // Maps the gun id to a texture in the hdws namespace, e.g. "example:rifle" becomes
            // "hdws:textures/gui/item/example/rifle.png".
            net.minecraft.resources.ResourceLocation tex = new net.minecraft.resources.ResourceLocation(
                "hdws", "textures/gui/item/" + parsed.m_135827_() + "/" + parsed.m_135815_() + ".png");
            try {
                var res = net.minecraft.client.Minecraft.m_91087_().m_91098_().m_213713_(tex);
                if (res.isPresent()) {
                    int w = 16, h = 16; // значения по умолчанию
                    // The resource stream and the decoded image are both closed by
                    // try-with-resources once the width and height are read.
                    try (var is = res.get().m_215507_();
                         com.mojang.blaze3d.platform.NativeImage img =
                             com.mojang.blaze3d.platform.NativeImage.m_85058_(is)) {
                        w = img.m_84982_();
                        h = img.m_85084_();
                    }
                    gt = new GunTexture(tex, w, h);
                }
            } catch (Exception ignored) {}
        }
        GUN_TEX_CACHE.put(gunId, java.util.Optional.ofNullable(gt));
        return gt;
    }

    @Override
    public boolean m_7043_() { return false; }
}
