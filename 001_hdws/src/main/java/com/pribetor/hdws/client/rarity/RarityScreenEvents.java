package com.pribetor.hdws.client.rarity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rarity accents on container screens. Draws over every slot of the screen's
 * menu via {@link ContainerScreenEvent.Render.Foreground} (GUI space, so
 * scale-independent).
 */
@Mod.EventBusSubscriber(modid = "hdws", value = Dist.CLIENT)
public final class RarityScreenEvents {
  private RarityScreenEvents() {
  }

  @SubscribeEvent
  public static void onRenderForeground(ContainerScreenEvent.Render.Foreground e) {
    GuiGraphics g = e.getGuiGraphics();
    AbstractContainerMenu menu = e.getContainerScreen().m_6262_();
    // Covers every slot in the menu, including the player inventory slots.
    for (Slot slot : menu.f_38839_) {
      // Each slot is treated as a 16x16 cell; empty stacks are filtered inside draw.
      RarityOverlayRenderer.draw(g, slot.m_7993_(), slot.f_40220_, slot.f_40221_, 16, 16);
    }
  }
}
