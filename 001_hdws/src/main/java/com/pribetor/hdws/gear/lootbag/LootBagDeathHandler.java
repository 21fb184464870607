package com.pribetor.hdws.gear.lootbag;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.TaczAmmoBridge;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.pribetor.hdws.util.LargeStackWorldHelper;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Обработчик смерти игрока: собирает ванильный инвентарь и gear-слоты в мешки дропа.
 *
 * <p><b>SKIP_CREATIVE режим:</b> дроп при смерти НЕ создаётся, если игрок был в творческом
 * режиме. Ванильные предметы (кроме зеркал) переносятся в GearGrid, остальное — на землю.
 */
@Mod.EventBusSubscriber(modid = "hdws")
public final class LootBagDeathHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * HIGHEST priority makes this handler run before lower-priority listeners of the same death
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent e) {
        if (e.getEntity().m_9236_().f_46443_) return;
        // Non-players are skipped, and so are players for whom m_5833_ holds.
        if (!(e.getEntity() instanceof Player p) || p.m_5833_()) return;

        // --- Творческий режим: дроп пропускаем.
        if (p.m_7500_()) {
            // Сбрасываем TACZ-зеркала, переносим ванильные предметы в gear.
            if (p instanceof ServerPlayer sp) TaczAmmoBridge.clearMirrorSlots(sp);
            relocateCreativeVanillaIntoGear(p);
            LOGGER.info("[HDWS] Смерть пропущена: игрок {} в креативе (SKIP_CREATIVE=true), ванильные зеркала очищены",
                p.m_7755_().getString());
            return;
        }
        // With the f_46133_ game rule on, nothing is collected and the inventory is left
        // untouched.
        if (p.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;

        // Зеркальные слоты — активное оружие и броня из gear. Если в ванильном слоте лежит
        // то, чего нет среди зеркал, это уходит в дроп.
        List<Mirror> mirrors = collectMirrors(p);
        if (p instanceof ServerPlayer sp) TaczAmmoBridge.clearMirrorSlots(sp);
        List<ItemStack> loot = new ArrayList<>();

        Inventory inv = p.m_150109_();
        // Сначала подбираем предмет, который игрок держал на курсоре.
        ItemStack carried = p.f_36096_.m_142621_();
        if (!carried.m_41619_()) {
            p.f_36096_.m_142503_(ItemStack.f_41583_);
            collectFromVanilla(carried, mirrors, loot);
        }
        // Совпавшие с зеркалами стеки пропускаем (каждое зеркало — один раз), остальное — в дроп.
        inv.f_35974_.forEach(s -> collectFromVanilla(s, mirrors, loot));
        inv.f_35975_.forEach(s -> collectFromVanilla(s, mirrors, loot));
        inv.f_35976_.forEach(s -> collectFromVanilla(s, mirrors, loot));

        inv.m_6211_();
        // Собрать gear-слоты в дроп и очистить их через LootBagServerBridge.
        LootBagServerBridge.collectAndClearGear(p, loot);
        inv.m_6211_();

        LOGGER.info("[HDWS] Смерть {}: собрано {} стаков -> мешков: {}",
            p.m_7755_().getString(), loot.size(),
            (loot.size() + 71) / 72);  // грубая оценка

        spawnBags(p, loot);
    }

    /**
     * Путь SKIP_CREATIVE: ванильные зеркала просто очищаются, всё остальное переносится
     * в GearGrid (не влезшее — бросается на землю).
     */
    private static void relocateCreativeVanillaIntoGear(Player p) {
        p.getCapability(GearCapability.GEAR).ifPresent(data -> {
            Inventory inv = p.m_150109_();

            ItemStack carried = p.f_36096_.m_142621_();
            if (!carried.m_41619_()) {
                p.f_36096_.m_142503_(ItemStack.f_41583_);
                moveOrDrop(p, data, carried);
            }
            for (int i = 0; i < inv.f_35974_.size(); i++) {
                ItemStack s = inv.f_35974_.get(i);
                if (s.m_41619_()) continue;
                // In creative, slots 9 to 34 are always treated as mirrors and discarded. Slot 0
                // counts as a mirror only when its item matches the active weapon.
                boolean mirror = (i >= 9 && i <= 34) || (i == 0 && isActiveWeaponMirror(data, s));
                if (!mirror) moveOrDrop(p, data, s);
                // The slot is cleared whether its stack was moved or discarded.
                inv.f_35974_.set(i, ItemStack.f_41583_);
            }
            for (int j = 0; j < inv.f_35975_.size(); j++) {
                ItemStack s = inv.f_35975_.get(j);
                if (s.m_41619_()) continue;
                GearSlot capSlot = armorGearSlotByIndex(j);
                // An armor stack is moved unless its gear slot holds a stack. The armor list runs
                // feet, legs, chest, head; indices above 3 map to HELMET.
                if (capSlot == null || data.getSlot(capSlot).m_41619_()) moveOrDrop(p, data, s);
                inv.f_35975_.set(j, ItemStack.f_41583_);
            }
            for (int j = 0; j < inv.f_35976_.size(); j++) {
                ItemStack s = inv.f_35976_.get(j);
                if (s.m_41619_()) continue;
                moveOrDrop(p, data, s);
                inv.f_35976_.set(j, ItemStack.f_41583_);
            }
            inv.m_6596_();
        });
    }

    private static void moveOrDrop(Player p, GearInventoryData data, ItemStack s) {
        // Whatever addItem leaves over is dropped into the world.
        ItemStack remaining = data.getGrid().addItem(s.m_41777_());
        if (!remaining.m_41619_()) LargeStackWorldHelper.dropSafely(p, remaining, false);
    }

    // ======== Зеркала TACZ ========

    /** Стак в конкретном слоте + флаг «совпадаем по item'у, а не по count'у».
     *  matchByItemOnly=true для АКТИВНОГО оружия; для брони совпадение строгое по count'у. */
    private record Mirror(ItemStack stack, boolean matchByItemOnly) {}

    /** Создаёт список «зеркальных» (ожидаемых) слотов из текущего cap'а. */
    private static List<Mirror> collectMirrors(Player p) {
        List<Mirror> mirrors = new ArrayList<>();
        p.getCapability(GearCapability.GEAR).ifPresent(data -> {
            int active = data.activeWeaponSlot;
            // Only active values 1 to 4 produce a weapon mirror.
            if (active >= 1 && active <= 4) {
                mirrors.add(new Mirror(data.getSlot(GearEvents.weaponSlotFromNumber(active)), true));
            }
            mirrors.add(new Mirror(data.getSlot(GearSlot.HELMET), false));
            mirrors.add(new Mirror(data.getSlot(GearSlot.CHESTPLATE), false));
            mirrors.add(new Mirror(data.getSlot(GearSlot.LEGGINGS), false));
            mirrors.add(new Mirror(data.getSlot(GearSlot.BOOTS), false));
        });
        return mirrors;
    }

    /** @param drop ванильный стек, найденный в инвентаре. true = «зеркальный, пропускаем»
     *              (зеркальная запись потребляется); false = «лишний, кладём в дроп». */
    private static boolean consumeMirror(List<Mirror> mirrors, ItemStack drop) {
        for (int i = 0; i < mirrors.size(); i++) {
            Mirror m = mirrors.get(i);
            ItemStack ms = m.stack();
            if (ms.m_41619_()) continue;
            if (ms.m_41720_() != drop.m_41720_()) continue;
            // The weapon mirror matches on the item alone. Armor mirrors also need equal m_41613_
            // values.
            if (m.matchByItemOnly() || ms.m_41613_() == drop.m_41613_()) {
                // Replaced with an f_41583_ entry so later checks skip it. A second identical
                // stack then goes to loot.
                mirrors.set(i, new Mirror(ItemStack.f_41583_, m.matchByItemOnly()));
                return true;
            }
        }
        return false;
    }

    private static void collectFromVanilla(ItemStack s, List<Mirror> mirrors, List<ItemStack> loot) {
        if (s == null || s.m_41619_()) return;
        if (consumeMirror(mirrors, s)) return;
        loot.add(s.m_41777_());
    }

    private static boolean isActiveWeaponMirror(GearInventoryData data, ItemStack s) {
        int active = data.activeWeaponSlot;
        if (active < 1 || active > 4) return false;
        ItemStack recorded = data.getSlot(GearEvents.weaponSlotFromNumber(active));
        // The creative path compares by item only, never by count.
        return !recorded.m_41619_() && recorded.m_41720_() == s.m_41720_();
    }

    private static GearSlot armorGearSlotByIndex(int j) {
        return switch (j) {
            case 0 -> GearSlot.BOOTS;
            case 1 -> GearSlot.LEGGINGS;
            case 2 -> GearSlot.CHESTPLATE;
            default -> GearSlot.HELMET;
        };
    }

    private static void spawnBags(Player p, List<ItemStack> loot) {
        // packBags возвращает несколько мешков, если весь лут не вмещается в один.
        if (loot.isEmpty()) return;
        List<LootBagEntity> bags = LootBagEntity.packBags(p.m_9236_(),
            p.m_20185_(), p.m_20186_() + 0.2, p.m_20189_(), loot);

        int i = 0;
        for (LootBagEntity bag : bags) {
            bag.setOwner(p.m_20148_(), p.m_7755_().getString());
            // Несколько мешков — разводим их по сторонам вдоль направления взгляда, иначе они
            // осядут в одной точке и будут лежать друг на друге.
            if (bags.size() > 1) {
                // Bags are centered on the player, 0.6 apart. Three bags give offsets of -0.6, 0
                // and 0.6, and two give -0.3 and 0.3.
                double off = (i - (bags.size() - 1) / 2.0) * 0.6;
                double lx = p.m_20154_().f_82479_, lz = p.m_20154_().f_82481_;
                double len = Math.sqrt(lx * lx + lz * lz);
                // Uses the horizontal part of the look vector, normalized. When looking straight
                // up or down it falls back to +X.
                if (len < 1e-4) { lx = 1; lz = 0; } else { lx /= len; lz /= len; }
                bag.m_6034_(p.m_20185_() + lx * off, bag.m_20186_(), p.m_20189_() + lz * off);
                bag.snapToSurface();  // сдвинули в сторону — снова подстраиваем под поверхность
            }
            p.m_9236_().m_7967_(bag);
            i++;
        }
    }
}
