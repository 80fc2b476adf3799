// Stand-in for Minecraft 1.18.2 net.minecraft.client.Minecraft: the client singleton (player, level, open screen, font, options, window).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import host.RenderLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    /** Looks game resources (assets/&lt;namespace&gt;/&lt;path&gt;) up on the classpath. */
    public static final class ResourceManager {
        /** The resource, opened; throws when there is no such resource. */
        public Resource m_142591_(ResourceLocation id) throws IOException {
            URL url = Minecraft.class.getClassLoader().getResource("assets/" + id.m_135827_() + "/" + id.m_135815_());
            if (url == null) throw new FileNotFoundException(id.toString());
            return new Resource(url.openStream());
        }
    }

    private static Minecraft instance;

    /** The client's player: the same object as the integrated server's player. */
    public Player f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final File f_91069_;
    /** Host helper: the integrated server, once it runs. */
    public MinecraftServer singleplayerServer;

    private final Window window = new Window();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resourceManager = new ResourceManager();

    /** Host helper: creates the client, which becomes the singleton. */
    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public MinecraftServer m_91092_() {
        return singleplayerServer;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** Closes the open screen (removed) and opens the given one (init at the GUI size), or none for null. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = null;
        if (old != null) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.init(this, window.guiScaledWidth(), window.guiScaledHeight());
    }

    /**
     * Host helper: renders one frame of the open screen with the mouse at (mouseX, mouseY), starting a new
     * RenderLog frame, then posts ScreenEvent.DrawScreenEvent.Post. Does nothing without a screen.
     */
    public void renderFrame(int mouseX, int mouseY) {
        RenderLog.clear();
        Screen screen = f_91080_;
        if (screen == null) return;
        PoseStack pose = new PoseStack();
        screen.m_6305_(pose, mouseX, mouseY, 0f);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.DrawScreenEvent.Post(screen, pose, mouseX, mouseY));
    }

    /** Host helper: one client tick of the open screen. */
    public void tickScreen() {
        if (f_91080_ != null) f_91080_.tick();
    }
}
