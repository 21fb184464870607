// Stand-in for the game's launcher and integrated server+client loop: one server and one client in this JVM, joined by the mods' channels, ticked together.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.gui.GunRefitScreen;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.CuriosApi;

public final class Game implements AutoCloseable {
    public static final double REACH = 5.0;
    /** How far a left click reaches to hit a player, and how far a player walks in a tick (blocks). */
    private static final double ATTACK_REACH = 3.0, WALK_SPEED = 0.216;
    private static final int SLOTS = 42; // 41 inventory slots + the carried stack
    private static Minecraft client;
    private static Game current;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final Minecraft mc;
    public final ClientLevel clientLevel;
    private final Queue<Runnable> serverTasks = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> clientTasks = new ConcurrentLinkedQueue<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<Integer, Entity> clientEntities = new HashMap<>();
    private final List<Throwable> errors = new ArrayList<>();
    private final List<Level.PlayedSound> worldSounds = new ArrayList<>();
    private Session local;
    private double mouseX;
    private double mouseY;
    private BufferedImage scratch;
    private Screen drawnScreen;
    private boolean drawnSinceTick;

    /** One joined player: its server side and, for the player at this client, the copy sent to it. */
    public static final class Session {
        public ServerPlayer player;
        final Connection connection = new Connection();
        boolean hasClient;
        final byte[][] sentSlots = new byte[SLOTS][];
        CompoundTag sentCurios;
        final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

        Session(ServerPlayer player) {
            this.player = player;
        }
    }

    /** Loads the mods (once per JVM), starts the server and the client, and joins {@code playerName} at this client. */
    public static Game start(String playerName) {
        Loader.load();
        if (current != null) throw new IllegalStateException("A game is already running");
        Game game = new Game();
        current = game;
        try {
            game.startServer();
            game.join(playerName, true);
            game.tick();
        } catch (RuntimeException | Error e) {
            current = null;
            NetworkRegistry.setTransport(null);
            throw e;
        }
        return game;
    }

    private Game() {
        Path world = FMLPaths.GAMEDIR.get().resolve("saves").resolve("world");
        server = new MinecraftServer(world);
        level = server.m_129783_();
        if (client == null) client = new Minecraft();
        mc = client;
        mc.m_91152_(null);
        mc.screenOpeningHook = (from, to) -> {
            ScreenEvent.Opening e = new ScreenEvent.Opening(from, to);
            return post(e) ? null : e.getNewScreen();
        };
        mc.screenClosingHook = screen -> post(new ScreenEvent.Closing(screen));
        AbstractContainerScreen.foregroundHook = (screen, g) ->
                post(new ContainerScreenEvent.Render.Foreground(screen, g));
        clientLevel = new ClientLevel(Level.OVERWORLD);
        mc.setLevel(clientLevel);
        mc.f_91072_.useItemHandler = this::clientUseItem;
        NetworkRegistry.setTransport((channel, target, bytes) -> {
            if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                Session from = local;
                serverTasks.add(() -> {
                    if (from != null && sessions.contains(from)) channel.receive(bytes, NetworkDirection.PLAY_TO_SERVER, from.player, serverTasks::add);
                });
            } else {
                Session to = sessionOf(target.getArgument());
                if (to != null && to.hasClient) {
                    clientTasks.add(() -> channel.receive(bytes, NetworkDirection.PLAY_TO_CLIENT, null, clientTasks::add));
                }
            }
        });
    }

    private void startServer() {
        ServerLifecycleHooks.setCurrentServer(server);
        // As a game launch: the common and client configs from config/, the server's from the world.
        for (ModConfig c : ModLoadingContext.get().getConfigs()) {
            if (c.getType() == ModConfig.Type.SERVER) {
                c.load(server.m_129843_(new LevelResource("serverconfig")).resolve(c.getFileName()));
            } else {
                c.load();
                Loader.LOG.info("Config {} ({}) loaded from {}: {}", c.getFileName(), c.getType(), c.getFullPath(), Loader.values(c.getFullPath()));
            }
        }
        post(new ServerAboutToStartEvent(server));
        post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        post(new ServerStartingEvent(server));
        for (ServerLevel l : server.m_129785_()) l.loadBlocks();
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.STONE.m_49966_(), 2);
        }
        post(new ServerStartedEvent(server));
        Loader.LOG.info("Server started, world {}", server.m_129843_(new LevelResource(".")));
    }

    public static Game current() {
        return current;
    }

    public Session local() {
        return local;
    }

    public List<Session> sessions() {
        return List.copyOf(sessions);
    }

    /** Exceptions thrown by message handlers and queued work (the game logs them and goes on). */
    public List<Throwable> errors() {
        return errors;
    }

    /** The sounds the server's and the client's level played since the last call. */
    public List<Level.PlayedSound> drainWorldSounds() {
        List<Level.PlayedSound> out = List.copyOf(worldSounds);
        worldSounds.clear();
        return out;
    }

    public static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    // ---- players joining and leaving ----

    /** Joins a player; with {@code atClient} it is the player of this client (only one can be). */
    public Session join(String name, boolean atClient) {
        if (atClient && local != null) throw new IllegalStateException("The client already has a player");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        ServerPlayer sp = new ServerPlayer(server, level, profile);
        sp.m_6034_(0.5, 64, 0.5);
        server.m_6846_().load(sp);
        Session s = new Session(sp);
        connect(s, sp);
        sessions.add(s);
        if (atClient) attachClient(s);
        post(new PlayerEvent.PlayerLoggedInEvent(sp));
        Loader.LOG.info("{} joined{}", name, atClient ? " at the client" : " (server only)");
        return s;
    }

    private void connect(Session s, ServerPlayer sp) {
        new ServerGamePacketListenerImpl(s.connection, sp);
        sp.f_36095_.synchronizer = menu -> {
            Arrays.fill(s.sentSlots, null);
            if (s == local) sendPlayer(s);
        };
        server.m_6846_().addPlayer(sp);
        level.m_7967_(sp);
        s.player = sp;
    }

    private void attachClient(Session s) {
        local = s;
        s.hasClient = true;
        mc.setConnection(new ClientPacketListener(new Connection()));
        newLocalPlayer(s.player);
    }

    /** The client logs out: its screen closes and its player goes; the player stays on the server without a client. */
    private void detachClient() {
        post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.m_91152_(null);
        clientLevel.removeEntity(mc.f_91074_);
        mc.setPlayer(null);
        local.hasClient = false;
        local = null;
    }

    /**
     * Moves this client to another joined player, as quitting and joining again as that player would: the client logs
     * out (screen, copies of the world's entities and messages on their way are dropped), the player it leaves stays
     * on the server without a client, and the named player logs out and in again on the server with this client.
     */
    public void switchTo(Session s) {
        if (s == local) return;
        if (local != null) detachClient();
        clientTasks.clear();
        for (Entity e : clientEntities.values()) e.m_146870_();
        clientEntities.clear();
        post(new PlayerEvent.PlayerLoggedOutEvent(s.player));
        attachClient(s);
        post(new PlayerEvent.PlayerLoggedInEvent(s.player));
        Loader.LOG.info("The client is {}'s now", s.player.m_36316_().getName());
    }

    private void newLocalPlayer(ServerPlayer sp) {
        LocalPlayer old = mc.f_91074_;
        if (old != null) clientLevel.removeEntity(old);
        LocalPlayer p = new LocalPlayer(clientLevel, sp.m_36316_(), mc.m_91403_());
        p.m_20234_(sp.m_19879_());
        p.m_6034_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        clientLevel.m_7967_(p);
        mc.setPlayer(p);
        Arrays.fill(local.sentSlots, null);
        local.sentCurios = null;
    }

    public void leave(Session s) {
        if (s == local) detachClient();
        post(new PlayerEvent.PlayerLoggedOutEvent(s.player));
        server.m_6846_().save(s.player);
        server.m_6846_().removePlayer(s.player);
        level.removeEntity(s.player);
        s.player.setDisconnected(true);
        sessions.remove(s);
    }

    /** Leaves the world: the client logs out, the server stops and saves. */
    @Override
    public void close() {
        for (Session s : List.copyOf(sessions)) leave(s);
        runAll(serverTasks);
        clientTasks.clear();
        post(new ServerStoppingEvent(server));
        server.saveEverything();
        post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        NetworkRegistry.setTransport(null);
        mc.setLevel(null);
        mc.setConnection(null);
        current = null;
    }

    // ---- the tick ----

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** One game tick: the server (incoming messages, tick, players, changes sent), then the client. */
    public void tick() {
        runAll(serverTasks);
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tick();
        for (Session s : List.copyOf(sessions)) tickServerPlayer(s);
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        sendChanges();
        worldSounds.addAll(level.drainSounds());

        runAll(clientTasks);
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        LocalPlayer p = mc.f_91074_;
        if (p != null) mc.pick(REACH);
        mc.tick();
        drawnSinceTick = false;
        if (p != null && mc.f_91074_ == p) {
            p.f_108618_.readKeys(mc.f_91066_);
            post(new MovementInputUpdateEvent(p, p.f_108618_));
            walk(p);
            post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            clientLevel.tickEntity(p);
            post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        clientLevel.tick();
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        worldSounds.addAll(clientLevel.drainSounds());
    }

    private void runAll(Queue<Runnable> tasks) {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            try {
                r.run();
            } catch (RuntimeException | LinkageError e) {
                errors.add(e);
                Loader.LOG.error("Error while handling a message", e);
            }
        }
    }

    private void tickServerPlayer(Session s) {
        ServerPlayer sp = s.player;
        post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, sp));
        level.tickEntity(sp);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack was = s.equipment.getOrDefault(slot, ItemStack.f_41583_), now = sp.m_6844_(slot);
            if (ItemStack.m_41728_(was, now)) continue;
            s.equipment.put(slot, now.m_41777_());
            post(new LivingEquipmentChangeEvent(sp, slot, now));
        }
        if (sp.m_6084_() && !sp.m_5833_()) pickUpItems(sp);
        post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, sp));
    }

    private void pickUpItems(ServerPlayer sp) {
        for (ItemEntity item : level.m_6443_(ItemEntity.class, sp.m_20191_().inflate(1.0, 0.5, 1.0), e -> e.getPickupDelay() == 0)) {
            if (post(new EntityItemPickupEvent(sp))) continue;
            ItemStack stack = item.m_32055_();
            sp.m_150109_().m_36054_(stack);
            if (stack.m_41619_()) item.m_146870_();
        }
    }

    // ---- what vanilla sends to the client by itself ----

    private void sendChanges() {
        List<BlockPos> changed = level.drainBlockUpdates();
        if (local == null) return;
        for (BlockPos pos : changed) {
            BlockState state = level.m_8055_(pos);
            BlockEntity be = level.m_7702_(pos);
            CompoundTag tag = be == null ? null : be.m_5995_();
            clientTasks.add(() -> {
                clientLevel.m_7731_(pos, state, 0);
                BlockEntity cbe = clientLevel.m_7702_(pos);
                if (cbe != null && tag != null) cbe.handleUpdateTag(tag);
            });
        }
        sendPlayer(local);
        Set<Integer> seen = new HashSet<>();
        for (Entity e : level.getAllEntities()) {
            if (e == local.player) continue;
            seen.add(e.m_19879_());
            sendEntity(e);
        }
        clientTasks.add(() -> clientEntities.keySet().removeIf(id -> {
            if (seen.contains(id)) return false;
            clientEntities.get(id).m_146870_();
            return true;
        }));
    }

    private void sendPlayer(Session s) {
        ServerPlayer sp = s.player;
        Map<Integer, byte[]> slots = new HashMap<>();
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = i < SLOTS - 1 ? sp.m_150109_().m_8020_(i) : sp.f_36095_.m_142621_();
            byte[] bytes = new FriendlyByteBuf().writeItem(stack).toByteArray();
            if (Arrays.equals(bytes, s.sentSlots[i])) continue;
            s.sentSlots[i] = bytes;
            slots.put(i, bytes);
        }
        int selected = sp.m_150109_().f_35977_;
        float health = sp.m_21223_(), maxHealth = sp.m_21233_(), saturation = sp.m_36324_().getSaturationLevel();
        int food = sp.m_36324_().getFoodLevel(), permission = sp.getPermissionLevel();
        GameType mode = sp.getGameMode();
        CompoundTag curios = CuriosApi.inventory(sp).save();
        CompoundTag curiosChanged = curios.equals(s.sentCurios) ? null : curios;
        s.sentCurios = curios;
        clientTasks.add(() -> {
            LocalPlayer p = mc.f_91074_;
            if (p == null) return;
            if (curiosChanged != null) CuriosApi.inventory(p).load(curiosChanged);
            slots.forEach((i, bytes) -> {
                ItemStack stack = new FriendlyByteBuf(bytes).readItem();
                if (i < SLOTS - 1) p.m_150109_().m_6836_(i, stack); else p.f_36095_.m_142503_(stack);
            });
            p.m_150109_().f_35977_ = selected;
            p.setMaxHealth(maxHealth);
            p.m_21153_(health);
            p.m_36324_().m_38705_(food);
            p.m_36324_().m_38717_(saturation);
            if (p.getGameMode() != mode) p.setGameMode(mode);
            p.setPermissionLevel(permission);
        });
    }

    private void sendEntity(Entity e) {
        int id = e.m_19879_();
        CompoundTag spawn = clientEntities.containsKey(id) ? null : e.m_20240_(new CompoundTag());
        if (spawn != null) spawn.m_128473_("ForgeCaps");
        double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_();
        float yRot = e.m_146908_(), xRot = e.m_146909_();
        Vec3 motion = e.m_20184_();
        ItemStack item = e instanceof ItemEntity ie ? ie.m_32055_().m_41777_() : null;
        float[] health = e instanceof LivingEntity le ? new float[] {le.m_21223_(), le.m_21233_()} : null;
        byte[] data = null;
        if (e.m_20088_().isDirty()) {
            FriendlyByteBuf buf = new FriendlyByteBuf();
            e.m_20088_().pack(buf, false);
            data = buf.toByteArray();
        }
        byte[] dataBytes = data;
        clientTasks.add(() -> {
            Entity c = clientEntities.get(id);
            if (c == null) {
                c = e instanceof ServerPlayer sp ? new RemotePlayer(clientLevel, sp.m_36316_()) : e.m_6095_().m_20615_(clientLevel);
                if (c == null) return;
                c.m_20234_(id);
                if (spawn != null) c.m_20258_(spawn);
                c.m_20084_(e.m_20148_());
                clientLevel.m_7967_(c);
                clientEntities.put(id, c);
            }
            c.m_6034_(x, y, z);
            c.m_146922_(yRot);
            c.m_146926_(xRot);
            c.m_20256_(motion);
            if (item != null && c instanceof ItemEntity ci && !ItemStack.m_41728_(ci.m_32055_(), item)) ci.m_32045_(item);
            if (dataBytes != null) c.m_20088_().unpack(new FriendlyByteBuf(dataBytes));
            if (health != null && c instanceof LivingEntity cl) {
                cl.setMaxHealth(health[1]);
                cl.m_21153_(health[0]);
            }
        });
    }

    private Session sessionOf(Object target) {
        for (Session s : sessions) {
            if (s.connection == target || target instanceof Player p && p.m_20148_().equals(s.player.m_20148_())) return s;
        }
        return null;
    }

    // ---- what a player does on the server ----

    public void give(Session s, ItemStack stack) {
        s.player.m_150109_().m_36054_(stack);
    }

    /** A stack of {@code id}, or of {@code id{snbt}} with that tag, as the give command takes it. */
    public static ItemStack stack(String id, int count) {
        int brace = id.indexOf('{');
        String name = brace < 0 ? id : id.substring(0, brace);
        Item item = BuiltInRegistries.ITEM.m_6612_(new ResourceLocation(name)).orElseThrow(() -> new IllegalArgumentException("Unknown item " + name));
        ItemStack stack = new ItemStack(item, count);
        if (brace >= 0) stack.m_41751_(TagParser.m_129359_(id.substring(brace)));
        return stack;
    }

    /**
     * What the gun refit screen asks of the server when the player installs or removes an attachment on the held gun
     * (the stand-in screen itself installs nothing): with {@code slot} >= 0, the attachment in that inventory slot goes
     * onto the gun and the one it replaces takes its place; with {@code unload}, the gun's attachment of that type goes
     * into the inventory. Refused (with the reason) unless the refit screen is open at this client.
     */
    public String refit(Session s, int slot, AttachmentType unload) {
        if (s != local || !(mc.f_91080_ instanceof GunRefitScreen)) return "no refit screen open";
        Inventory inv = s.player.m_150109_();
        ItemStack gun = inv.m_8020_(inv.f_35977_);
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) return "no gun in hand";
        serverTasks.add(() -> {
            if (unload != null) {
                ItemStack old = iGun.getAttachment(gun, unload);
                if (old.m_41619_()) return;
                iGun.unloadAttachment(gun, unload);
                inv.m_36054_(old);
            } else {
                ItemStack att = inv.m_8020_(slot);
                IAttachment iAtt = IAttachment.getIAttachmentOrNull(att);
                if (iAtt == null || !iGun.allowAttachment(gun, att)) return;
                ItemStack old = iGun.getAttachment(gun, iAtt.getType(att));
                iGun.installAttachment(gun, att);
                att.m_41774_(1);
                if (!old.m_41619_() && inv.m_8020_(slot).m_41619_()) inv.m_6836_(slot, old);
                else if (!old.m_41619_()) inv.m_36054_(old);
            }
            inv.m_6596_();
        });
        return unload != null ? "asked to remove the " + unload + " of the held gun" : "asked to install the attachment of slot " + slot;
    }

    /** Runs a chat line: a command (leading '/') as the player, or a chat message to everyone. Returns the command's result. */
    public int chat(Session s, String line) {
        if (line.startsWith("/")) return server.m_129892_().m_230957_(s.player.m_20203_(), line);
        Component text = Component.m_237113_("<" + s.player.m_36316_().getName() + "> " + line);
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_213846_(text);
        return 1;
    }

    public void setOp(Session s, int level) {
        server.m_6846_().setOp(s.player.m_20148_(), level);
    }

    public void setGameMode(Session s, GameType mode) {
        s.player.setGameMode(mode);
    }

    /** Moves the player (both sides, as the client's movement would). */
    public void moveTo(Session s, double x, double y, double z) {
        s.player.m_6034_(x, y, z);
        if (s == local && mc.f_91074_ != null) mc.f_91074_.m_6034_(x, y, z);
    }

    /** Turns the player's eyes to a point (both sides). */
    public void lookAt(Session s, double x, double y, double z) {
        Vec3 eye = s.player.m_20299_(1f);
        double dx = x - eye.f_82479_, dy = y - eye.f_82480_, dz = z - eye.f_82481_;
        float yRot = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float xRot = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        for (Player p : s == local && mc.f_91074_ != null ? List.of(s.player, mc.f_91074_) : List.<Player>of(s.player)) {
            p.m_146922_(yRot);
            p.m_146926_(xRot);
        }
    }

    /**
     * Places a block as the player would with its item: only into an empty cell (this world has no replaceable blocks
     * but air), and undone when a listener cancels it.
     */
    public boolean place(Session s, Block block, BlockPos pos) {
        ServerPlayer sp = s.player;
        BlockState before = level.m_8055_(pos);
        if (!before.m_60795_()) return false;
        Item item = BuiltInRegistries.ITEM.m_6612_(BuiltInRegistries.BLOCK.m_7981_(block)).orElse(null);
        if (item instanceof BlockItem bi) {
            if (bi.place(new BlockPlaceContext(level, sp, new ItemStack(bi), pos)) == InteractionResult.FAIL) return false;
        } else if (!level.m_7731_(pos, block.m_49966_(), 11)) {
            return false;
        }
        if (post(new BlockEvent.EntityPlaceEvent(level, pos, level.m_8055_(pos), sp))) {
            level.m_7731_(pos, before, 11);
            return false;
        }
        return true;
    }

    public void breakBlock(BlockPos pos) {
        level.m_7471_(pos, false);
    }

    /** Right-clicks a block: its use, else the held item's use. */
    public InteractionResult useOn(Session s, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        Vec3 center = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        BlockHitResult hit = new BlockHitResult(center, pos);
        InteractionResult r = state.m_60734_().m_6227_(state, level, pos, s.player, InteractionHand.MAIN_HAND, hit);
        return r == InteractionResult.SUCCESS || r == InteractionResult.CONSUME ? r : useItem(s);
    }

    /** Right-clicks with the held item. */
    public InteractionResult useItem(Session s) {
        return useItem(s, InteractionHand.MAIN_HAND);
    }

    /** Right-clicks with the item in a hand, on the server. */
    public InteractionResult useItem(Session s, InteractionHand hand) {
        ServerPlayer sp = s.player;
        if (post(new PlayerInteractEvent.RightClickItem(sp, hand))) return InteractionResult.PASS;
        ItemStack stack = sp.m_21120_(hand);
        if (stack.m_41619_()) return InteractionResult.PASS;
        var result = stack.m_41682_(level, sp, hand);
        if (result.m_19095_() != stack) sp.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }

    /** The client uses the item in a hand (the use key): first on its own player, then the server is asked to do the same. */
    private InteractionResult clientUseItem(Player p, InteractionHand hand) {
        Session s = local;
        if (s == null || p != mc.f_91074_ || post(new PlayerInteractEvent.RightClickItem(p, hand))) return InteractionResult.PASS;
        ItemStack stack = p.m_21120_(hand);
        if (stack.m_41619_()) return InteractionResult.PASS;
        serverTasks.add(() -> {
            if (sessions.contains(s)) useItem(s, hand);
        });
        return stack.m_41682_(clientLevel, p, hand).m_19089_();
    }

    /** Damages the player (LivingHurtEvent, then death when the health runs out). */
    public void hurt(Session s, DamageSource source, float amount) {
        ServerPlayer sp = s.player;
        LivingHurtEvent e = new LivingHurtEvent(sp, source, amount);
        if (post(e) || e.getAmount() <= 0 || !sp.m_6469_(source, e.getAmount())) return;
        if (sp.m_21224_()) die(s, source);
    }

    /** The player dies: LivingDeathEvent (cancelled: stays alive), its inventory dropped through LivingDropsEvent. */
    public boolean die(Session s, DamageSource source) {
        ServerPlayer sp = s.player;
        if (post(new LivingDeathEvent(sp))) return false;
        sp.m_21153_(0f);
        List<ItemEntity> drops = new ArrayList<>();
        if (!level.m_46469_().m_46207_(GameRules.f_46133_)) {
            Inventory inv = sp.m_150109_();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack stack = inv.m_8020_(i);
                if (stack.m_41619_()) continue;
                inv.m_6836_(i, ItemStack.f_41583_);
                ItemEntity drop = new ItemEntity(level, sp.m_20185_(), sp.m_20188_() - 0.3, sp.m_20189_(), stack);
                drop.m_32010_(40);
                drops.add(drop);
            }
        }
        if (!post(new LivingDropsEvent(sp, drops))) for (ItemEntity d : drops) level.m_7967_(d);
        return true;
    }

    /** A new player object takes the dead one's place (PlayerEvent.Clone, then PlayerRespawnEvent); the client gets a new LocalPlayer. */
    public void respawn(Session s) {
        ServerPlayer old = s.player;
        ServerPlayer np = new ServerPlayer(server, level, old.m_36316_());
        np.m_20234_(old.m_19879_());
        np.m_6034_(0.5, 64, 0.5);
        np.setGameMode(old.getGameMode());
        if (level.m_46469_().m_46207_(GameRules.f_46133_)) {
            for (int i = 0; i < old.m_150109_().m_6643_(); i++) np.m_150109_().m_6836_(i, old.m_150109_().m_8020_(i));
        }
        server.m_6846_().removePlayer(old);
        old.m_146870_();
        post(new PlayerEvent.Clone(np, old));
        connect(s, np);
        s.equipment.clear();
        if (s == local) newLocalPlayer(np);
        post(new PlayerEvent.PlayerRespawnEvent(np));
    }

    // ---- what a player does at the client ----

    private Window window() {
        return mc.m_91268_();
    }

    private int modifiers() {
        int m = 0;
        if (window().isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || window().isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)) m |= GLFW.GLFW_MOD_SHIFT;
        if (window().isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || window().isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL)) m |= GLFW.GLFW_MOD_CONTROL;
        if (window().isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) || window().isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT)) m |= GLFW.GLFW_MOD_ALT;
        return m;
    }

    /** A key goes down or up: to the open screen, else to the key mappings; then InputEvent.Key. */
    public void key(int glfwKey, boolean down) {
        drawScreen();
        window().setKeyDown(glfwKey, down);
        InputConstants.Key key = InputConstants.Type.KEYSYM.key(glfwKey);
        Screen screen = mc.f_91080_;
        if (down) {
            if (screen != null) screen.m_7933_(glfwKey, 0, modifiers());
            else {
                KeyMapping.click(key);
                KeyMapping.set(key, true);
            }
        } else {
            if (screen != null) screen.m_7920_(glfwKey, 0, modifiers());
            KeyMapping.set(key, false);
        }
        post(new InputEvent.Key(glfwKey, 0, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE));
    }

    public void type(String text) {
        drawScreen();
        Screen screen = mc.f_91080_;
        if (screen == null) return;
        for (char c : text.toCharArray()) screen.m_5534_(c, modifiers());
    }

    /** The cursor moves to GUI coordinates (x, y). */
    public void mouseMove(double x, double y) {
        drawScreen();
        mouseX = x;
        mouseY = y;
        double scale = window().m_85449_();
        mc.f_91067_.setPosition(x * scale, y * scale);
        if (mc.f_91080_ != null) mc.f_91080_.m_94757_(x, y);
    }

    /** A mouse button goes down or up at the cursor: to the open screen, else to the key mappings; then InputEvent.MouseButton. */
    public void mouseButton(int button, boolean down) {
        drawScreen();
        Screen screen = mc.f_91080_;
        InputConstants.Key key = InputConstants.Type.MOUSE.key(button);
        if (screen != null) {
            if (down) screen.m_6375_(mouseX, mouseY, button); else screen.m_6348_(mouseX, mouseY, button);
        } else {
            if (down) KeyMapping.click(key);
            KeyMapping.set(key, down);
            if (down && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) attack();
        }
        post(new InputEvent.MouseButton(button, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE));
    }

    /**
     * A left click in the world, as the attack key does: the player the crosshair is on (within 3 blocks, before any
     * block) takes a bare hand's hit (1) from this client's player on the server.
     */
    private void attack() {
        LocalPlayer p = mc.f_91074_;
        Session from = local;
        if (p == null || from == null) return;
        Vec3 eye = p.m_20299_(1f), end = eye.m_82549_(p.m_20252_(1f).m_82490_(ATTACK_REACH));
        double cap = ATTACK_REACH * ATTACK_REACH;
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) cap = Math.min(cap, eye.m_82557_(mc.f_91077_.m_82450_()));
        EntityHitResult hit = ProjectileUtil.m_37287_(p, eye, end, new AABB(eye, end).m_82400_(1.0), e -> e instanceof Player && e.m_6084_(), cap);
        if (hit == null) return;
        UUID target = hit.m_82443_().m_20148_();
        serverTasks.add(() -> {
            for (Session s : List.copyOf(sessions)) if (s.player.m_20148_().equals(target)) hurt(s, DamageSource.attackBy(from.player), 1f);
        });
    }

    /**
     * What the client does with its movement input each tick: the player walks where it looks (the world is flat, so
     * nothing collides), faster while sprinting (which stops with the forward movement), and the server takes the new position.
     */
    private void walk(LocalPlayer p) {
        Input in = p.f_108618_;
        if (in.f_108567_ <= 0) p.m_6858_(false);
        if (in.f_108567_ == 0 && in.f_108566_ == 0) return;
        double speed = WALK_SPEED * (p.m_20142_() ? 1.3 : 1.0), yaw = Math.toRadians(p.m_146908_());
        double x = p.m_20185_() + (in.f_108566_ * Math.cos(yaw) - in.f_108567_ * Math.sin(yaw)) * speed;
        double z = p.m_20189_() + (in.f_108567_ * Math.cos(yaw) + in.f_108566_ * Math.sin(yaw)) * speed;
        double y = p.m_20186_();
        p.m_6034_(x, y, z);
        Session s = local;
        serverTasks.add(() -> s.player.m_6034_(x, y, z));
    }

    /** Drags with a held button from the cursor to (x, y) in a few steps. */
    public void mouseDrag(int button, double x, double y) {
        double fromX = mouseX, fromY = mouseY;
        int steps = 4;
        for (int i = 1; i <= steps; i++) {
            double nx = fromX + (x - fromX) * i / steps, ny = fromY + (y - fromY) * i / steps;
            double dx = nx - mouseX, dy = ny - mouseY;
            mouseMove(nx, ny);
            if (mc.f_91080_ != null) mc.f_91080_.m_7979_(nx, ny, button, dx, dy);
        }
    }

    /** A click at a point, with shift held around it if asked. */
    public void click(double x, double y, int button, boolean shift) {
        if (shift) key(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        mouseMove(x, y);
        mouseButton(button, true);
        mouseButton(button, false);
        if (shift) key(GLFW.GLFW_KEY_LEFT_SHIFT, false);
    }

    /** Pressed at one point, dragged to another and let go there. */
    public void drag(int button, double x1, double y1, double x2, double y2) {
        mouseMove(x1, y1);
        mouseButton(button, true);
        mouseDrag(button, x2, y2);
        mouseButton(button, false);
    }

    public void scroll(double amount) {
        drawScreen();
        Screen screen = mc.f_91080_;
        if (screen != null) {
            screen.m_6050_(mouseX, mouseY, amount);
        } else if (!post(new InputEvent.MouseScrollingEvent()) && local != null && mc.f_91074_ != null) {
            int slot = Math.floorMod(mc.f_91074_.m_150109_().f_35977_ - (int) Math.signum(amount), 9);
            mc.f_91074_.m_150109_().f_35977_ = slot;
            serverTasks.add(() -> local.player.m_150109_().f_35977_ = slot);
        }
    }

    /** Draws a frame as the client would: the HUD (with its events and overlays), then the open screen. */
    public BufferedImage frame() {
        return frameGraphics().getImage();
    }

    /** The text of a frame drawn now, in drawing order (what the player reads on the screen). */
    public List<String> frameText() {
        return frameGraphics().drawnText();
    }

    private GuiGraphics frameGraphics() {
        GuiGraphics g = GuiGraphics.forWindow(window());
        float pt = 0f;
        int w = window().m_85445_(), h = window().m_85446_();
        if (mc.f_91074_ != null) {
            post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), mc.f_91063_.m_109153_()));
            if (!mc.f_91066_.f_92062_ && !post(new RenderGuiEvent.Pre(g))) {
                for (NamedGuiOverlay o : Loader.OVERLAYS) {
                    if (post(new RenderGuiOverlayEvent.Pre(o))) continue;
                    o.overlay().render(new ForgeGui(), g, pt, w, h);
                    post(new RenderGuiOverlayEvent.Post(o));
                }
                post(new RenderGuiEvent.Post(g));
            }
        }
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(g, (int) mouseX, (int) mouseY, pt);
        return g;
    }

    /**
     * Before input reaches the open screen, the client has drawn it since the last tick, as each frame does: screens lay
     * out their click areas while drawing. (Drawn only then, not every tick: a frame costs some milliseconds.)
     */
    private void drawScreen() {
        Screen screen = mc.f_91080_;
        if (screen == null || screen == drawnScreen && drawnSinceTick) return;
        drawnScreen = screen;
        drawnSinceTick = true;
        if (scratch == null || scratch.getWidth() != window().m_85441_() || scratch.getHeight() != window().m_85442_()) scratch = new BufferedImage(window().m_85441_(), window().m_85442_(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics g = new GuiGraphics(scratch, window().m_85449_());
        screen.m_88315_(g, (int) mouseX, (int) mouseY, 0f);
    }

    public void png(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        javax.imageio.ImageIO.write(frame(), "png", file);
    }
}
