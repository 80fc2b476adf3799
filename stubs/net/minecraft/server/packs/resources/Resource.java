// Stand-in for Minecraft 1.18.2 net.minecraft.server.packs.resources.Resource: an opened game resource, which its caller closes.
package net.minecraft.server.packs.resources;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class Resource implements Closeable {
    private final InputStream stream;

    public Resource(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
