/*
 * Tracks whether one drawer is open, how far it has slid (0 to 1), and the first row of a two-row
 * window over a slot list. The panel calls advance every frame and scroll to keep firstRow in
 * range. fraction eases progress with a smoothstep curve.
 */
package com.pribetor.hdws.client.gear.screen.equipment;

/** Owns only slide and whole-row scroll state for one anatomical Curios drawer. */
public final class CuriosDrawerState {
    private boolean open = false; private float progress = 0f; private int firstRow = 0;
    public void toggle() { open = !open; }
    public boolean open() { return open; }
    public boolean interactive() { return open && progress >= 1f; }
    public float fraction() { return progress * progress * (3f - 2f * progress); }
    public int firstRow() { return firstRow; }
    public java.util.List<Integer> visibleIndexes(int count, int columns) { java.util.ArrayList<Integer> out = new java.util.ArrayList<>(); int start = firstRow * columns; for (int i = start; i < Math.min(count, start + columns * 2); i++) out.add(i); return out; }
    public void advance(float deltaSeconds) { final float duration = 0.16f; float step = Math.max(0f, Math.min(0.2f, deltaSeconds)) / duration; progress = open ? Math.min(1f, progress + step) : Math.max(0f, progress - step); }
    /**
     * maxRow is the row count minus the two visible rows: 7 slots in 3 columns make 3 rows, so
     * firstRow stays within 0..1.
     */
    public void scroll(int rows, int count, int columns) { int maxRow = Math.max(0, (count + columns - 1) / columns - 2); firstRow = Math.max(0, Math.min(maxRow, firstRow + rows)); }
}
