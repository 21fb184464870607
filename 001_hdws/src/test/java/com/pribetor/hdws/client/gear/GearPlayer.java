package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.TestWorld;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridStack;
import host.Game;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * A player at the gear screen: keys and mouse in GUI units (the 960x540 GUI of the example), one
 * game tick after each action, and the server's gear data to check.
 */
public final class GearPlayer implements AutoCloseable {
    // Screen places of the gear screen (see examples/gear-jobs.txt).
    public static final int[] MAIN = {232, 419}, SECONDARY = {287, 317}, HELMET = {140, 74}, CHEST = {140, 128}, PLATE_1 = {325, 237};
    public static final int[] SORT = {495, 58}, VIEW_ALL = {495, 85}, VIEW_WEAPONS = {495, 106}, STORAGE = {495, 438}, TRASH = {495, 459};
    /** The second tab of the personal storage. */
    public static final int[] STORAGE_TAB_2 = {157, 71};

    final Game game;

    /** Joins the world in gameDir as it was left. */
    GearPlayer(String gameDir, String name) {
        System.setProperty("hdws.gameDir", gameDir);
        game = Game.start(name);
        sounds();
    }

    /** Joins a new world in gameDir. */
    static GearPlayer fresh(String gameDir, String name) {
        TestWorld.fresh(gameDir);
        return new GearPlayer(gameDir, name);
    }

    /** The centre of grid cell (x, y). */
    public static int[] cell(int x, int y) {
        return new int[] {530 + 42 * x, 70 + 42 * y};
    }

    /** The centre of cell (x, y) of the open storage tab. */
    public static int[] storageCell(int x, int y) {
        return new int[] {156 + 42 * x, 120 + 42 * y};
    }

    void give(String id, int count) {
        TestWorld.give(game, game.local(), id, count);
    }

    void key(int glfwKey) {
        TestWorld.tap(game, glfwKey);
    }

    void openInventory() {
        TestWorld.openInventory(game);
    }

    void move(int[] at) {
        game.mouseMove(at[0], at[1]);
        game.tick();
    }

    void press(int[] at) {
        game.mouseMove(at[0], at[1]);
        game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        game.tick();
    }

    void release(int[] at) {
        game.mouseDrag(GLFW.GLFW_MOUSE_BUTTON_LEFT, at[0], at[1]);
        game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
        game.tick();
    }

    void drag(int[] from, int[] to) {
        press(from);
        release(to);
    }

    void click(int[] at, int button, boolean shift) {
        TestWorld.click(game, at, button, shift);
    }

    void click(int[] at) {
        TestWorld.click(game, at);
    }

    void rightClick(int[] at) {
        click(at, GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
    }

    void type(String text) {
        game.type(text);
        game.tick();
    }

    /** The text the screen shows now (a frame is drawn). */
    List<String> text() {
        return game.frameText();
    }

    /** The client player's self on the server. */
    ServerPlayer player() {
        return game.local().player;
    }

    /** The server's gear of this player. */
    GearInventoryData gear() {
        return TestWorld.gear(player());
    }

    /** The client's copy, as the last SyncGearPacket left it. */
    GearInventoryData clientGear() {
        return TestWorld.gear(game.mc.f_91074_);
    }

    /** The server's grid as {@link TestWorld#grid} lists it. */
    List<String> grid() {
        return TestWorld.grid(player());
    }

    /** "path xCount" of the grid stack covering the cell under a screen point, or null. */
    String at(int[] point) {
        GridStack gs = gear().getGrid().getStackAt((point[0] - 509) / 42, (point[1] - 49) / 42);
        return gs == null ? null : name(gs.getStack());
    }

    /** The centre of the origin cell of the first grid stack named like {@link #name} starts, e.g. "ak47". */
    int[] find(String prefix) {
        for (GridStack gs : gear().getGrid().getItems()) {
            if (name(gs.getStack()).startsWith(prefix)) return cell(gs.getX(), gs.getY());
        }
        throw new AssertionError("no " + prefix + " in the grid");
    }

    String slot(GearSlot slot) {
        return name(gear().getSlot(slot));
    }

    static String name(ItemStack stack) {
        if (stack.m_41619_()) return "empty";
        String id = stack.m_41720_().toString();
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_("GunId")) id = stack.m_41783_().m_128461_("GunId");
        return id.substring(id.indexOf(':') + 1) + " x" + stack.m_41613_();
    }

    /** The ids of the UI sounds played since the last call. */
    List<String> sounds() {
        List<String> out = new ArrayList<>();
        for (SoundInstance s : game.mc.m_91106_().drainPlayed()) out.add(s.getSound().m_11660_().m_135815_());
        return out;
    }

    @Override
    public void close() {
        game.close();
    }
}
