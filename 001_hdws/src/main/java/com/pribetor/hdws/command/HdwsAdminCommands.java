/*
 * Registers an admin command tree under "hdws" whenever the command registration event fires. One
 * branch opens a vanilla menu for the calling player. The other branch takes a target player and
 * give/take subcommands that either shift the player's count of unlocked personal storage tabs or
 * grant or revoke one numbered tab. Both storage handlers run the same sequence: fetch the storage
 * data, warn refit sessions before access can shrink, apply the change, resync the zone storage
 * the player stands in, then report. They return how many tabs changed, or 0 on failure.
 */
package com.pribetor.hdws.command;

import com.pribetor.hdws.gear.VanillaMenuAccess;
import com.pribetor.hdws.gear.attachment.RefitSessionManager;
import com.pribetor.hdws.storage.PersonalStorageData;
import com.pribetor.hdws.storage.PersonalStorageManager;
import com.pribetor.hdws.zone.ZoneRegistry;
import com.pribetor.hdws.zone.ZoneStorageBlockEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hdws")
public final class HdwsAdminCommands {
    /**
     * Private constructor, so the class is used only through its static members.
     */
    private HdwsAdminCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Delegates to the dispatcher overload, so the same tree can also be registered on a
        // dispatcher built outside this event.
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the root literal, so it gates every subcommand below it,
        // including the storage branches.
        dispatcher.register(Commands.m_82127_("hdws")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("openvanillamenu")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            // A false result from open leaves the player as is; the command then
                            // returns 0 and sends an error saying access is denied or the
                            // inventory is busy.
                            if (VanillaMenuAccess.open(player)) {
                                return 1;
                            }
                            ctx.getSource().m_81352_(Component.m_237113_(
                                    "Нет доступа или инвентарь занят: закройте контейнер и завершите использование/осмотр предмета."));
                            return 0;
                        }))
                .then(Commands.m_82129_("nickname", EntityArgument.m_91466_())
                        .then(contributionBranch("give", true))
                        .then(contributionBranch("take", false))));
    }

    /**
     * Builds the same subtree for give and take, and the flag picks the direction. A bare
     * "contribution" means one tab, "amount" must be at least 1, and the tab number is 1-based,
     * from 1 to PersonalStorageData.TABS.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> contributionBranch(String action, boolean give) {
        return Commands.m_82127_(action)
                .then(Commands.m_82127_("contribution")
                        .executes(ctx -> contribution(ctx, give, 1))
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                .executes(ctx -> contribution(ctx, give,
                                        IntegerArgumentType.getInteger(ctx, "amount")))))
                .then(Commands.m_82127_("tab")
                        .then(Commands.m_82129_("number", IntegerArgumentType.integer(1, PersonalStorageData.TABS))
                                .executes(ctx -> setTab(ctx, give))));
    }

    /**
     * Returns the measured change in unlocked tabs, not the requested amount. For example, if 3
     * tabs are open and "take contribution 2" succeeds leaving 1, the result is |1 - 3| = 2.
     */
    private static int contribution(CommandContext<CommandSourceStack> context, boolean give, int amount)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "nickname");
        PersonalStorageData data = PersonalStorageManager.get(player);
        if (data == null) {
            context.getSource().m_81352_(Component.m_237113_("Personal Storage недоступен."));
            return 0;
        }
        int before = data.unlockedTabs();
        // Refit sessions are warned only on a take while more than one tab is open, and before the
        // change is applied, so they react while the tabs still exist.
        if (!give && before > 1) {
            RefitSessionManager.beforeStorageAccessRevoked(player);
        }
        // A take passes the amount negated. A false result is reported as "all tabs already open"
        // for give and "cannot take the last tab" for take, and nothing further runs.
        if (!data.changeUnlockedTabs(give ? amount : -amount)) {
            context.getSource().m_81352_(Component.m_237113_(give
                    ? "У игрока уже открыты все вкладки."
                    : "Нельзя забрать последнюю вкладку."));
            return 0;
        }
        // Resync happens only if the player is inside a zone whose storage key belongs to this
        // player's data, so a storage view in use reflects the new tab set.
        ZoneStorageBlockEntity zone = ZoneRegistry.findContaining(player);
        if (zone != null && data.storageKeys().contains(zone.storageKey())) {
            PersonalStorageManager.syncExisting(player, zone.storageKey());
        }
        int after = data.unlockedTabs();
        // The feedback shows the player's name, whether tabs were added or taken, the count
        // changed and the open tabs out of 13.
        context.getSource().m_288197_(() -> Component.m_237113_(
                        player.m_36316_().getName()
                                + ": " + (give ? "добавлено " : "забрано ") + Math.abs(after - before)
                                + "; открыто " + after + "/13"),
                true);
        return Math.abs(after - before);
    }

    /**
     * Works on a single tab: the 1-based command number becomes index number - 1 for every data
     * call below.
     */
    private static int setTab(CommandContext<CommandSourceStack> context, boolean give)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "nickname");
        PersonalStorageData data = PersonalStorageManager.get(player);
        int number = IntegerArgumentType.getInteger(context, "number");
        if (data == null) {
            context.getSource().m_81352_(Component.m_237113_("Personal Storage недоступен."));
            return 0;
        }
        // Warns refit sessions only when the revoke would actually remove access: the tab is
        // currently unlocked and at least one other tab remains unlocked.
        if (!give && data.isTabUnlocked(number - 1) && data.unlockedTabs() > 1) {
            RefitSessionManager.beforeStorageAccessRevoked(player);
        }
        // grantTab and revokeTab signal failure with false. The messages read this as "already
        // open", or as "already closed or the last available tab".
        if (give ? !data.grantTab(number - 1) : !data.revokeTab(number - 1)) {
            context.getSource().m_81352_(Component.m_237113_(give
                    ? "Вкладка уже открыта."
                    : "Вкладка уже закрыта либо это последняя доступная вкладка."));
            return 0;
        }
        ZoneStorageBlockEntity zone = ZoneRegistry.findContaining(player);
        if (zone != null && data.storageKeys().contains(zone.storageKey())) {
            PersonalStorageManager.syncExisting(player, zone.storageKey());
        }
        // On revoke, the message tells the admin that items left in that tab can still be
        // withdrawn but not stored.
        context.getSource().m_288197_(() -> Component.m_237113_("Вкладка " + number
                + (give ? " выдана " : " отозвана у ") + player.m_36316_().getName()
                + (give ? "." : ". Оставшиеся предметы доступны только для выдачи.")), true);
        return 1;
    }
}
