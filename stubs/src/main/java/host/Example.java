// Stand-in for a player at the game: starts the game with the mods and reads one action a line (stdin or a file), printing one line of result each.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import com.mojang.blaze3d.platform.InputConstants;
import com.tacz.guns.api.item.attachment.AttachmentType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.lwjgl.glfw.GLFW;

public final class Example {
    private Game game;
    private final Map<List<Component>, Integer> seenMessages = new IdentityHashMap<>();

    private Example(Game game) {
        this.game = game;
    }

    public static void main(String[] args) throws IOException {
        String name = System.getProperty("hdws.player", "Player");
        Example ex = null;
        try (Reader in = args.length > 0 && !args[0].isBlank() ? new FileReader(args[0]) : new InputStreamReader(System.in)) {
            ex = new Example(Game.start(name));
            System.out.println("started: " + name + " joined, screen " + ex.screen());
            BufferedReader lines = new BufferedReader(in);
            for (String line; (line = lines.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("quit")) break;
                String result;
                try {
                    result = ex.run(line);
                } catch (RuntimeException | IOException e) {
                    result = "error: " + e;
                    Loader.LOG.error("Line failed: {}", line, e);
                }
                System.out.println(line + " -> " + result + ex.news());
            }
        } finally {
            if (ex != null && ex.game != null) ex.game.close();
        }
        System.out.println("stopped");
        System.exit(0);
    }

    /** Runs one line; every action is followed by one game tick, so its messages arrive. */
    String run(String line) throws IOException {
        String[] a = line.split("\\s+");
        Game.Session s = game.local();
        if (a[0].equals("as")) {
            s = session(a[1]);
            a = Arrays.copyOfRange(a, 2, a.length);
            line = String.join(" ", a);
        }
        String cmd = a[0].toLowerCase(Locale.ROOT);
        String result = switch (cmd) {
            case "tick" -> {
                game.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                yield "game time " + game.level.m_46467_();
            }
            case "png" -> {
                game.png(new File(a[1]));
                yield "saved " + a[1] + ", screen " + screen();
            }
            case "dump" -> a.length > 3 ? dumpBlock(pos(a, 1)) : dump(s.player) + entities();
            case "write" -> {
                Path file = Path.of(a[1]);
                String[] parts = line.split("\\s+", 3);
                String text = parts.length > 2 ? parts[2] : "";
                if (file.getParent() != null) Files.createDirectories(file.getParent());
                Files.writeString(file, text.replace("\\n", "\n") + "\n");
                yield "wrote " + a[1];
            }
            case "replace" -> {
                Path file = Path.of(a[1]);
                String rest = line.split("\\s+", 3)[2];
                int arrow = rest.indexOf(" => ");
                if (arrow < 0) throw new IllegalArgumentException("replace <file> <old text> => <new text>");
                String text = Files.readString(file), old = rest.substring(0, arrow);
                if (!text.contains(old)) yield "not found in " + a[1] + ": " + old;
                Files.writeString(file, text.replace(old, rest.substring(arrow + 4)));
                yield "replaced in " + a[1];
            }
            case "delete" -> {
                yield Files.deleteIfExists(Path.of(a[1])) ? "deleted " + a[1] : "no file " + a[1];
            }
            case "restart" -> {
                String name = s.player.m_36316_().getName();
                game.close();
                game = null;
                seenMessages.clear();
                game = Game.start(name);
                yield "stopped and saved, started again from " + game.server.m_129843_(new LevelResource(".")) + ", screen " + screen();
            }
            case "items" -> items();
            case "wait" -> {
                // Real time passes (no tick): animations timed by the clock, such as the curios drawers' slide, move on.
                try {
                    Thread.sleep(Long.parseLong(a[1]));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                yield "waited " + a[1] + " ms";
            }
            default -> {
                String r = act(s, cmd, a, line);
                game.tick();
                yield r + ", screen " + screen();
            }
        };
        if (!game.errors().isEmpty()) {
            result += ", errors: " + game.errors();
            game.errors().clear();
        }
        return result;
    }

    private String act(Game.Session s, String cmd, String[] a, String line) {
        switch (cmd) {
            case "key" -> {
                int code = keyCode(a[1]);
                String how = a.length > 2 ? a[2] : "tap";
                if (!how.equals("up")) game.key(code, true);
                if (!how.equals("down")) game.key(code, false);
                return how + " " + InputConstants.Type.KEYSYM.key(code).displayName().getString();
            }
            case "click" -> {
                int button = button(a.length > 3 ? a[3] : "left");
                boolean shift = line.contains(" shift");
                game.click(d(a[1]), d(a[2]), button, shift);
                return "clicked " + a[1] + "," + a[2];
            }
            case "drag" -> {
                int button = button(a.length > 5 ? a[5] : "left");
                game.drag(button, d(a[1]), d(a[2]), d(a[3]), d(a[4]));
                return "dragged to " + a[3] + "," + a[4];
            }
            case "press" -> {
                game.mouseMove(d(a[1]), d(a[2]));
                game.mouseButton(button(a.length > 3 ? a[3] : "left"), true);
                return "pressed at " + a[1] + "," + a[2];
            }
            case "release" -> {
                int button = button(a.length > 3 ? a[3] : "left");
                game.mouseDrag(button, d(a[1]), d(a[2]));
                game.mouseButton(button, false);
                return "released at " + a[1] + "," + a[2];
            }
            case "move" -> {
                game.mouseMove(d(a[1]), d(a[2]));
                return "cursor at " + a[1] + "," + a[2];
            }
            case "scroll" -> {
                game.mouseMove(d(a[1]), d(a[2]));
                game.scroll(d(a[3]));
                return "scrolled " + a[3];
            }
            case "type" -> {
                game.type(line.substring(line.indexOf(' ') + 1));
                return "typed";
            }
            case "say" -> {
                int r = game.chat(s, line.substring(line.indexOf(' ') + 1));
                return "result " + r;
            }
            case "give" -> {
                ItemStack stack = Game.stack(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
                String what = stack.m_41613_() + " " + a[1];
                if (a.length > 3) {
                    int slot = a[3].equals("offhand") ? 40 : Integer.parseInt(a[3]);
                    s.player.m_150109_().m_6836_(slot, stack);
                    return "put " + what + " in inventory slot " + slot;
                }
                game.give(s, stack);
                return "gave " + what + (stack.m_41619_() ? "" : ", " + stack.m_41613_() + " did not fit");
            }
            case "look" -> {
                game.lookAt(s, d(a[1]), d(a[2]), d(a[3]));
                return "looking at " + a[1] + " " + a[2] + " " + a[3];
            }
            case "at" -> {
                game.moveTo(s, d(a[1]), d(a[2]), d(a[3]));
                return "standing at " + a[1] + " " + a[2] + " " + a[3];
            }
            case "place" -> {
                Block block = BuiltInRegistries.BLOCK.m_6612_(new ResourceLocation(a[1]))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown block " + a[1]));
                BlockPos at = pos(a, 2);
                BlockState there = game.level.m_8055_(at);
                if (game.place(s, block, at)) return "placed";
                return there.m_60795_() ? "not placed" : "not placed: the cell holds " + BuiltInRegistries.BLOCK.m_7981_(there.m_60734_());
            }
            case "break" -> {
                Set<Entity> before = new HashSet<>(game.level.getAllEntities());
                game.breakBlock(pos(a, 1));
                List<String> drops = new ArrayList<>();
                for (Entity e : game.level.getAllEntities()) {
                    if (e instanceof ItemEntity item && !before.contains(e)) drops.add(item.m_32055_().m_41613_() + " " + BuiltInRegistries.ITEM.m_7981_(item.m_32055_().m_41720_()));
                }
                return "broken" + (drops.isEmpty() ? "" : ", dropped " + drops);
            }
            case "use" -> {
                if (a.length > 2 && a[1].equals("with")) {
                    // An empty hand gets the item and the click follows in the same tick, before the player's tick.
                    if (!s.player.m_21205_().m_41619_()) return "use with " + a[2] + ": the hand holds " + s.player.m_21205_().m_41720_();
                    s.player.m_150109_().m_6836_(s.player.m_150109_().f_35977_, Game.stack(a[2], 1));
                    return "use with " + a[2] + ": " + game.useItem(s) + ", hand " + s.player.m_21205_().m_41613_() + " " + s.player.m_21205_().m_41720_();
                }
                return "use: " + (a.length > 3 ? game.useOn(s, pos(a, 1)) : game.useItem(s));
            }
            case "refit" -> {
                return a[1].equals("unload") ? game.refit(s, -1, AttachmentType.valueOf(a[2].toUpperCase(Locale.ROOT)))
                        : game.refit(s, Integer.parseInt(a[1]), null);
            }
            case "hurt" -> {
                DamageSource source = a.length > 2 ? DamageSource.attackBy(session(a[2]).player) : new DamageSource("generic");
                game.hurt(s, source, Float.parseFloat(a[1]));
                return "health " + s.player.m_21223_();
            }
            case "die" -> {
                return game.die(s, new DamageSource("genericKill")) ? "died" : "death cancelled";
            }
            case "respawn" -> {
                game.respawn(s);
                return "respawned";
            }
            case "gamemode" -> {
                game.setGameMode(s, GameType.valueOf(a[1].toUpperCase(Locale.ROOT)));
                return "game mode " + s.player.getGameMode();
            }
            case "op", "deop" -> {
                game.setOp(s, cmd.equals("op") ? 4 : 0);
                return "permission level " + s.player.getPermissionLevel();
            }
            case "join" -> {
                boolean atClient = game.local() == null;
                game.join(a[1], atClient);
                return a[1] + " joined" + (atClient ? " at the client" : " (server only)");
            }
            case "leave" -> {
                game.leave(session(a[1]));
                return a[1] + " left";
            }
            case "switch" -> {
                game.switchTo(session(a[1]));
                return "the client is " + a[1] + "'s";
            }
            default -> throw new IllegalArgumentException("unknown action " + cmd);
        }
    }

    private Game.Session session(String name) {
        for (Game.Session s : game.sessions()) if (s.player.m_36316_().getName().equalsIgnoreCase(name)) return s;
        throw new IllegalArgumentException("no player " + name);
    }

    private String screen() {
        return game.mc.f_91080_ == null ? "none" : game.mc.f_91080_.getClass().getSimpleName();
    }

    /** The chat and action-bar lines the players got since the last line. */
    private String news() {
        List<String> out = new ArrayList<>();
        for (Game.Session s : game.sessions()) {
            ServerPlayer p = s.player;
            for (List<Component> all : List.of(p.getMessages(), p.getOverlayMessages())) {
                int seen = seenMessages.getOrDefault(all, 0);
                for (int i = seen; i < all.size(); i++) out.add(p.m_36316_().getName() + " got \"" + all.get(i).getString() + "\"");
                seenMessages.put(all, all.size());
            }
        }
        List<String> sounds = new ArrayList<>();
        for (SoundInstance sound : game.mc.m_91106_().drainPlayed()) sounds.add(sound.getSound().m_11660_().toString());
        if (!sounds.isEmpty()) out.add("ui sounds " + String.join(" ", sounds));
        List<String> world = game.drainWorldSounds().stream().map(sound -> sound.sound().m_11660_().toString()).toList();
        if (!world.isEmpty()) out.add("world sounds " + String.join(" ", world));
        return out.isEmpty() ? "" : " | " + String.join("; ", out);
    }

    /** The player's vanilla inventory and its saved capabilities (Forge keeps them under "ForgeCaps"), as NBT text. */
    private static String dump(ServerPlayer p) {
        CompoundTag tag = p.m_20240_(new CompoundTag());
        StringBuilder sb = new StringBuilder(p.m_36316_().getName());
        sb.append("\n  Health: ").append(p.m_21223_()).append("/").append(p.m_21233_()).append(", food ")
                .append(p.m_36324_().getFoodLevel()).append(", saturation ").append(p.m_36324_().getSaturationLevel())
                .append(String.format(Locale.ROOT, ", at %.2f %.2f %.2f, hotbar slot %d", p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_150109_().f_35977_));
        sb.append("\n  Inventory: ").append(tag.m_128423_("Inventory"));
        List<String> ground = new ArrayList<>();
        for (Entity e : p.m_9236_().getAllEntities()) {
            if (e instanceof ItemEntity item) ground.add(item.m_32055_().m_41613_() + " " + BuiltInRegistries.ITEM.m_7981_(item.m_32055_().m_41720_()));
        }
        if (!ground.isEmpty()) sb.append("\n  On the ground: ").append(String.join(", ", ground));
        CompoundTag caps = tag.m_128469_("ForgeCaps");
        for (String key : caps.m_128431_()) sb.append("\n  ").append(key).append(": ").append(caps.m_128423_(key));
        return sb.toString();
    }

    /** The level's other entities (loot bags) with their saved data. */
    private String entities() {
        StringBuilder sb = new StringBuilder();
        for (Entity e : game.level.getAllEntities()) {
            if (e instanceof ServerPlayer || e instanceof ItemEntity) continue;
            CompoundTag tag = e.m_20240_(new CompoundTag());
            for (String key : List.of("Motion", "UUID", "ForgeCaps")) tag.m_128473_(key);
            sb.append("\n  Entity ").append(BuiltInRegistries.ENTITY_TYPE.m_7981_(e.m_6095_())).append(" #").append(e.m_19879_())
                    .append(": ").append(tag);
        }
        return sb.toString();
    }

    /** The block at a place and its block entity's saved data, as NBT text. */
    private String dumpBlock(BlockPos pos) {
        BlockEntity be = game.level.m_7702_(pos);
        return BuiltInRegistries.BLOCK.m_7981_(game.level.m_8055_(pos).m_60734_()) + (be == null ? "" : " " + be.saveWithFullMetadata());
    }

    /** The item entities lying in the world, with their stacks and positions. */
    private String items() {
        StringBuilder sb = new StringBuilder();
        for (Entity e : game.level.getAllEntities()) {
            if (!(e instanceof ItemEntity item)) continue;
            sb.append(sb.isEmpty() ? "" : ", ").append(item.m_32055_().m_41739_(new CompoundTag()))
                    .append(String.format(Locale.ROOT, " at %.1f %.1f %.1f", e.m_20185_(), e.m_20186_(), e.m_20189_()));
        }
        return sb.isEmpty() ? "no items in the world" : sb.toString();
    }

    /** GLFW key names: letters, digits, F1-F12 and the named keys a player uses here (constants only: GLFW itself must not load). */
    private static final Map<String, Integer> KEYS = new HashMap<>(Map.of("space", GLFW.GLFW_KEY_SPACE, "escape", GLFW.GLFW_KEY_ESCAPE,
            "enter", GLFW.GLFW_KEY_ENTER, "tab", GLFW.GLFW_KEY_TAB, "backspace", GLFW.GLFW_KEY_BACKSPACE,
            "delete", GLFW.GLFW_KEY_DELETE, "left_shift", GLFW.GLFW_KEY_LEFT_SHIFT, "left_control", GLFW.GLFW_KEY_LEFT_CONTROL,
            "left_alt", GLFW.GLFW_KEY_LEFT_ALT));

    static {
        KEYS.putAll(Map.of("left", GLFW.GLFW_KEY_LEFT, "right", GLFW.GLFW_KEY_RIGHT, "up", GLFW.GLFW_KEY_UP, "down", GLFW.GLFW_KEY_DOWN,
                "shift", GLFW.GLFW_KEY_LEFT_SHIFT, "ctrl", GLFW.GLFW_KEY_LEFT_CONTROL, "alt", GLFW.GLFW_KEY_LEFT_ALT));
        for (char c = 'a'; c <= 'z'; c++) KEYS.put(String.valueOf(c), GLFW.GLFW_KEY_A + c - 'a');
        for (char c = '0'; c <= '9'; c++) KEYS.put(String.valueOf(c), GLFW.GLFW_KEY_0 + c - '0');
        for (int i = 1; i <= 12; i++) KEYS.put("f" + i, GLFW.GLFW_KEY_F1 + i - 1);
    }

    /** A GLFW key name (e, 1, escape, left_shift, f3), a key mapping name (inventory, key.inventory, drop_item), or a GLFW code. */
    private static int keyCode(String name) {
        Integer code = KEYS.get(name.toLowerCase(Locale.ROOT));
        if (code != null) return code;
        KeyMapping m = KeyMapping.byName(name);
        if (m == null) m = KeyMapping.byName("key." + name);
        if (m == null) m = KeyMapping.byName("key.hdws." + name);
        if (m != null) return m.getKey().m_84873_();
        return Integer.parseInt(name);
    }

    private static int button(String name) {
        return switch (name) {
            case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            default -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
        };
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
