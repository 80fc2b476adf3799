// Host launcher part: applies the mod's mixins with the real Mixin library, as Forge's mod
// launcher would, before any target class loads. Errors are collected and printed.
package host;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import hu.sellalix.companioncodex.mixin.MixinConnector;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class HostMixins {

    /** Errors met while applying mixins; empty when every mixin applied. */
    public static final List<Throwable> ERRORS = new ArrayList<>();
    /** Names of the classes that at least one mixin changed. */
    public static final List<String> TRANSFORMED = new ArrayList<>();

    private static boolean applied;

    private HostMixins() {}

    public static synchronized void apply() {
        if (applied) return;
        applied = true;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        new MixinConnector().connect();
        HostMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.transformerFactory.createTransformer();
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (name == null || loader == null || !name.startsWith("iskallia/")) return null;
                try {
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    if (out == bytes) return null;
                    synchronized (TRANSFORMED) { TRANSFORMED.add(dotted); }
                    return out;
                } catch (Throwable t) {
                    synchronized (ERRORS) { ERRORS.add(t); }
                    System.err.println("Mixin error in " + name + ": " + t);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
