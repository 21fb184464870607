// Stand-in for Forge's mod loader: the game's own content, then the mod found by its mods.toml and @Mod class, its subscribers, mod-bus events and configs.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.tacz.guns.init.ModItems;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.SlotType;

public final class Loader {
    static final Logger LOG = LoggerFactory.getLogger("host");
    /** The mods the host itself stands in for. */
    private static final List<String> PROVIDED = List.of("minecraft", "forge", "tacz", "curios", "geckolib");
    private static final String MOD_MARKER = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String AUTO_CAP_MARKER = "Lnet/minecraftforge/common/capabilities/AutoRegisterCapability;";
    private static final String SUBSCRIBER_MARKER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private static boolean loaded;
    /** HUD overlays in drawing order: the vanilla ones, then those the mods registered. */
    static final List<NamedGuiOverlay> OVERLAYS = new ArrayList<>();
    static EntityRenderersEvent.RegisterRenderers renderers;

    private Loader() {
    }

    /** Loads the game and the mods once per JVM (registries and buses are global); each game start reads the configs. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        // The side is always set to CLIENT here, whereas Forge takes the physical side from how
        // the game was launched.
        FMLEnvironment.dist = Dist.CLIENT;
        LOG.info("Game folder {}", FMLPaths.GAMEDIR.get());
        for (String id : PROVIDED) ModList.get().addLoaded(id);
        registerVanilla();
        ModItems.register();
        registerCuriosSlots();
        registerArmorModItems();
        for (VanillaGuiOverlay o : VanillaGuiOverlay.values()) OVERLAYS.add(o.type());

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        List<ModFile> mods = findMods(cl);
        for (ModFile m : mods) ModList.get().addLoaded(m.modId);
        for (ModFile m : mods) construct(m, cl);

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new ModelEvent.RegisterAdditional());
        renderers = post(modBus, new EntityRenderersEvent.RegisterRenderers());
        LOG.info("Entity renderers: {}, block entity renderers: {}", renderers.getEntityRenderers().keySet(),
                renderers.getBlockEntityRenderers().keySet().stream().map(BuiltInRegistries.BLOCK_ENTITY_TYPE::m_7981_).toList());
        LOG.info("Key mappings: {}", post(modBus, new RegisterKeyMappingsEvent()).getKeyMappings().size());
        // One shared mod bus serves every mod here, and RegisterGuiOverlaysEvent is posted again
        // for each mod with its namespace made active so that the overlays land under that mod.
        // Forge instead gives each mod its own mod event bus and dispatches each registration
        // event to every mod's bus in turn.
        for (ModFile m : mods) {
            ModLoadingContext.get().setActiveNamespace(m.modId);
            OVERLAYS.addAll(post(modBus, new RegisterGuiOverlaysEvent()).getOverlays());
        }
        LOG.info("GUI overlays: {}", OVERLAYS.stream().map(NamedGuiOverlay::id).toList());
        logRegistries();
    }

    private static <E extends Event> E post(IEventBus bus, E event) {
        bus.post(event);
        return event;
    }

    /** The values a TOML file holds, as dotted keys. */
    static Map<String, Object> values(Path toml) {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            flatten("", new TomlParser().parse(Files.readString(toml)), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static void flatten(String prefix, Config config, Map<String, Object> out) {
        for (Config.Entry e : config.entrySet()) {
            if (e.getValue() instanceof Config sub) flatten(prefix + e.getKey() + ".", sub, out);
            else out.put(prefix + e.getKey(), e.getValue());
        }
    }

    // ---- the game's own content ----

    private static void registerVanilla() {
        Item.class.getName();
        ItemStack.class.getName();
        if (Items.f_41852_ == null || Blocks.STONE == null) throw new IllegalStateException("vanilla registries not ready");
        vanilla("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
        for (String s : new String[] {"stick", "iron_ingot", "gold_ingot", "diamond", "string", "leather", "gunpowder"}) {
            vanilla(s, new Item(new Item.Properties()));
        }
        vanilla("apple", food(4, 0.3f, false));
        vanilla("bread", food(5, 0.6f, false));
        vanilla("cooked_beef", food(8, 0.8f, false));
        vanilla("golden_apple", food(4, 1.2f, true));
        vanilla("enchanted_golden_apple", food(4, 1.2f, true));
        vanilla("iron_helmet", new ArmorItem(EquipmentSlot.HEAD, 2, new Item.Properties().stacksTo(1)));
        vanilla("iron_chestplate", new ArmorItem(EquipmentSlot.CHEST, 6, new Item.Properties().stacksTo(1)));
        vanilla("iron_leggings", new ArmorItem(EquipmentSlot.LEGS, 5, new Item.Properties().stacksTo(1)));
        vanilla("iron_boots", new ArmorItem(EquipmentSlot.FEET, 2, new Item.Properties().stacksTo(1)));
        vanilla("iron_sword", new SwordItem(new Item.Properties().stacksTo(1).durability(250)));
    }

    private static Item food(int nutrition, float saturation, boolean canAlwaysEat) {
        return new Item(new Item.Properties().food(new FoodProperties(nutrition, saturation, canAlwaysEat)));
    }

    private static void vanilla(String path, Item item) {
        BuiltInRegistries.ITEM.register(new ResourceLocation("minecraft", path), item);
    }

    /** The Curios slots the mod's code names: the carrier ("rigs") and its two plate slots. */
    private static void registerCuriosSlots() {
        CuriosApi.registerSlotType(new SlotType("rigs", 1, 10, icon("rigs"), false,
                idMatches("zerocontact", "rig", "vest", "carrier")));
        CuriosApi.registerSlotType(new SlotType("front_plate", 1, 11, icon("front_plate"), false, idMatches("zerocontact", "plate")));
        CuriosApi.registerSlotType(new SlotType("back_plate", 1, 12, icon("back_plate"), false, idMatches("zerocontact", "plate")));
    }

    /**
     * Items of the armor mod that the mod knows by id only: a plate carrier worn on the chest, a plate for its slots, and
     * a bandage used over 3 s whose tooltip says what it heals.
     */
    private static void registerArmorModItems() {
        BuiltInRegistries.ITEM.register(new ResourceLocation("zerocontact", "light_carrier"),
                new ArmorItem(EquipmentSlot.CHEST, 4, new Item.Properties().stacksTo(1)));
        BuiltInRegistries.ITEM.register(new ResourceLocation("zerocontact", "ceramic_plate"), new Item(new Item.Properties().stacksTo(1)));
        BuiltInRegistries.ITEM.register(new ResourceLocation("zerocontact", "bandage"), new Item(new Item.Properties().stacksTo(8)) {
            @Override
            public int m_8105_(ItemStack stack) {
                return 60;
            }

            @Override
            public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
                tooltip.add(Component.m_237113_("Health regeneration: 0.5 HP/s for 10 s"));
                tooltip.add(Component.m_237113_("Heal: 4 HP"));
            }
        });
    }

    private static ResourceLocation icon(String slot) {
        return new ResourceLocation("curios", "slot/empty_" + slot + "_slot");
    }

    /** Accepts items of the namespace whose path contains one of the words. */
    private static Predicate<ItemStack> idMatches(String namespace, String... words) {
        return stack -> {
            ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(stack.m_41720_());
            if (id == null || !id.m_135827_().equals(namespace)) return false;
            String path = id.m_135815_().toLowerCase(Locale.ROOT);
            for (String w : words) if (path.contains(w)) return true;
            return false;
        };
    }

    // ---- the mods ----

    private record ModFile(String modId, Path root, Config toml) {
    }

    /** Every META-INF/mods.toml on the class path: one entry per [[mods]] table. */
    private static List<ModFile> findMods(ClassLoader cl) {
        List<ModFile> out = new ArrayList<>();
        try {
            for (Enumeration<URL> en = cl.getResources("META-INF/mods.toml"); en.hasMoreElements(); ) {
                URL url = en.nextElement();
                Config toml;
                try (InputStream in = url.openStream()) {
                    toml = new TomlParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                Path root = rootOf(url);
                List<Config> mods = toml.get("mods");
                if (mods != null) for (Config m : mods) out.add(new ModFile(m.get("modId"), root, toml));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static Path rootOf(URL url) throws IOException {
        if ("jar".equals(url.getProtocol())) {
            return Paths.get(((JarURLConnection) url.openConnection()).getJarFileURL().getPath());
        }
        try {
            return Paths.get(url.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void construct(ModFile mod, ClassLoader cl) {
        // Only a dependency's mandatory flag and whether its mod id is loaded are checked here.
        // The versionRange, ordering and side entries are ignored, unlike Forge, which also
        // rejects a dependency outside its version range and sorts mods by their ordering
        // constraints.
        List<Config> deps = mod.toml.get("dependencies." + mod.modId);
        if (deps != null) for (Config d : deps) {
            String dep = d.get("modId");
            if (Boolean.TRUE.equals(d.get("mandatory")) && !ModList.get().isLoaded(dep)) {
                throw new IllegalStateException("Mod " + mod.modId + " needs " + dep + ", which is not loaded");
            }
        }
        // Classes are picked by searching their raw bytes for an annotation's type descriptor, so
        // any class whose bytes hold that text is listed, not only classes carrying the
        // annotation. Forge instead reads annotations from parsed class files during its mod file
        // scan.
        Map<String, List<String>> marked = scan(mod.root, MOD_MARKER, AUTO_CAP_MARKER, SUBSCRIBER_MARKER);
        for (String name : marked.get(AUTO_CAP_MARKER)) {
            CapabilityManager.register(load(name, cl));
            LOG.info("Capability registered: {}", name);
        }
        Class<?> modClass = null;
        for (String name : marked.get(MOD_MARKER)) {
            Mod ann = load(name, cl).getAnnotation(Mod.class);
            if (ann != null && ann.value().equals(mod.modId)) modClass = load(name, cl);
        }
        if (modClass == null) throw new IllegalStateException("No @Mod(\"" + mod.modId + "\") class under " + mod.root);
        ModLoadingContext.get().setActiveNamespace(mod.modId);
        try {
            modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", e.getCause() != null ? e.getCause() : e);
        }
        LOG.info("Constructed mod {} ({})", mod.modId, modClass.getName());
        List<Class<?>> subs = AutomaticEventSubscriber.inject(mod.modId, marked.get(SUBSCRIBER_MARKER), cl);
        LOG.info("Event subscribers of {}: {}", mod.modId, subs.size());
    }

    private static Class<?> load(String name, ClassLoader cl) {
        try {
            return Class.forName(name, false, cl);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Class names under a class-path root (folder or jar) whose bytes hold each marker. */
    private static Map<String, List<String>> scan(Path root, String... markers) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String m : markers) out.put(m, new ArrayList<>());
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        String rel = root.relativize(f).toString().replace('\\', '/');
                        if (rel.endsWith(".class")) match(rel, Files.readAllBytes(f), out);
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        JarEntry e = en.nextElement();
                        if (!e.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(e)) {
                            match(e.getName(), in.readAllBytes(), out);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static void match(String resource, byte[] bytes, Map<String, List<String>> out) {
        // ISO-8859-1 maps each byte to exactly one char, so the ASCII descriptors can be found
        // with String.contains without any decoding failing.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        String name = resource.substring(0, resource.length() - 6).replace('/', '.');
        for (Map.Entry<String, List<String>> e : out.entrySet()) if (text.contains(e.getKey())) e.getValue().add(name);
    }

    private static void logRegistries() {
        for (Registry<?> r : List.of(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.SOUND_EVENT)) {
            Map<String, Integer> byNamespace = new LinkedHashMap<>();
            for (ResourceLocation id : r.keySet()) byNamespace.merge(id.m_135827_(), 1, Integer::sum);
            LOG.info("Registry {}: {} entries {}", r.name(), r.size(), byNamespace);
        }
        for (SimpleChannel c : NetworkRegistry.getChannels()) {
            LOG.info("Channel {} (protocol {}): {} messages", c.getName(), c.getProtocolVersion(), c.messageCount());
        }
    }
}
