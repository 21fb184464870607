/*
 * Keeps a player's gear inventory and the vanilla inventory in step: gear slots are copied into
 * the armor slots and into hotbar slot 0, and the selected hotbar slot is pinned to 0 on both
 * sides. On the server, each player tick moves non-ammo offhand items into the grid, ticks plates,
 * drives the pending auto-use and quick-use timers, copies the held item back into the active
 * weapon slot, counts down slot cooldowns and re-syncs ammo and gear every 10 ticks. Login,
 * respawn and logout hooks refresh or finalize the ammo mirror and send a sync packet. On the
 * client, the quick-use key picks the topmost, leftmost allowed grid item and asks the server to
 * use it. A forced-use state set through setForceUse holds the use key and clicks the item until
 * the use ends.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.gear.ModKeyBinds;
import com.pribetor.hdws.network.AutoUsePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SyncGearPacket;
import com.pribetor.hdws.network.UseQuickAccessPacket;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class GearEvents {

    /**
     * Server cap on total quick-use ticks: once the use has started and this many ticks have
     * passed, the use is stopped. The client cap is this plus 100.
     */
    private static final int QUICK_USE_MAX_TICKS = 300;
    /**
     * Minimum gap, in client ticks, before the first simulated use click and between later clicks.
     */
    private static final int CLIENT_CLICK_DELAY = 3;
    /**
     * Ticks the server waits in phase 0 for the item use to begin before it gives up on the quick
     * use.
     */
    private static final int SERVER_START_GRACE = 100;

    /**
     * Each slot gets a copy, so the player's stacks never share an instance with the gear data. On
     * the client neither early exit applies, so the client always rewrites the armor and the hand.
     */
    public static void mirrorGearToPlayer(Player player, GearInventoryData data) {
        // During a refit inspection the server leaves all player slots alone, armor included.
        if (!player.m_9236_().m_5776_() && data.refitInspectActive) return;

        player.m_8061_(EquipmentSlot.HEAD, data.getSlot(GearSlot.HELMET).m_41777_());
        player.m_8061_(EquipmentSlot.CHEST, data.getSlot(GearSlot.CHESTPLATE).m_41777_());
        player.m_8061_(EquipmentSlot.LEGS, data.getSlot(GearSlot.LEGGINGS).m_41777_());
        player.m_8061_(EquipmentSlot.FEET, data.getSlot(GearSlot.BOOTS).m_41777_());

        // While a quick use is pending on the server, the armor is updated but the hand keeps the
        // consumable placed there for the use.
        if (!player.m_9236_().m_5776_() && data.pendingQuickUseActive) return;

        // Any active slot outside 1..4 leaves the hand empty.
        ItemStack activeItem = ItemStack.f_41583_;
        if (data.activeWeaponSlot == 1) activeItem = data.getSlot(GearSlot.MAIN_WEAPON).m_41777_();
        else if (data.activeWeaponSlot == 2) activeItem = data.getSlot(GearSlot.SECONDARY_WEAPON).m_41777_();
        else if (data.activeWeaponSlot == 3) activeItem = data.getSlot(GearSlot.KNIFE).m_41777_();
        else if (data.activeWeaponSlot == 4) activeItem = data.getSlot(GearSlot.GRENADE).m_41777_();
        // Hotbar index 0 is the only hand slot this code uses, so the selection is forced to 0
        // right after it is written.
        player.m_150109_().f_35974_.set(0, activeItem);
        player.m_150109_().f_35977_ = 0;
    }

    /**
     * Slot numbers match activeWeaponSlot. 1 and any other value, such as 0 or 7, fall back to
     * MAIN_WEAPON, so callers check the 1..4 range first.
     */
    public static GearSlot weaponSlotFromNumber(int number) {
        return switch (number) {
            case 2 -> GearSlot.SECONDARY_WEAPON;
            case 3 -> GearSlot.KNIFE;
            case 4 -> GearSlot.GRENADE;
            default -> GearSlot.MAIN_WEAPON;
        };
    }

    /**
     * Two guns match only if they are the same item and their "GunId" tags are equal; attachments,
     * ammo and other tag data are ignored. Any other pair of items matches on the item alone.
     */
    public static boolean sameGunModel(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return false;
        if (a.m_41720_() != b.m_41720_()) return false;
        if (a.m_41720_() instanceof IGun) {
            CompoundTag ta = a.m_41783_(); CompoundTag tb = b.m_41783_();
            String ga = ta != null ? ta.m_128461_("GunId") : null;
            String gb = tb != null ? tb.m_128461_("GunId") : null;
            return Objects.equals(ga, gb);
        }
        return true;
    }

    @Mod.EventBusSubscriber(modid = "hdws")
    public static class CommonEvents {

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            // Only the server-side player carries the state that needs fixing on login.
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            sp.getCapability(GearCapability.GEAR).ifPresent(data -> {
                GearInventoryData gear = (GearInventoryData) data;
                // A quick use still pending from the last session is finished before the first
                // sync, so the player does not log in stuck mid-use.
                if (gear.pendingQuickUseActive) {
                    UseQuickAccessPacket.finishQuickUse(sp, gear);
                }
                TaczAmmoBridge.refreshAmmoMirror(sp);
            });
            SyncGearPacket.sendTo(sp);
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity() instanceof ServerPlayer sp) {
                TaczAmmoBridge.finalizeAndCleanup(sp);
            }
        }

        @SubscribeEvent
        public static void onRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer sp) {
                TaczAmmoBridge.refreshAmmoMirror(sp);
                SyncGearPacket.sendTo(sp);
            }
        }

        /**
         * Runs only at the END phase on the server. A pending auto-use or quick-use returns from
         * the lambda early, so on those ticks the reconciler, the cooldown countdown and the
         * periodic sync are all skipped.
         */
        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            if (event.player.m_9236_().m_5776_()) return;
            if (!(event.player instanceof ServerPlayer player)) return;

            player.getCapability(GearCapability.GEAR).ifPresent(data -> {
                GearInventoryData gear = (GearInventoryData) data;
                // Keeps hotbar slot 0 selected so the main hand is always the mirrored slot.
                player.m_150109_().f_35977_ = 0;

                // Only ammo and ammo boxes may stay in the offhand. Anything else is removed,
                // added to the grid as a copy, and whatever the grid cannot hold is dropped at the
                // player.
                ItemStack offhand = player.m_150109_().f_35976_.get(0);
                if (!offhand.m_41619_()
                        && !(offhand.m_41720_() instanceof IAmmo)
                        && !(offhand.m_41720_() instanceof IAmmoBox)) {
                    player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
                    player.m_150109_().m_6596_();
                    ItemStack remaining = gear.getGrid().addItem(offhand.m_41777_());
                    if (!remaining.m_41619_()) player.m_36176_(remaining, false);
                    SyncGearPacket.sendTo(player);
                }

                PlateArmorBridge.tickPlates(player, gear);

                if (gear.pendingAutoUseActive) {
                    // The auto-use target is tracked by grid position. If the stack there is gone
                    // or no longer the same model as the template, the auto-use is cancelled and
                    // the client is told to stop.
                    GridStack gs = gear.getGrid().getStackAt(gear.pendingAutoUseX, gear.pendingAutoUseY);
                    boolean valid = gs != null && !gs.getStack().m_41619_()
                            && ItemIdentity.sameModel(gs.getStack(), gear.pendingAutoUseTemplate);
                    if (!valid) {
                        gear.pendingAutoUseActive = false;
                        gear.pendingAutoUseTemplate = ItemStack.f_41583_;
                        AutoUsePacket.sendTo(player, false, 0);
                    } else {
                        // For example, with pendingAutoUseTotal of 40, applyAutoUse runs on the
                        // 40th valid tick.
                        gear.pendingAutoUseTicks++;
                        if (gear.pendingAutoUseTicks >= gear.pendingAutoUseTotal) {
                            UseQuickAccessPacket.applyAutoUse(player, gear, gs);
                        }
                    }
                    return;
                }

                // Phase 0 waits for the use to begin. It puts the template back in hand if it is
                // missing or is a different item, and it gives up once more than 100 total ticks
                // pass without any use. Phase 1 ends the quick use when the use stops, or stops
                // the use itself after more than 300 total ticks.
                if (gear.pendingQuickUseActive) {
                    gear.pendingQuickUseTotalTicks++;
                    ItemStack tpl = gear.pendingQuickUseTemplate;
                    if (gear.pendingQuickUsePhase == 0) {
                        ItemStack hand = player.m_150109_().f_35974_.get(0);
                        if (!tpl.m_41619_() && (hand.m_41619_() || hand.m_41720_() != tpl.m_41720_())) {
                            player.m_150109_().f_35974_.set(0, tpl.m_41777_());
                            player.m_150109_().m_6596_();
                            // Sends the changed hand slot to the client right away, so the
                            // client's use starts on the same item.
                            player.f_36096_.m_38946_();
                        }
                        if (player.m_6117_()) {
                            gear.pendingQuickUsePhase = 1;
                        } else if (gear.pendingQuickUseTotalTicks > SERVER_START_GRACE) {
                            UseQuickAccessPacket.finishQuickUse(player, gear);
                        }
                    } else {
                        if (!player.m_6117_()) {
                            UseQuickAccessPacket.finishQuickUse(player, gear);
                        } else if (gear.pendingQuickUseTotalTicks > QUICK_USE_MAX_TICKS) {
                            player.m_5810_();
                            UseQuickAccessPacket.finishQuickUse(player, gear);
                        }
                    }
                    return;
                }

                int active = gear.activeWeaponSlot;
                // While the active slot is on cooldown or an inspection is running, the hand is
                // not copied back into the slot, so the slot keeps its stored stack.
                if (active >= 1 && active <= 4
                        && (gear.slotCooldowns[active] > 0 || gear.refitInspectActive)) {
                    // skip reconciler while on cooldown or inspecting
                } else if (active >= 1 && active <= 4) {
                    GearSlot activeGearSlot = weaponSlotFromNumber(active);
                    ItemStack inHand = player.m_150109_().f_35974_.get(0);
                    ItemStack recorded = gear.getSlot(activeGearSlot);
                    // Copying the held stack back keeps changes made while it was in hand, such as
                    // ammo or durability, in the gear slot. If the hand holds a different model,
                    // neither branch runs and the slot is left as it is.
                    if (!inHand.m_41619_() && !recorded.m_41619_() && sameGunModel(inHand, recorded)) {
                        // copy the in-hand stack back into the active slot
                        gear.setSlot(activeGearSlot, inHand.m_41777_());
                    } else if (inHand.m_41619_() && !recorded.m_41619_()) {
                        gear.setSlot(activeGearSlot, ItemStack.f_41583_);
                        SyncGearPacket.sendTo(player);
                    }
                }

                // The countdown pauses during inspection. It sends a sync every tick while it
                // runs. When it reaches 0, the slot's stack is put back in hand and the ammo view
                // is refreshed.
                if (active >= 1 && active <= 4 && gear.slotCooldowns[active] > 0 && !gear.refitInspectActive) {
                    gear.slotCooldowns[active]--;
                    SyncGearPacket.sendTo(player);
                    if (gear.slotCooldowns[active] == 0) {
                        mirrorGearToPlayer(player, gear);
                        TaczAmmoBridge.refreshAmmoMirror(player);
                        SyncGearPacket.sendTo(player);
                    }
                }

                // A periodic resync every 10 ticks of the player's tick count, for example at
                // ticks 10, 20 and 30.
                if (player.f_19797_ % 10 == 0) {
                    TaczAmmoBridge.refreshAmmoMirror(player);
                    SyncGearPacket.sendTo(player);
                }
            });
        }
    }

    @Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
    public static class ClientEvents {

        /**
         * Forced-use state. The two volatile flags are written by setForceUse and by the tick
         * handler. The plain counters below are used only by the client tick.
         */
        public static volatile boolean FORCE_USE_KEY = false;
        private static volatile ItemStack FORCE_TEMPLATE = ItemStack.f_41583_;

        private static int forceTicks = 0;
        private static int lastClickTick = -100;
        private static boolean sawUsing = false;
        private static boolean simDone = false;
        private static boolean wasForced = false;

        /**
         * Resets every counter, so each forced use starts with no click history. An empty
         * template, or active set to false, stores an empty template, and the tick then releases
         * the key without clicking.
         */
        public static void setForceUse(boolean active, ItemStack template) {
            FORCE_USE_KEY = active;
            FORCE_TEMPLATE = (active && !template.m_41619_()) ? template.m_41777_() : ItemStack.f_41583_;
            forceTicks = 0; lastClickTick = -100;
            sawUsing = false; simDone = false; wasForced = false;
        }

        @SubscribeEvent
        public static void onScreenOpening(ScreenEvent.Opening event) {
            // Every vanilla inventory screen is replaced by GearScreen before it opens.
            if (event.getNewScreen() instanceof InventoryScreen) {
                event.setNewScreen(new GearScreen());
            }
        }

        @SubscribeEvent
        public static void onCancelTaczOverlays(RenderGuiOverlayEvent.Pre event) {
            ResourceLocation id = event.getOverlay().id();
            // Hides every GUI overlay in the "tacz" namespace, whatever its path.
            if (id != null && "tacz".equals(id.m_135827_())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            Minecraft mc = Minecraft.m_91087_();

            // At the start of each tick this key mapping is set released and its queued presses
            // are drained, so none reach input handling that tick.
            if (event.phase == TickEvent.Phase.START) {
                if (mc.f_91074_ == null) return;
                mc.f_91066_.f_92093_.m_7249_(false);
                while (mc.f_91066_.f_92093_.m_90859_()) { }
                return;
            }

            // Quick-use presses are handled before the player null check. tryQuickUse makes that
            // check itself.
            if (event.phase != TickEvent.Phase.END) return;

            while (ModKeyBinds.QUICK_USE_KEY.m_90859_()) tryQuickUse();

            // With no player or options, the forced state is cleared, so a stale forced use cannot
            // carry over into a later session.
            if (mc.f_91074_ == null || mc.f_91066_ == null) {
                FORCE_USE_KEY = false; FORCE_TEMPLATE = ItemStack.f_41583_;
                wasForced = false;
                return;
            }

            mc.f_91074_.m_150109_().f_35977_ = 0;

            if (FORCE_USE_KEY) {
                ItemStack tpl = FORCE_TEMPLATE;
                // Once the simulation has finished or has no template, the key is released once
                // and then left alone.
                if (tpl.m_41619_() || simDone) {
                    if (wasForced) { mc.f_91066_.f_92095_.m_7249_(false); wasForced = false; }
                    return;
                }

                ItemStack hand = mc.f_91074_.m_21205_();
                if (hand.m_41619_() || hand.m_41720_() != tpl.m_41720_()) {
                    mc.f_91074_.m_150109_().f_35974_.set(0, tpl.m_41777_());
                }

                mc.f_91066_.f_92095_.m_7249_(true);
                wasForced = true;
                forceTicks++;

                boolean using = mc.f_91074_.m_6117_();
                if (using) sawUsing = true;

                // Clicks only while the item is not being used. lastClickTick starts at -100, so
                // the first click lands at forceTicks 3, the next at 7, and then every 4 ticks,
                // while the held item still matches the template.
                if (!using && forceTicks >= CLIENT_CLICK_DELAY
                        && (forceTicks - lastClickTick) > CLIENT_CLICK_DELAY) {
                    lastClickTick = forceTicks;
                    hand = mc.f_91074_.m_21205_();
                    if (!hand.m_41619_() && hand.m_41720_() == tpl.m_41720_()) {
                        mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
                    }
                }

                // The simulation ends when a use that was seen has stopped, or after more than 400
                // ticks if no such use ever ends.
                if (sawUsing && !mc.f_91074_.m_6117_()) {
                    simDone = true;
                    mc.f_91066_.f_92095_.m_7249_(false);
                }
                if (forceTicks > QUICK_USE_MAX_TICKS + 100) {
                    simDone = true;
                    mc.f_91066_.f_92095_.m_7249_(false);
                }
            } else {
                if (wasForced) { mc.f_91066_.f_92095_.m_7249_(false); wasForced = false; }
            }
        }

        /**
         * Picks the allowed stack with the smallest Y, then the smallest X. For example, a stack
         * at (5,0) beats one at (0,1). The server is sent a copy of that stack's contents. Nothing
         * is sent if no stack qualifies.
         */
        private static void tryQuickUse() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;
            GearInventoryData data = (GearInventoryData) mc.f_91074_.getCapability(GearCapability.GEAR).orElse(null);
            if (data == null) return;
            GridStack best = null;
            for (GridStack gs : data.getGrid().getItems()) {
                ItemStack s = gs.getStack();
                if (s.m_41619_() || !isQuickSlotAllowed(s)) continue;
                if (best == null || gs.getY() < best.getY() || (gs.getY() == best.getY() && gs.getX() < best.getX())) best = gs;
            }
            if (best != null) ModNetwork.CHANNEL.sendToServer(new UseQuickAccessPacket(best.getStack()));
        }

        private static boolean isQuickSlotAllowed(ItemStack s) {
            if (s.m_41720_() instanceof IGun) return false;
            // Guns are never quick-used. A stack also needs to be edible or have a positive use
            // duration, and then the consumable config decides.
            if (!s.m_41614_() && s.m_41779_() <= 0) return false;
            return ConsumableSlotConfig.isAllowed(s);
        }
    }
}
