package com.pribetor.hdws.event;

import com.pribetor.hdws.client.gear.GearScreen;
import com.pribetor.hdws.client.render.Gun3DRenderer;
import com.pribetor.hdws.network.EndRefitSessionPacket;
import com.pribetor.hdws.network.InspectRefitPacket;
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
 * Bevakar TACZ:s {@link GunRefitScreen}. Medan skärmen är öppen initieras den
 * om när inventariet ändras: först efter några ticks uppvärmning efter
 * öppning, och sedan debounsat. När skärmen stängs avslutas refit-sessionen
 * på servern, och gear-UI:t öppnas igen om gunsmithen öppnades därifrån.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "hdws")
public final class RefitScreenWatcher {

    private static boolean open = false;
    private static long seenHash = 0L;
    private static int warmupTicks = 0;
    private static int debounceTicks = 0;

    /** Gunsmithen öppnades från vårt gear-UI → öppna det igen när den stängs. */
    private static boolean returnToGearScreen = false;
    private static boolean pendingGearScreen = false;

    /** Pågående "inspektera"-anrop: vilken pistol vi väntar på, eller null. */
    @Nullable
    private static String pendingInspectGunId = null;
    private static int pendingInspectTicks = 0;

    private static final int WARMUP_TICKS = 4; // ~200 ms
    private static final int DEBOUNCE_TICKS = 10; // ~0,5 s

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof GunRefitScreen)) return;
        open = true;
        // The hash taken below is the baseline. Changes during warm-up are not lost: the first
        // check after warm-up compares against it and re-inits once.
        warmupTicks = WARMUP_TICKS;
        debounceTicks = 0;
        // Öppnades gunsmithen medan vårt gear-UI var current screen → visa gear-UI:t igen efteråt.
        returnToGearScreen = event.getCurrentScreen() instanceof GearScreen;
        seenHash = inventoryHash();
        // Be servern om attachment-data för refit-skärmen.
        ModNetwork.CHANNEL.sendToServer(new SeedAttachmentsRequestPacket());
    }

    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        if (!(event.getScreen() instanceof GunRefitScreen)) return;
        open = false;
        // Attachments kan ha ändrats → släng renderingscachen för vapnet i handen.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            ItemStack hand = mc.f_91074_.m_21205_();
            if (hand.m_41720_() instanceof IGun) {
                Gun3DRenderer.invalidate(hand);
            }
        }
        if (returnToGearScreen) {
            // Öppnades från vårt gear-UI → visa det igen (nästa tick).
            returnToGearScreen = false;
            // The switch itself happens in onClientTick, and only if no other screen is open by
            // then.
            pendingGearScreen = true;
        }
        // Säg till servern att refit-sessionen är slut.
        ModNetwork.CHANNEL.sendToServer(new EndRefitSessionPacket());
    }

    /** Gear-listan: be servern inspektera ett vapen; refit-skärmen öppnas när vapnet ligger i handen. */
    public static void requestInspect(MoveGearItemPacket.Location loc, int index, int cache,
            ItemStack gun) {
        // A stack without GunId gives null here, so no wait starts and the refit screen is not
        // opened by this path.
        pendingInspectGunId = gunIdOf(gun);
        pendingInspectTicks = 0;
        ModNetwork.CHANNEL.sendToServer(
                new InspectRefitPacket(loc, index, cache));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no player, this tick resets pending state but sends no end-of-session packet.
        if (player == null) {
            open = false;
            pendingGearScreen = false;
            pendingInspectGunId = null;
            return;
        }

        // Gunsmithen stängdes och öppnades från gear-UI:t → öppna gear-UI:t igen.
        if (pendingGearScreen) {
            pendingGearScreen = false;
            if (mc.f_91080_ == null) mc.m_91152_(new GearScreen());
        }

        // Väntar på inspekterat vapen: ge upp efter 60 ticks, annars öppna refit-skärmen när det ligger i handen.
        if (pendingInspectGunId != null) {
            pendingInspectTicks++;
            // About 3 seconds at 20 ticks per second. The counter also advances while another
            // screen blocks the open.
            if (pendingInspectTicks > 60) {
                pendingInspectGunId = null; // inget svar i tid
            } else if (mc.f_91080_ == null || mc.f_91080_ instanceof GearScreen) {
                ItemStack hand = player.m_21205_();
                // This matches on GunId only, so any held gun with the same id opens the screen.
                if (pendingInspectGunId.equals(gunIdOf(hand))) {
                    pendingInspectGunId = null;
                    mc.m_91152_(new GunRefitScreen());
                }
            }
        }

        // The Closing handler already clears open, so this path only runs when the screen went
        // away without that event. The end packet is sent once either way.
        if (open && !(mc.f_91080_ instanceof GunRefitScreen)) {
            // Refit-skärmen är borta utan Closing-event → avsluta sessionen ändå.
            open = false;
            ModNetwork.CHANNEL.sendToServer(new EndRefitSessionPacket());
        }
        if (!open || !(mc.f_91080_ instanceof GunRefitScreen refit)) return;
        if (warmupTicks > 0) {
            warmupTicks--;
            return;
        }
        if (debounceTicks > 0) {
            debounceTicks--;
            return;
        }
        long h = inventoryHash();
        // After a change, the next DEBOUNCE_TICKS ticks skip checking. Changes in that window lead
        // to a single re-init afterwards.
        if (h != seenHash) {
            seenHash = h;
            debounceTicks = DEBOUNCE_TICKS;
            // Initiera om skärmen så att ändringarna syns.
            refit.m_6574_(mc, refit.f_96543_, refit.f_96544_);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        open = false;
        pendingGearScreen = false;
        pendingInspectGunId = null;
        returnToGearScreen = false;
    }

    /** gun-id ur {@code GunId}-NBT:n, eller null om stacken saknar den. */
    @Nullable
    private static String gunIdOf(@Nullable ItemStack stack) {
        // Null and empty stacks both give null, so an empty hand never matches a pending inspect.
        if (stack == null || stack.m_41619_()) return null;
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_("GunId") ? tag.m_128461_("GunId") : null;
    }

    /** Hash över inventariet (slot-index, item, antal, nbt, namn). */
    private static long inventoryHash() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return 0L;
        Inventory inv = p.m_150109_();
        long h = 17;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            // The slot index is mixed in even for empty slots, so the same item in a different
            // slot changes the hash. With slot 0 empty, h = 17 × 31 + 0 = 527.
            h = h * 31 + i;
            if (!st.m_41619_()) {
                h = h * 1_000_003 + st.m_41613_();
                h ^= st.m_41720_().hashCode();
                CompoundTag tag = st.m_41783_();
                // Long arithmetic wraps on overflow. Only whether two hashes are equal matters,
                // not their size.
                h ^= (tag != null ? tag.hashCode() : 0) + Objects.hashCode(st.m_41786_().getString());
            }
        }
        return h;
    }

    private RefitScreenWatcher() {}
}
