package com.pribetor.hdws.client.gear.lootbag;

import com.pribetor.hdws.client.gear.ModKeyBinds;
import com.pribetor.hdws.gear.entity.LootBagEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shows an interaction prompt when the player looks at a loot bag.
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public final class LootBagHintOverlay {

    private LootBagHintOverlay() {}

    /** Probe distance: how far to trace to see whether the player is looking at a bag. */
    private static final double HINT_DISTANCE = 5.5D;
    /** Hitbox slack so look-aim feels forgiving at distance. */
    private static final double PICK_INFLATE = 1.0D;

    /** Returns the bag the local player is currently looking at, or null. */
    public static LootBagEntity findLookedBag() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return null;
        if (mc.f_91074_.m_5833_()) return null;

        Entity cam = mc.m_91288_();
        if (cam == null) return null;

        Vec3 eye = cam.m_20299_(1.0F);
        Vec3 look = cam.m_20252_(1.0F);
        Vec3 end = eye.m_82520_(look.f_82479_ * HINT_DISTANCE, look.f_82480_ * HINT_DISTANCE, look.f_82481_ * HINT_DISTANCE);

        // Limit the entity search to the block under the crosshair so the hint
        // does not fire through a wall.
        double maxSq = HINT_DISTANCE * HINT_DISTANCE;
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            // maxSq stays squared: a targeted block 3 blocks away caps it at 9 instead of 30.25
            // (5.5 squared).
            maxSq = Math.min(maxSq, mc.f_91077_.m_82450_().m_82557_(eye));
        }

        // The search box covers the whole eye-to-end segment, grown by PICK_INFLATE on every side.
        // Only LootBagEntity instances that pass m_6084_ count.
        EntityHitResult hit = ProjectileUtil.m_37287_(cam, eye, end,
                new AABB(eye, end).m_82400_(PICK_INFLATE),
                e -> e instanceof LootBagEntity && e.m_6084_(),
                maxSq);
        return hit != null ? (LootBagEntity) hit.m_82443_() : null;
    }

    @SubscribeEvent
    public static void onGuiRender(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91066_.f_92062_) return;
        if (mc.f_91080_ != null) return;

        LootBagEntity bag = findLookedBag();
        if (bag == null) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int cx = g.m_280182_() / 2;
        int y = g.m_280206_() / 2 + 10;

        // Header: owner-specific title when an owner name is known.
        String owner = bag.getOwnerName() == null ? "" : bag.getOwnerName();
        String header = owner.isEmpty()
                ? Component.m_237115_("gui.hdws.bag.hint").getString()
                : Component.m_237110_("gui.hdws.bag.hint_owner", owner).getString();
        g.m_280137_(font, header, cx, y, 0xFFFFFF);
        y += 14;

        // Action line: the key drawn as a small keycap, followed by the action text.
        String keyName = ModKeyBinds.OPEN_LOOT_BAG_KEY.m_90863_().getString().toUpperCase();
        String action = Component.m_237115_("gui.hdws.bag.hint_action").getString();

        // 9 is used as the text height, so the keycap gets 2 pixels above and below the key name
        // and 4 on each side.
        int keyH = 9 + 4;
        int keyW = font.m_92895_(keyName) + 8;
        int gap = 5;
        int totalW = keyW + gap + font.m_92895_(action);
        // Keycap, gap and action text are centred as one row on cx. For example, keyW 20 and
        // action width 60 give totalW 85 and keyX0 = cx - 42.
        int keyX0 = cx - totalW / 2;
        int keyY0 = y;
        int keyX1 = keyX0 + keyW;
        int keyY1 = y + keyH;

        g.m_280509_(keyX0, keyY0, keyX1, keyY1, 0x90101010);
        g.m_280637_(keyX0, keyY0, keyW, keyH, 0xFF9A9A9A);
        // (13 - 9) / 2 + 1 = 3, the same offset textY uses, so the key name and the action text
        // line up.
        g.m_280137_(font, keyName, keyX0 + keyW / 2, keyY0 + (keyH - 9) / 2 + 1, 0xFFFFFF);

        int textX = keyX0 + keyW + gap;
        int textY = keyY0 + (keyH - 9) / 2 + 1;
        g.m_280056_(font, action, textX, textY, 0xE0E0E0, true);
    }
}
