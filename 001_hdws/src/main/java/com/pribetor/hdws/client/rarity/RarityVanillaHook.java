package com.pribetor.hdws.client.rarity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Container-screen rarity accent drawn on {@link ContainerScreenEvent.Render.Foreground}.
 * Draws every non-empty slot 1:1 at its slot coordinates (GUI space, so
 * scale-independent).
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public final class RarityVanillaHook {
  private RarityVanillaHook() {
  }

  @SubscribeEvent
  public static void onForeground(ContainerScreenEvent.Render.Foreground e) {
    AbstractContainerScreen<?> scr = e.getContainerScreen();
    GuiGraphics g = e.getGuiGraphics();

    // Draw at a Z above the vanilla content so the accent lands on top of the item
    // icon and the slot highlight.
    PoseStack pose = g.m_280168_();
    // Push and pop must pair so the Z offset does not leak into later foreground drawing.
    pose.m_85836_();
    // Z 300 lifts the accent above the item icons and slot highlight drawn earlier in the frame.
    pose.m_252880_(0.0F, 0.0F, 300.0F);
    for (Slot slot : scr.m_6262_().f_38839_) {
      ItemStack st = slot.m_7993_();
      // Empty slots are skipped here before the call, although draw also checks.
      if (st.m_41619_()) continue;
      RarityOverlayRenderer.draw(g, st, slot.f_40220_, slot.f_40221_, 16, 16);
    }
    pose.m_85849_();
  }
}
