/*
 * Plays inventory UI sounds on the client, all gated by one shared enabled flag. Each action
 * method fetches its registered sound and passes it to play, which skips it when sounds are
 * disabled or the sound is null. The compound actions chain two basic ones.
 */
package com.pribetor.hdws.client.sound;

import com.pribetor.hdws.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

public final class InventoryUiSounds {
  private InventoryUiSounds() {
  }

  private static boolean enabled = true;

  public static boolean isEnabled() {
    return enabled;
  }

  public static void setEnabled(boolean value) {
    enabled = value;
  }

  public static void open() {
    play(ModSounds.INVENTORY_OPEN.get());
  }

  public static void close() {
    play(ModSounds.INVENTORY_CLOSE.get());
  }

  public static void pickup() {
    play(ModSounds.ITEM_PICKUP.get());
  }

  public static void place() {
    play(ModSounds.ITEM_PLACE.get());
  }

  public static void swap() {
    play(ModSounds.ITEM_SWAP.get());
  }

  public static void rotate() {
    play(ModSounds.ITEM_ROTATE.get());
  }

  public static void drop() {
    play(ModSounds.ITEM_DROP.get());
  }

  public static void lootTakeAll() {
    play(ModSounds.LOOT_TAKE_ALL.get());
  }

  /**
   * Both sounds start in the same call, so they overlap rather than play in sequence.
   */
  public static void quickTransfer() {
    pickup();
    place();
  }

  public static void sort() {
    swap();
    place();
  }

  private static void play(SoundEvent sound) {
    if (!enabled || sound == null) {
      return;
    }
    // Each sound is a non-positional UI instance built with a factor of 1.0.
    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, 1.0F));
  }
}
