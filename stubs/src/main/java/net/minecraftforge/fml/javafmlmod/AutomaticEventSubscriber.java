// Stand-in for Forge's AutomaticEventSubscriber: registers @Mod.EventBusSubscriber classes on their bus for the current dist.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /** Registers the class's static listeners on its bus when FMLEnvironment.dist is among its sides; returns whether it did. */
    public static boolean register(Class<?> cls) {
        Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
        if (sub == null) return false;
        Dist current = FMLEnvironment.dist;
        for (Dist d : sub.value()) {
            if (d == current) {
                sub.bus().bus().get().register(cls);
                return true;
            }
        }
        return false;
    }

    /** Registers, in name order, those of the scanned classes (from the loader's scan of the mod file) that subscribe for modId. */
    public static List<Class<?>> inject(String modId, Collection<String> classNames, ClassLoader loader) {
        List<Class<?>> registered = new ArrayList<>();
        for (String name : new TreeSet<>(classNames)) {
            Class<?> cls;
            try {
                cls = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))) continue;
            if (register(cls)) registered.add(cls);
        }
        return registered;
    }
}
