// Stand-in for net.minecraftforge.fml.loading.mixin.StandinMixinService: the Mixin service Forge's loader provides.
package net.minecraftforge.fml.loading.mixin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/** Plain-JVM Mixin service: classes come from the application class loader and its class path. */
@SuppressWarnings("deprecation")
public class StandinMixinService implements IMixinService, IClassProvider, IClassBytecodeProvider {
    /** Same setting as the stand-in's FMLEnvironment.dist: "client" or "server" (default). */
    public static final String DIST_PROPERTY = "standin.dist";

    /**
     * Serves Mixin on a plain JVM. Class lookup, resources and class bytes all come from the
     * system class loader, and the side follows -Dstandin.dist. Mixin hands its transformer
     * factory to offer, and MixinAgent reads it back through transformerFactory().
     */
    private static volatile IMixinTransformerFactory transformerFactory;
    private final ReEntranceLock lock = new ReEntranceLock(1);
    private final IContainerHandle primary = new ContainerHandleVirtual("standin");
    private final Map<String, ILogger> loggers = new ConcurrentHashMap<>();

    public static boolean isClient() {
        // Any value other than "client", after trimming and lower-casing, counts as server.
        return "client".equals(System.getProperty(DIST_PROPERTY, "server").trim().toLowerCase(Locale.ROOT));
    }

    static IMixinTransformerFactory transformerFactory() {
        return transformerFactory;
    }

    static ClassLoader loader() {
        return ClassLoader.getSystemClassLoader();
    }

    @Override public String getName() { return "Standin/" + (isClient() ? "client" : "server"); }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() { }
    @Override public Phase getInitialPhase() { return Phase.PREINIT; }
    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return primary; }
    /**
     * No mixin containers are offered, so configs come only from the agent argument, not from the
     * installed mod jars as under Forge's loader.
     */
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public String getSideName() { return isClient() ? "CLIENT" : "SERVER"; }
    @Override public CompatibilityLevel getMinCompatibilityLevel() { return null; }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return null; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) {
            transformerFactory = factory;
        }
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    @Override
    public ILogger getLogger(String name) {
        return loggers.computeIfAbsent(name, StandinMixinLogger::new);
    }

    // IClassProvider
    @Override
    public URL[] getClassPath() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException ignored) {
                // skip entries that are no path
            }
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    // IClassBytecodeProvider
    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        // runTransformers is ignored: the bytes come straight from the class path, so the node
        // always shows the class before any transformation. readerFlags is passed on to
        // ClassReader.
        byte[] bytes = classBytes(name);
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    /** The .class bytes of a class on the class path (dotted or slashed name), or null. */
    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
