package com.pribetor.hdws.client.gear.screen;

import com.pribetor.hdws.gear.curios.CuriosEquipmentBridge;
import com.pribetor.hdws.network.MoveGearItemPacket;

import net.minecraft.world.item.ItemStack;

/**
 * Stato del gesto di drag&drop dello screen Gear.
 */
public final class GearCursorState {

    /** Item "in presa" (copia). Vuoto se non sta trascinando niente. */
    public ItemStack heldStack = ItemStack.f_41583_;
    /** Provenienza dell'item in presa (null = non lo sta trascinando). */
    public MoveGearItemPacket.Location heldFromLoc;
    public int heldFromX = -1, heldFromY = -1;
    /** 0..3: rotazione dell'item in presa. */
    public int heldRotated = 0;
    /** true se l'oggetto in presa e' una meta' di uno stack. */
    public boolean splitDrag = false;
 
    /** Oggetto equipaggiato in uno slot Curios. */
    public CuriosEquipmentBridge.Key heldCurio;
    /** Slot di STORAGE da cui si sta trascinando. */
    public boolean heldFromStorage;
    /**
     * Tab and cell of the storage source; all three stay -1 unless holdStorage set them.
     */
    public int storageSrcTab = -1, storageSrcX = -1, storageSrcY = -1;
    /** Sorgente CREATIVE: item "infinito". */
    public boolean heldFromCreative;
    /** Slot sgancio per LOOT BAG. */
    public boolean heldFromBag;
    public int bagSrcX = -1, bagSrcY = -1;
    /** Slot LOOT CRATE. */
    public boolean heldFromCrate;
    public int crateSrcX = -1, crateSrcY = -1;
    /** Sorgente CESTINO. */
    public boolean heldFromTrash;
    public long trashSrcId = -1;
 
    /** Offset in pixel del cursore dove e' stato afferrato l'item. */
    public double grabOffX, grabOffY;
    /** Posizione attuale (in coordinate schermo) del ghost dell'item in presa. */
    public double ghostDrawX, ghostDrawY;
 
    /**
     * A drag is in progress only when the held stack is non-empty. A hold call with an empty stack
     * still records its source, but this stays false.
     */
    public boolean hasItem() { return !heldStack.m_41619_(); }
 
    /** L'item in presa viene da una sorgente diversa dall'inventario/griglia:
     *  creativo, storage, bag/crate, Curios o cestino. */
    public boolean hasForeignSource() {
        // holdOwned sets none of these, so only drags from an owned slot return false.
        return heldFromCreative || heldFromStorage || heldFromBag || heldFromCrate || heldCurio != null || heldFromTrash;
    }

    /** Afferra item da uno slot inventario/griglia. */
    public void holdOwned(ItemStack s, MoveGearItemPacket.Location loc, int x, int y, int rotated) {
        // begin() must run before the source fields are set, because it calls clear() and would
        // wipe them.
        begin(s, rotated);
        heldFromLoc = loc; heldFromX = x; heldFromY = y;
    }

    /** Afferra un item "infinito" dal Creative. */
    public void holdCreative(ItemStack s) {
        begin(s, 0);
        heldFromCreative = true;
    }

    /** Afferra l'item equipaggiato in uno slot Curios. */
    public void holdCurio(ItemStack s, CuriosEquipmentBridge.Key k) {
        begin(s, 0);
        heldCurio = k;
    }

    /** Afferra un oggetto da uno slot di STORAGE. */
    public void holdStorage(ItemStack s, int srcTab, int srcX, int srcY, int rotated) {
        begin(s, rotated);
        heldFromStorage = true;
        storageSrcTab = srcTab; storageSrcX = srcX; storageSrcY = srcY;
    }

    /** Solleva un item dallo slot sgancio di una LOOT BAG. */
    public void holdBag(ItemStack s, int x, int y, int rotated) {
        begin(s, rotated);
        heldFromBag = true;
        bagSrcX = x; bagSrcY = y;
    }

    /** Solleva un item dallo slot sgancio di una LOOT CRATE. */
    public void holdCrate(ItemStack s, int x, int y, int rotated) {
        begin(s, rotated);
        heldFromCrate = true;
        crateSrcX = x; crateSrcY = y;
    }

    /** Afferra un item dal CESTINO. */
    public void holdTrash(ItemStack s, long itemId, int rotated) {
        begin(s, rotated);
        heldFromTrash = true;
        trashSrcId = itemId;
    }
 
    /**
     * Resets every field to its idle value, with -1 meaning "no coordinate". Grab offset and ghost
     * position are zeroed too, so callers must set them after a hold call.
     */
    public void clear() {
        heldStack = ItemStack.f_41583_;
        heldFromLoc = null;
        heldFromX = heldFromY = -1;
        heldRotated = 0;
        splitDrag = false;
        heldCurio = null;
        heldFromStorage = false;
        storageSrcTab = storageSrcX = storageSrcY = -1;
        heldFromCreative = false;
        heldFromBag = false; bagSrcX = bagSrcY = -1;
        heldFromCrate = false; crateSrcX = crateSrcY = -1;
        heldFromTrash = false; trashSrcId = -1;
        grabOffX = grabOffY = 0;
        ghostDrawX = ghostDrawY = 0;
    }
 
    /**
     * Clearing first means only the current source flag is ever set. `rotated & 3` wraps any int,
     * e.g. 5 gives 1 and -1 gives 3.
     */
    private void begin(ItemStack s, int rotated) {
        clear();
        // A null or empty input leaves heldStack as the empty stack set by clear().
        if (s != null && !s.m_41619_()) heldStack = s.m_41777_();
        // Rotazione ridotta a 0..3.
        heldRotated = rotated & 3;
    }
}
