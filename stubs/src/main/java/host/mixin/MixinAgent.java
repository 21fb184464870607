// Stand-in for the mod loader's Mixin service: a Java agent that starts Mixin with the mods' configs and transforms their targets as they load.
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/** {@code -javaagent:<this jar>[=config.json,...]}; without arguments it applies {@code hdws.mixins.json}. */
public final class MixinAgent implements ClassFileTransformer {
    private final IMixinTransformer transformer;
    private final Set<String> targets;

    private MixinAgent(IMixinTransformer transformer, Set<String> targets) {
        this.transformer = transformer;
        this.targets = targets;
    }

    public static void premain(String args, Instrumentation inst) throws IOException {
        HostMixinService.instrumentation = inst;
        MixinBootstrap.init();
        // The host runs the client, with the integrated server in the same JVM.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : (args == null || args.isBlank() ? "hdws.mixins.json" : args).split(",")) {
            Mixins.addConfiguration(config.trim());
        }
        List<IMixinConfig> configs = Mixins.getConfigs().stream().map(Config::getConfig).toList();
        HostMixinService service = (HostMixinService) MixinService.getService();
        service.startDefaultPhase();
        IMixinTransformer transformer = service.createTransformer();
        // The first class through the transformer makes Mixin select and prepare the configs (a broken
        // required config fails here, at start); after that each config knows the classes it targets.
        try (InputStream self = MixinAgent.class.getResourceAsStream("MixinAgent.class")) {
            transformer.transformClassBytes(MixinAgent.class.getName(), MixinAgent.class.getName(), self.readAllBytes());
        }
        Set<String> targets = configs.stream().flatMap(c -> c.getTargets().stream()).collect(Collectors.toUnmodifiableSet());
        inst.addTransformer(new MixinAgent(transformer, targets));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null) return null;
        String name = className.replace('/', '.');
        if (!targets.contains(name)) return null;
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            // The JVM drops a transformer's exception silently and loads the class as it was.
            System.err.println("[mixin] Failed to apply mixins to " + name);
            t.printStackTrace();
            return null;
        }
    }
}
