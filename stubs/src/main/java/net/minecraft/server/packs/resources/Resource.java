// Stand-in for Minecraft's Resource: one found resource file that can be opened as a stream.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream m_215507_() throws IOException { return streamSupplier.get(); }
}
