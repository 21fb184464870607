package com.pribetor.hdws;

import com.pribetor.hdws.client.gear.GearPlayer;
import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.zone.ModBlocks;
import host.Game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * A fresh game folder per test class, what a player's gear holds, and the client player's keys and mouse at a
 * {@link Game} (GUI units of the 960x540 screen; one game tick after each action).
 */
public final class TestWorld {
    public static final String AK = "tacz:modern_kinetic_gun{GunId:\"tacz:ak47\"}";
    public static final String GLOCK = "tacz:modern_kinetic_gun{GunId:\"tacz:glock_17\"}";
    /** Where the tests place a zone storage block; {@link #walkIntoZone} stands inside its area. */
    public static final BlockPos ZONE = new BlockPos(3, 64, 0);

    private TestWorld() {}

    /** Empties the folder {@code dir} (e.g. "target/x-test") and makes it the game folder of the next Game.start. */
    public static Path fresh(String dir) {
        Path path = Path.of(dir);
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("hdws.gameDir", dir);
        return path;
    }

    public static GearInventoryData gear(Player player) {
        return player.getCapability(GearCapability.GEAR).orElseThrow();
    }

    /** The grid's stacks as "count path" ("200 apple"), in grid order. */
    public static List<String> grid(Player player) {
        return gear(player).getGrid().getItems().stream()
                .map(s -> s.getStack().m_41613_() + " " + BuiltInRegistries.ITEM.m_7981_(s.getStack().m_41720_()).m_135815_()).toList();
    }

    /** The item's id ("minecraft:apple"), or "" for an empty stack. */
    public static String id(ItemStack stack) {
        return stack.m_41619_() ? "" : BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()).toString();
    }

    /** The text of the last message, or "". */
    public static String last(List<Component> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    /** A private field's value; a Class as the owner reads a static field. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field f = (owner instanceof Class<?> c ? c : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner instanceof Class ? null : owner);
    }

    // ---- the client player's hands ----

    public static void give(Game game, Game.Session s, String id, int count) {
        game.give(s, Game.stack(id, count));
        game.tick();
    }

    /** A key pressed and let go. */
    public static void tap(Game game, int glfwKey) {
        game.key(glfwKey, true);
        game.key(glfwKey, false);
        game.tick();
    }

    public static void openInventory(Game game) {
        tap(game, game.mc.f_91066_.f_92092_.getKey().m_84873_());
    }

    public static void click(Game game, int[] at) {
        click(game, at, GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
    }

    /** A click with a GLFW mouse button, shift held around it if asked. */
    public static void click(Game game, int[] at, int button, boolean shift) {
        game.click(at[0], at[1], button, shift);
        game.tick();
    }

    /** A left drag, pressed, moved and let go within one tick (GearPlayer.drag ticks after the press too). */
    public static void drag(Game game, int[] from, int[] to) {
        game.drag(GLFW.GLFW_MOUSE_BUTTON_LEFT, from[0], from[1], to[0], to[1]);
        game.tick();
    }

    /** The client player stands inside the zone of a block at {@link #ZONE}, and the client learns it. */
    public static void walkIntoZone(Game game) {
        game.moveTo(game.local(), 4.5, 64, 0.5);
        game.tick(10);
    }

    /** Walks into the zone, opens the gear screen and presses its storage button. */
    public static void openStorage(Game game) {
        walkIntoZone(game);
        openInventory(game);
        click(game, GearPlayer.STORAGE);
    }

    /** A zone storage block at {@link #ZONE}, placed by an operator; false if refused. */
    public static boolean placeZone(Game game, Game.Session by) {
        return game.place(by, ModBlocks.ZONE_STORAGE.get(), ZONE);
    }
}
