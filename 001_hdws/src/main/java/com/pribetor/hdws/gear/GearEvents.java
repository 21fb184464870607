package com.pribetor.hdws.gear;

import com.pribetor.hdws.client.gear.ClientInputHandler;
import com.pribetor.hdws.client.gear.ClientVanillaMenuAccess;
import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.gear.ModKeyBinds;
import com.pribetor.hdws.network.AutoUsePacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SyncGearPacket;
import com.pribetor.hdws.network.UseQuickAccessPacket;
import com.pribetor.hdws.util.LargeStackWorldHelper;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class GearEvents {

    /** server ticks a started quick use may run before it is stopped */
    private static final int QUICK_USE_MAX_TICKS = 300;

    /** client ticks of forced USE before the first simulated click */
    private static final int CLIENT_CLICK_DELAY = 3;
    /**
     * Server ticks a quick use may wait in phase 0 for the item to start being used.
     */
    private static final int SERVER_START_GRACE = 100;

    /**
     * Copies armor and the active weapon from the capability onto the player. Stacks are copied so
     * the player and the capability never share one.
     */
    public static void mirrorGearToPlayer(Player player, GearInventoryData data) {
        // server side: a refit inspect owns armor and hand, a pending quick use owns the hand
        boolean client = player.m_9236_().m_5776_();
        // On the server a refit inspect skips armor as well as hand. The client always mirrors
        // armor.
        if (!client && data.refitInspectActive) {
            return;
        }

        player.m_8061_(EquipmentSlot.HEAD, data.getSlot(GearSlot.HELMET).m_41777_());
        player.m_8061_(EquipmentSlot.CHEST, data.getSlot(GearSlot.CHESTPLATE).m_41777_());
        player.m_8061_(EquipmentSlot.LEGS, data.getSlot(GearSlot.LEGGINGS).m_41777_());
        player.m_8061_(EquipmentSlot.FEET, data.getSlot(GearSlot.BOOTS).m_41777_());

        // Armor was already mirrored above; only the hand is left untouched while a quick use is
        // pending.
        if (!client && data.pendingQuickUseActive) {
            return;
        }

        // An activeWeaponSlot outside 1..4 leaves the hand empty.
        ItemStack handItem = ItemStack.f_41583_;
        if (data.activeWeaponSlot == 1) handItem = data.getSlot(GearSlot.MAIN_WEAPON).m_41777_();
        else if (data.activeWeaponSlot == 2) handItem = data.getSlot(GearSlot.SECONDARY_WEAPON).m_41777_();
        else if (data.activeWeaponSlot == 3) handItem = data.getSlot(GearSlot.KNIFE).m_41777_();
        else if (data.activeWeaponSlot == 4) handItem = data.getSlot(GearSlot.GRENADE).m_41777_();

        // The hand is always item slot 0 with the selection pinned to it, so other hotbar slots
        // never become the held item.
        player.m_150109_().f_35974_.set(0, handItem);
        player.m_150109_().f_35977_ = 0;
    }

    /**
     * Any number other than 2, 3 or 4 maps to MAIN_WEAPON, including 0 and out-of-range values.
     * Callers check 1..4 first where that matters.
     */
    public static GearSlot weaponSlotFromNumber(int number) {
        return switch (number) {
            case 2 -> GearSlot.SECONDARY_WEAPON;
            case 3 -> GearSlot.KNIFE;
            case 4 -> GearSlot.GRENADE;
            default -> GearSlot.MAIN_WEAPON;
        };
    }

    /** true when two stacks are the same item; guns must also share the same GunId */
    public static boolean sameGunModel(ItemStack a, ItemStack b) {
        // Empty stacks never match, not even two empty ones. Non-gun items match on the item
        // alone, ignoring tags.
        if (a.m_41619_() || b.m_41619_() || a.m_41720_() != b.m_41720_()) return false;
        if (a.m_41720_() instanceof IGun) {
            CompoundTag ta = a.m_41783_();
            CompoundTag tb = b.m_41783_();
            // A gun without a tag gets null here, so it matches only another gun without a tag.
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
            if (event.getEntity() instanceof ServerPlayer sp) {
                sp.getCapability(GearCapability.GEAR).ifPresent(data -> {
                    // a quick use still pending from the last session is finished now
                    if (data.pendingQuickUseActive) {
                        // Finished before the ammo refresh and sync, so the client receives the
                        // state after finishing.
                        UseQuickAccessPacket.finishQuickUse(sp, data);
                    }
                    TaczAmmoBridge.refreshAmmoMirror(sp);
                });
                SyncGearPacket.sendTo(sp);
            }
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity() instanceof ServerPlayer sp) {
                // finalize and clean up TACZ ammo state before the player is saved
                TaczAmmoBridge.finalizeAndCleanup(sp);
            }
        }

        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer sp) {
                sp.getCapability(GearCapability.GEAR).ifPresent(data -> {

                    // armor + active weapon from capability
                    sp.m_8061_(EquipmentSlot.HEAD, data.getSlot(GearSlot.HELMET).m_41777_());
                    sp.m_8061_(EquipmentSlot.CHEST, data.getSlot(GearSlot.CHESTPLATE).m_41777_());
                    sp.m_8061_(EquipmentSlot.LEGS, data.getSlot(GearSlot.LEGGINGS).m_41777_());
                    sp.m_8061_(EquipmentSlot.FEET, data.getSlot(GearSlot.BOOTS).m_41777_());

                    int activeSlot = data.activeWeaponSlot;
                    // A slot still on cooldown is not put in the hand here. The tick handler
                    // mirrors it once the cooldown reaches zero. slotCooldowns is indexed by slot
                    // number, so it needs at least 5 entries.
                    if (activeSlot >= 1 && activeSlot <= 4 && data.slotCooldowns[activeSlot] <= 0) {
                        mirrorGearToPlayer(sp, data);
                    }
                });
                TaczAmmoBridge.refreshAmmoMirror(sp);
                SyncGearPacket.sendTo(sp);
            }
        }

        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            if (event.player.m_9236_().m_5776_()) return;
            if (!(event.player instanceof ServerPlayer player)) return;
            // players allowed to use the vanilla inventory are left alone
            if (VanillaMenuAccess.allowed(player)) return;

            player.getCapability(GearCapability.GEAR).ifPresent(data -> {

                // The selection is pinned to slot 0 every server tick.
                player.m_150109_().f_35977_ = 0;

                // anything but ammo or ammo boxes in the offhand goes back to the grid
                ItemStack offhand = player.m_150109_().f_35976_.get(0);
                if (!offhand.m_41619_() && !(offhand.m_41720_() instanceof IAmmo) && !(offhand.m_41720_() instanceof IAmmoBox)) {
                    // The offhand is cleared before its copy is added to the grid, so the item
                    // cannot exist in both places.
                    player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
                    player.m_150109_().m_6596_();
                    ItemStack remaining = data.getGrid().addItem(offhand.m_41777_());
                    if (!remaining.m_41619_()) LargeStackWorldHelper.dropSafely(player, remaining, false);
                    SyncGearPacket.sendTo(player);
                }

                PlateArmorBridge.tickPlates(player, data);

                // move stray vanilla inventory items into the grid
                sweepVanillaIntoGear(player, data);

                // auto-use progress: cancelled when the target stack moved or changed
                if (data.pendingAutoUseActive) {
                    GridStack gs = data.getGrid().getStackAt(data.pendingAutoUseX, data.pendingAutoUseY);
                    if (gs == null || gs.getStack().m_41619_()
                            || !ItemIdentity.sameModel(gs.getStack(), data.pendingAutoUseTemplate)) {
                        data.pendingAutoUseActive = false;
                        data.pendingAutoUseTemplate = ItemStack.f_41583_;
                        AutoUsePacket.sendTo(player, false, 0);
                    } else if (++data.pendingAutoUseTicks >= data.pendingAutoUseTotal) {
                        UseQuickAccessPacket.applyAutoUse(player, data, gs);
                    }
                    // While an auto use is pending, everything below is skipped for this player,
                    // including cooldown countdown and the periodic ammo refresh.
                    return;
                }

                // in-flight quick-use; skip normal tick logic
                if (data.pendingQuickUseActive) {
                    data.pendingQuickUseTotalTicks++;
                    ItemStack template = data.pendingQuickUseTemplate;
                    if (data.pendingQuickUsePhase == 0) {
                        // keep the template in the hand until the use starts
                        ItemStack hand = player.m_150109_().f_35974_.get(0);
                        if (!template.m_41619_() && (hand.m_41619_() || hand.m_41720_() != template.m_41720_())) {
                            player.m_150109_().f_35974_.set(0, template.m_41777_());
                            player.m_150109_().m_6596_();
                            // Broadcasts the menu so the client sees the restored hand.
                            player.f_36096_.m_38946_();
                        }
                        if (player.m_6117_()) {
                            data.pendingQuickUsePhase = 1;
                        } else if (data.pendingQuickUseTotalTicks > SERVER_START_GRACE) {
                            UseQuickAccessPacket.finishQuickUse(player, data);
                        }
                    } else if (!player.m_6117_()) {
                        UseQuickAccessPacket.finishQuickUse(player, data);
                    } else if (data.pendingQuickUseTotalTicks > QUICK_USE_MAX_TICKS) {
                        player.m_5810_();
                        UseQuickAccessPacket.finishQuickUse(player, data);
                    }
                    return;
                }

                // keep the recorded weapon in sync with the hand
                int activeSlot = data.activeWeaponSlot;
                // A hand holding the same gun model copies its current state back into the record.
                // An empty hand clears the record, except on a dead player: the death handler has
                // emptied the hand while the capability keeps the weapon for the respawn. A
                // different item in the hand changes nothing.
                if (activeSlot >= 1 && activeSlot <= 4 && data.slotCooldowns[activeSlot] <= 0 && !data.refitInspectActive && !player.m_21224_()) {
                    GearSlot activeGearSlot = weaponSlotFromNumber(activeSlot);
                    ItemStack inHand = player.m_150109_().f_35974_.get(0);
                    ItemStack recorded = data.getSlot(activeGearSlot);
                    if (!inHand.m_41619_() && !recorded.m_41619_() && sameGunModel(inHand, recorded)) {
                        data.setSlot(activeGearSlot, inHand.m_41777_());
                    } else if (inHand.m_41619_() && !recorded.m_41619_()) {
                        // weapon left the hand: clear the stale recorded entry
                        data.setSlot(activeGearSlot, ItemStack.f_41583_);
                        SyncGearPacket.sendTo(player);
                    }
                }

                // Cooldowns count down once per tick and freeze during a refit inspect. At zero
                // the weapon is mirrored into the hand and ammo is refreshed.
                if (activeSlot >= 1 && activeSlot <= 4 && data.slotCooldowns[activeSlot] > 0 && !data.refitInspectActive) {
                    data.slotCooldowns[activeSlot]--;
                    SyncGearPacket.sendTo(player);
                    if (data.slotCooldowns[activeSlot] == 0) {
                        mirrorGearToPlayer(player, data);
                        TaczAmmoBridge.refreshAmmoMirror(player);
                        SyncGearPacket.sendTo(player);
                    }
                }

                // Every 10 server ticks: twice a second at the standard 20 ticks per second. Not on a
                // dead player: the respawned player's empty slots would count as spent.
                if (player.f_19797_ % 10 == 0 && !player.m_21224_()) {
                    TaczAmmoBridge.refreshAmmoMirror(player);
                    SyncGearPacket.sendTo(player);
                }
            });
        }

        @SubscribeEvent
        public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            // Changes on a dead or removed player are not recorded, so the capability keeps its
            // armor.
            if (sp.m_21224_() || sp.m_213877_()) return;

            EquipmentSlot equipSlot = event.getSlot();
            if (equipSlot.m_20743_() != EquipmentSlot.Type.ARMOR) return;

            sp.getCapability(GearCapability.GEAR).ifPresent(data -> {
                GearSlot target = switch (equipSlot) {
                    case HEAD -> GearSlot.HELMET;
                    case CHEST -> GearSlot.CHESTPLATE;
                    case LEGS -> GearSlot.LEGGINGS;
                    case FEET -> GearSlot.BOOTS;
                    default -> null;
                };
                if (target == null) return;

                ItemStack now = event.getTo();
                ItemStack recorded = data.getSlot(target);

                // both empty: nothing to record
                if (now.m_41619_() && recorded.m_41619_()) return;

                // same item and tags already recorded: skip a redundant set+sync
                if (!now.m_41619_() && !recorded.m_41619_() && ItemStack.m_150942_(now, recorded)) return;

                data.setSlot(target, now.m_41777_());
                SyncGearPacket.sendTo(sp);
            });
        }

        /**
         * Moves stray items from the vanilla inventory into the gear grid, dropping what doesn't fit.
         */
        private static void sweepVanillaIntoGear(ServerPlayer player, GearInventoryData data) {
            // Sweeping is skipped while any container menu is open.
            if (player.f_36096_ != player.f_36095_) return; // only while no other menu is open
            Inventory inv = player.m_150109_();
            boolean changed = false;

            for (int i = 0; i < inv.f_35974_.size(); i++) {
                ItemStack stack = inv.f_35974_.get(i);
                if (stack.m_41619_()) continue;
                boolean park;
                if (i == 0) {
                    // hand: left alone during a quick use or refit inspect; otherwise only the weapon mirror stays
                    if (data.pendingQuickUseActive || data.refitInspectActive) continue;
                    park = !isHandMirror(stack, data);
                } else if (i >= 9 && i <= 34) {
                    // ammo, ammo boxes and attachments may stay here
                    park = !(stack.m_41720_() instanceof IAmmo) && !(stack.m_41720_() instanceof IAmmoBox)
                            && !(stack.m_41720_() instanceof IAttachment);
                } else {
                    // everywhere else only attachments may stay
                    park = !(stack.m_41720_() instanceof IAttachment);
                }
                // The slot is emptied before the copy goes to the grid. Whatever the grid cannot
                // take is dropped at the player.
                if (park) {
                    inv.f_35974_.set(i, ItemStack.f_41583_);
                    ItemStack remaining = data.getGrid().addItem(stack.m_41777_());
                    if (!remaining.m_41619_()) LargeStackWorldHelper.dropSafely(player, remaining, false);
                    changed = true;
                }
            }

            // One sync and one menu broadcast cover every slot moved in this sweep.
            if (changed) {
                inv.m_6596_();
                player.f_36096_.m_38946_();
                SyncGearPacket.sendTo(player);
            }
        }

        private static boolean isHandMirror(ItemStack hand, GearInventoryData data) {
            int activeSlot = data.activeWeaponSlot;
            // With no weapon slot active, nothing in the hand counts as a mirror, so the hand item
            // is parked.
            if (activeSlot < 1 || activeSlot > 4) return false;
            ItemStack recorded = data.getSlot(weaponSlotFromNumber(activeSlot));
            return !recorded.m_41619_() && sameGunModel(hand, recorded);
        }

        /** non-armor item whose registry path contains "plate" */
        private static boolean isOrphanPlateStack(ItemStack stack) {
            if (stack.m_41619_() || stack.m_41720_() instanceof ArmorItem) return false;
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            return id != null && id.m_135815_().toLowerCase(Locale.ROOT).contains("plate");
        }
    }

    @Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
    public static class ClientEvents {

        public static volatile boolean FORCE_USE_KEY = false;
        /** stack the forced use is pinned to, set in setForceUse */
        private static volatile ItemStack FORCE_TEMPLATE = ItemStack.f_41583_;
        private static int forceTicks = 0;
        private static int lastClickTick = -100;
        private static boolean sawUsing = false;
        private static boolean simDone = false;
        private static boolean wasForced = false;

        public static void setForceUse(boolean active, ItemStack template) {
            FORCE_USE_KEY = active;
            // The template is copied so later changes to the caller's stack do not affect it. An
            // empty template or inactive request pins nothing.
            FORCE_TEMPLATE = (active && !template.m_41619_()) ? template.m_41777_() : ItemStack.f_41583_;
            // Every new force request restarts click timing and completion tracking. wasForced is
            // kept, so the tick after a stop request still releases a USE it was holding.
            forceTicks = 0; lastClickTick = -100; sawUsing = false; simDone = false;
        }

        /** replaces blocked vanilla screens with their replacement */
        @SubscribeEvent
        public static void onScreenOpening(ScreenEvent.Opening event) {
            if (ClientVanillaMenuAccess.blocked(event.getNewScreen())) {
                event.setNewScreen(ClientVanillaMenuAccess.replacement());
            }
        }

        /** hides every TACZ HUD overlay */
        @SubscribeEvent
        public static void onCancelTaczOverlays(RenderGuiOverlayEvent.Pre event) {
            ResourceLocation id = event.getOverlay().id();
            // Cancels any overlay in the "tacz" namespace.
            if (id != null && "tacz".equals(id.m_135827_())) event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            Minecraft mc = Minecraft.m_91087_();

            // Runs only with a player present. The queued-press loop empties the binding so none
            // carry into this tick.
            if (event.phase == TickEvent.Phase.START) {
                // start of tick: release this key binding and drain its queued presses
                if (mc.f_91074_ != null) {
                    mc.f_91066_.f_92093_.m_7249_(false);
                    while (mc.f_91066_.f_92093_.m_90859_()) {}
                }
                return;
            }

            // text field focused: keep key binds from acting
            if (mc.f_91080_ instanceof GearScreen gs && gs.isTextInputActive()) {
                ClientInputHandler.suppressTextInputActions();
                return;
            }

            while (ModKeyBinds.QUICK_USE_KEY.m_90859_()) tryQuickUse();

            // Without a player or options, forcing is dropped. The remaining counters are reset by
            // the next setForceUse.
            if (mc.f_91074_ == null || mc.f_91066_ == null) {
                FORCE_USE_KEY = false;
                FORCE_TEMPLATE = ItemStack.f_41583_;
                wasForced = false;
                return;
            }
            LocalPlayer player = mc.f_91074_;

            // The client selection is pinned to slot 0 each tick as well.
            player.m_150109_().f_35977_ = 0;

            Options opts = mc.f_91066_;
            if (FORCE_USE_KEY) {
                ItemStack template = FORCE_TEMPLATE;
                // nothing pinned or simulation done: hand USE back to the real key
                if (template.m_41619_() || simDone) {
                    if (wasForced) { opts.f_92095_.m_7249_(false); wasForced = false; }
                } else {
                    // keep the pinned item in the hand and hold USE
                    ItemStack hand = player.m_21205_();
                    if (hand.m_41619_() || hand.m_41720_() != template.m_41720_()) {
                        player.m_150109_().f_35974_.set(0, template.m_41777_());
                    }
                    opts.f_92095_.m_7249_(true);
                    wasForced = true;
                    forceTicks++;

                    boolean using = player.m_6117_();
                    if (using) sawUsing = true;
                    // not using yet: click after the initial delay, at most every 4 ticks
                    if (!using && forceTicks >= CLIENT_CLICK_DELAY && forceTicks - lastClickTick >= 4) {
                        lastClickTick = forceTicks;
                        hand = player.m_21205_();
                        // never click with a hand that holds something else
                        if (!hand.m_41619_() && hand.m_41720_() == template.m_41720_()) {
                            mc.f_91072_.m_233721_(player, InteractionHand.MAIN_HAND);
                        }
                    }
                    // finished once the use was seen and has stopped
                    if (sawUsing && !player.m_6117_()) {
                        simDone = true;
                        opts.f_92095_.m_7249_(false);
                    }
                    // give up instead of forcing forever
                    if (forceTicks > 400) {
                        simDone = true;
                        opts.f_92095_.m_7249_(false);
                    }
                }
            } else {
                // forcing ended: release USE once
                if (wasForced) { opts.f_92095_.m_7249_(false); wasForced = false; }
            }
        }

        private static void tryQuickUse() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;
            GearInventoryData data = mc.f_91074_.getCapability(GearCapability.GEAR).orElse(null);
            if (data == null) return;

            // top-left-most grid item allowed for quick use
            GridStack best = null;
            for (GridStack gs : data.getGrid().getItems()) {
                ItemStack stack = gs.getStack();
                if (stack.m_41619_() || !isQuickSlotAllowed(stack)) continue;
                // Lowest Y wins, then lowest X: an item at (2,0) beats one at (0,1).
                if (best == null || gs.getY() < best.getY()
                        || (gs.getY() == best.getY() && gs.getX() < best.getX())) {
                    best = gs;
                }
            }
            // Only the chosen stack is sent; the server does the use.
            if (best != null) ModNetwork.CHANNEL.sendToServer(new UseQuickAccessPacket(best.getStack()));
        }

        /** quick-use candidates: no guns, only edible or usable items, and allowed by the config */
        private static boolean isQuickSlotAllowed(ItemStack stack) {
            if (stack.m_41720_() instanceof IGun) return false;
            // non-edible items still count if they have a use duration
            if (!stack.m_41614_() && stack.m_41779_() <= 0) return false;

            return ConsumableSlotConfig.isAllowed(stack);
        }
    }
}
