package com.pribetor.hdws.event;

import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.render.Gun3DRenderer;
import com.pribetor.hdws.network.EndRefitSessionPacket;
import com.pribetor.hdws.network.InspectRefitPacket;
import com.pribetor.hdws.network.InspectStorageRefitPacket;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.MoveGearItemPacket;
import com.pribetor.hdws.network.SeedAttachmentsRequestPacket;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gui.GunRefitScreen;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side watcher for TACZ's {@link GunRefitScreen}.
 *
 * 1. Session lifecycle: {@code SeedAttachmentsRequestPacket} on open and {@code EndRefitSessionPacket}
 *    on close (or when the refit screen disappears without a close event).
 * 2. Re-initialises the refit screen when the player's inventory changes while it is open.
 * 3. Reopens the gear screen after a refit that was opened from it, and opens the refit screen
 *    client-side for inspect requests once the inspected gun is in the main hand.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "hdws")
public final class RefitScreenWatcher {
    private RefitScreenWatcher() { }

    /** True while THIS client is inside a refit session. */
    private static boolean open = false;
    /** Last seen inventory hash; a change triggers a refit screen re-init. */
    private static long seenHash = 0;
    private static int warmupTicks = 0;
    private static int debounceTicks = 0;

    /** True while the open refit was opened from the gear screen; on close we reopen the gear
     *  screen ({@link #pendingGearScreen}). */
    private static boolean returnToGearScreen = false;
    /** Deferred reopen of the gear screen, serviced on the next client tick. */
    private static boolean pendingGearScreen = false;
    /** The refit was opened from the gear screen in storage mode: the reopen goes back to the
     *  personal storage panel. */
    private static boolean returnToStorage = false;
    /** Gun id of a requested inspect; the refit screen opens client-side once the main hand
     *  holds that gun. Expires after 60 ticks. */
    @Nullable
    private static String pendingInspectGunId = null;
    private static int pendingInspectTicks = 0;

    // ---- refit open/close lifecycle --------------------------------------------------------------

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Ignore every screen other than TACZ's refit screen.
        if (!(event.getNewScreen() instanceof GunRefitScreen)) return;
        open = true;
        // Give the screen a few ticks to init before watching the inventory.
        warmupTicks = 4;
        debounceTicks = 0;
        // This reads the screen being replaced before the switch happens. It is the only chance to
        // know the refit was opened from the gear screen.
        returnToGearScreen = event.getCurrentScreen() instanceof GearScreen;
        returnToStorage = event.getCurrentScreen() instanceof GearScreen gear && gear.isStorageMode();
        // Seed the hash with the current inventory so the first check after warmup does not
        // re-init just because the screen opened.
        seenHash = inventoryHash();
        ModNetwork.CHANNEL.sendToServer(new SeedAttachmentsRequestPacket());
    }

    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        if (!(event.getScreen() instanceof GunRefitScreen)) return;
        open = false;
        // Drop the cached 3D render of the held gun so it is rebuilt with the new attachments.
        Minecraft mc = Minecraft.m_91087_();
        // The player can be null here, for example while disconnecting.
        if (mc.f_91074_ != null) {
            ItemStack hand = mc.f_91074_.m_21205_();
            if (hand.m_41720_() instanceof IGun) Gun3DRenderer.invalidate(hand);
        }
        // Only set the flag here; the reopen itself happens in onClientTick on the next END tick.
        if (returnToGearScreen) {
            returnToGearScreen = false;
            pendingGearScreen = true;
        }
        // End the session even when we return to the gear screen; the reopen does not continue the
        // session.
        ModNetwork.CHANNEL.sendToServer(new EndRefitSessionPacket());
    }

    /** Requests an inspect of a gear gun; the refit screen opens once the gun is in hand. */
    public static void requestInspect(MoveGearItemPacket.Location loc, int x, int y, ItemStack gun) {
        // Only one inspect can be pending. A new request replaces the earlier target and restarts
        // its 60-tick window.
        pendingInspectGunId = gunIdOf(gun);
        pendingInspectTicks = 0;
        ModNetwork.CHANNEL.sendToServer(new InspectRefitPacket(loc, x, y));
    }

    /** Requests an inspect of a storage gun; the refit screen opens once the gun is in hand. */
    public static void requestInspectStorage(String key, int tab, int x, int y, ItemStack gun) {
        pendingInspectGunId = gunIdOf(gun);
        pendingInspectTicks = 0;
        ModNetwork.CHANNEL.sendToServer(
                new InspectStorageRefitPacket(key, tab, x, y));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no player, drop all pending work so nothing fires after a world change.
        if (player == null) { open = false; pendingGearScreen = false; pendingInspectGunId = null; return; }

        // Deferred gear screen reopen, one tick after the refit closed.
        if (pendingGearScreen) {
            pendingGearScreen = false;
            // Reopen only if nothing else took the screen in the meantime. returnToStorage is
            // cleared in either case.
            if (mc.f_91080_ == null) {
                GearScreen screen = new GearScreen();
                mc.m_91152_(screen);
                if (returnToStorage) {
                    screen.openPersonalStoragePanel(); // back to the storage the player was inspecting
                }
            }
            returnToStorage = false;
        }

        // Deferred refit open for a requested inspect, once the gun is in the main hand.
        if (pendingInspectGunId != null) {
            // The pre-increment means the request expires on the 61st tick, about 3 s at 20 ticks
            // per second.
            if (++pendingInspectTicks > 60) {
                pendingInspectGunId = null; // timed out
            } else if (mc.f_91080_ == null || mc.f_91080_ instanceof GearScreen) {
                ItemStack hand = player.m_21205_();
                // The pending id is non-null here and gunIdOf returns null for non-guns, so a hand
                // without a gun never matches.
                if (pendingInspectGunId.equals(gunIdOf(hand))) {
                    pendingInspectGunId = null;
                    // This goes through onScreenOpening, which starts the session. If the gear
                    // screen is showing, it also arms the return to it.
                    mc.m_91152_(new GunRefitScreen());
                }
            }
        }

        // The refit screen went away without a close event: end the session anyway.
        if (open && !(mc.f_91080_ instanceof GunRefitScreen)) {
            open = false;
            ModNetwork.CHANNEL.sendToServer(new EndRefitSessionPacket());
        }
        if (!(open && mc.f_91080_ instanceof GunRefitScreen refit)) return;

        // Debounce inventory churn so we re-init the refit once, coalesced.
        if (warmupTicks > 0) { warmupTicks--; return; }
        if (debounceTicks > 0) { debounceTicks--; return; }
        long h = inventoryHash();
        if (h != seenHash) {
            // Store the new hash before the re-init so the same inventory state does not trigger
            // it again.
            seenHash = h;
            debounceTicks = 10;
            refit.m_6574_(mc, refit.f_96543_, refit.f_96544_);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The tick counters are not reset here; each is reset on its next use.
        open = false;
        pendingGearScreen = false;
        pendingInspectGunId = null;
        returnToGearScreen = false;
        returnToStorage = false;
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** The TACZ gun id on a stack (null if none) — identity for matching the pending inspect target. */
    @Nullable
    private static String gunIdOf(@Nullable ItemStack stack) {
        // A null or empty stack has no gun id.
        if (stack == null || stack.m_41619_()) return null;
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_("GunId") ? tag.m_128461_("GunId") : null;
    }

    /** Rolling hash of the player's inventory; changes when anything there changes. */
    private static long inventoryHash() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // With no player the result is 0, the same as the initial seenHash.
        if (p == null) return 0;
        Inventory inv = p.m_150109_();
        long h = 17;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            // Mixing in the slot index makes moving an item between slots change the hash. Empty
            // slots still contribute: with 2 empty slots, 17 becomes 17*31+0 = 527, then 527*31+1
            // = 16338. The long arithmetic may overflow and wrap, which is harmless for change
            // detection.
            h = h * 31 + i;
            if (!st.m_41619_()) {
                h = h * 1000003L + st.m_41613_();
                h ^= st.m_41720_().hashCode();
                CompoundTag tag = st.m_41783_();
                h ^= (tag != null ? tag.hashCode() : 0) + Objects.hashCode(st.m_41786_().getString());
            }
        }
        return h;
    }
}
