// Stand-in for Minecraft's ResourceManager: finds assets by id (assets/<namespace>/<path>).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.net.URL;
import java.util.Optional;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);

    /** Looks the assets up on a class loader's classpath, as the mod jar's assets would be seen. */
    static ResourceManager classpath(ClassLoader loader) {
        return location -> {
            URL url = loader.getResource("assets/" + location.m_135827_() + "/" + location.m_135815_());
            return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
        };
    }
}
