// Stand-in for Minecraft's Minecraft: the one client instance (player, level, screen, font, window, options, managers) the host creates and drives.
package net.minecraft.client;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final Options options = f_91066_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();
    public ClientLevel f_91073_;
    public ClientLevel level;
    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public Screen f_91080_;
    public Screen screen;
    public HitResult f_91077_;

    /** Host: fires ScreenEvent.Opening; gets (current, requested) and returns the screen to open, or null to cancel. */
    public BiFunction<Screen, Screen, Screen> screenOpeningHook;
    /** Host: fires ScreenEvent.Closing for a screen that is about to be removed. */
    public Consumer<Screen> screenClosingHook;

    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ModelManager modelManager = new ModelManager();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final RenderTarget mainRenderTarget;
    private ResourceManager resourceManager = ResourceManager.classpath(Minecraft.class.getClassLoader());
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private int rightClickDelay;

    public Minecraft() {
        this(1920, 1080, 2.0);
    }

    /** A client whose window has the given framebuffer size and GUI scale (GUI size = framebuffer / scale). */
    public Minecraft(int framebufferWidth, int framebufferHeight, double guiScale) {
        this.window = new Window(framebufferWidth, framebufferHeight, guiScale);
        this.mainRenderTarget = new RenderTarget() { }; // the window's own framebuffer, which needs no new GL objects
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    public void setPlayer(LocalPlayer player) {
        this.f_91074_ = player;
        this.player = player;
    }

    public void setLevel(ClientLevel level) {
        this.f_91073_ = level;
        this.level = level;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** One client tick: the open screen ticks, then the vanilla key bindings act; the host fires ClientTickEvent around it. */
    public void tick() {
        if (f_91080_ != null) f_91080_.m_86600_();
        handleKeybinds();
    }

    /** What the game does with its own bindings: the inventory key opens the inventory when no screen is open; the use
     *  key, clicked or held with no screen open, uses the held item (again every 4 ticks while held and not using). */
    public void handleKeybinds() {
        while (f_91066_.f_92092_.m_90859_()) {
            if (f_91080_ != null || f_91074_ == null) continue;
            m_91152_(f_91074_.m_7500_() ? new CreativeModeInventoryScreen(f_91074_) : new InventoryScreen(f_91074_));
        }
        if (rightClickDelay > 0) rightClickDelay--;
        KeyMapping use = f_91066_.f_92095_;
        boolean clicked = false;
        while (use.m_90859_()) clicked = true;
        if (f_91080_ != null || f_91074_ == null || f_91074_.m_6117_()) return;
        if (clicked || use.m_90857_() && rightClickDelay == 0) startUseItem();
    }

    private void startUseItem() {
        rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult r = f_91072_.m_233721_(f_91074_, hand);
            if (r == InteractionResult.SUCCESS || r == InteractionResult.CONSUME) return;
        }
    }

    /** What the game does each frame: the camera follows the camera entity's eye and f_91077_ becomes the block
     *  it looks at within {@code reach} blocks (a miss result when there is none). */
    public void pick(double reach) {
        Entity cam = m_91288_();
        if (cam == null || f_91073_ == null) {
            f_91077_ = null;
            return;
        }
        Vec3 eye = cam.m_20299_(1f);
        f_91063_.m_109153_().setPosition(eye);
        Vec3 end = eye.m_82549_(cam.m_20252_(1f).m_82490_(reach));
        f_91077_ = f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, cam));
    }

    public void m_91152_(Screen next) {
        Screen current = f_91080_;
        if (next != null && screenOpeningHook != null) {
            next = screenOpeningHook.apply(current, next);
            if (next == null || next == current) return;
        }
        if (current != null && current != next) {
            if (screenClosingHook != null) screenClosingHook.accept(current);
            current.m_7861_();
        }
        f_91080_ = next;
        screen = next;
        if (next != null) next.m_6574_(this, window.m_85445_(), window.m_85446_());
    }

    public Window m_91268_() {
        return window;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return TextureAtlasSprite::new;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public MobEffectTextureManager m_91306_() {
        return mobEffectTextures;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }
}
