package com.pribetor.hdws.gear.lootbag;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearEvents;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.TaczAmmoBridge;
import com.pribetor.hdws.gear.entity.LootBagEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Смерть игрока → лут в сумки.
 *
 * Содержимое ванильного инвентаря, предмет в курсоре и инвентарь Gear собираются в один список
 * и раскладываются по мешкам на месте смерти; ванильный инвентарь очищается, так что стандартный
 * дроп не выпадает. Стаки, совпадающие по {@code (item, count)} с зеркалами активного оружия и
 * брони из {@link GearInventoryData}, из ванильной части пропускаются, чтобы не задублировать их.
 */
@Mod.EventBusSubscriber(modid = "hdws")
public final class LootBagDeathHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_5833_()) return;                           // наблюдатель — предметов нет
        if (LootBagConfig.SKIP_CREATIVE && player.m_7500_()) {
            LOGGER.info("[HDWS] Смерть пропущена: игрок {} в креативе (SKIP_CREATIVE=true)",
                    player.m_7755_().getString());
            return;
        }
        // keepInventory — инвентарь остаётся у игрока, трогать нечего.
        if (player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;

        // Зеркала активного оружия и брони — снимаем до сбора, чтобы не задублировать их.
        List<ItemStack> mirrors = collectMirrors(player);
        // The mirror list is captured before this call, so the Gear copies can still be matched
        // against vanilla stacks afterwards.
        if (player instanceof ServerPlayer sp) {
            TaczAmmoBridge.clearMirrorSlots(sp);
        }

        List<ItemStack> loot = new ArrayList<>();
        Inventory inv = player.m_150109_();

        // Предмет в курсоре — тоже часть инвентаря, иначе он пропадёт молча.
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_()) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
            collectFromVanilla(carried, mirrors, loot);
        }
        // Loot order is cursor first, then these three lists, then Gear. Stacks are copied, so
        // clearing the inventory below does not touch the loot.
        inv.f_35974_.forEach(s -> collectFromVanilla(s, mirrors, loot));
        inv.f_35975_.forEach(s -> collectFromVanilla(s, mirrors, loot));
        inv.f_35976_.forEach(s -> collectFromVanilla(s, mirrors, loot));
        // This must come after all three lists are copied, or their stacks would be lost.
        inv.m_6211_();                                          // отменяем ванильный дроп целиком

        // Gear items are appended after the vanilla ones, so they are packed last.
        LootBagServerBridge.collectAndClearGear(player, loot);   // сетка + обвес + плиты

        // This is a ceiling division used only for the log: 73 stacks give (73 + 71) / 72 = 2. The
        // real bag count comes from packBags.
        LOGGER.info("[HDWS] Смерть {}: собрано {} стаков -> мешков: {}",
                player.m_7755_().getString(), loot.size(), (loot.size() + 71) / 72);
        spawnBags(player, loot);
    }

    private static void collectFromVanilla(ItemStack s, List<ItemStack> mirrors, List<ItemStack> out) {
        if (s == null || s.m_41619_()) return;
        // Each mirror is consumed on match, so it hides at most one vanilla stack. A second stack
        // with the same item and count is kept.
        if (consumeMirror(mirrors, s)) return;          // копия зеркала Gear — оригинал уйдёт вместе с Gear
        out.add(s.m_41777_());
    }

    /** Зеркала: оружие активного слота (1–4) и четыре слота брони из Gear. */
    private static List<ItemStack> collectMirrors(Player player) {
        List<ItemStack> mirrors = new ArrayList<>();
        player.getCapability(GearCapability.GEAR).ifPresent(cap -> {
            GearInventoryData d = (GearInventoryData) cap;
            int active = d.activeWeaponSlot;
            // Only values 1–4 add a weapon mirror. Any other value leaves only the four armor
            // mirrors.
            if (active >= 1 && active <= 4) {
                mirrors.add(d.getSlot(GearEvents.weaponSlotFromNumber(active)));
            }
            mirrors.add(d.getSlot(GearSlot.HELMET));
            mirrors.add(d.getSlot(GearSlot.CHESTPLATE));
            mirrors.add(d.getSlot(GearSlot.LEGGINGS));
            mirrors.add(d.getSlot(GearSlot.BOOTS));
        });
        return mirrors;
    }

    private static boolean consumeMirror(List<ItemStack> mirrors, ItemStack s) {
        for (int i = 0; i < mirrors.size(); i++) {
            ItemStack m = mirrors.get(i);
            // The match uses item and count only. Tags are not compared.
            if (!m.m_41619_() && m.m_41720_() == s.m_41720_() && m.m_41613_() == s.m_41613_()) {
                mirrors.set(i, ItemStack.f_41583_);
                return true;
            }
        }
        return false;
    }

    private static void spawnBags(Player player, List<ItemStack> loot) {
        // No loot means no bag is spawned.
        if (loot.isEmpty()) return;
        List<LootBagEntity> bags = LootBagEntity.packBags(player.m_9236_(),
                player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), loot);
        int i = 0;
        for (LootBagEntity bag : bags) {
            bag.setOwner(player.m_20148_(), player.m_7755_().getString());
            // Небольшое смещение по X, чтобы мешки не складывались в одну точку.
            double off = (i - (bags.size() - 1) / 2.0) * 0.6;
            bag.m_6034_(player.m_20185_() + off, player.m_20186_() + 0.2, player.m_20189_());
            player.m_9236_().m_7967_(bag);
            i++;
        }
    }
}
