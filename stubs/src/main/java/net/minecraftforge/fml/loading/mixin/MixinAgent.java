// Stand-in for net.minecraftforge.fml.loading.mixin.MixinAgent: the loader's part that applies the mod's mixins (a Java agent).
package net.minecraftforge.fml.loading.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

/**
 * -javaagent entry: boots Mixin with the stand-in service, adds the mixin configs (agent argument, comma separated;
 * default better_revive.mixins.json, read from the class path) and transforms classes as the JVM loads them.
 */
public final class MixinAgent implements ClassFileTransformer {
    /**
     * Applies mixins as a Java agent rather than inside the loader. premain boots Mixin, adds the
     * configs named by the agent argument, moves Mixin to the DEFAULT phase and installs this
     * object as a class file transformer. Each class a non-bootstrap loader loads after that
     * passes through Mixin's transformer, and any class Mixin generates for it is defined in the
     * same loader. Failures are recorded in failures() instead of stopping the JVM.
     */
    public static final String DEFAULT_CONFIG = "better_revive.mixins.json";
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "net/minecraftforge/fml/loading/mixin/"};
    private static final List<String> FAILURES = new CopyOnWriteArrayList<>();
    private static volatile boolean active;

    private final IMixinTransformer transformer;
    private final List<String> mixinPackages;
    private final Set<String> generated = ConcurrentHashMap.newKeySet();
    private Method defineClass;

    private MixinAgent(IMixinTransformer transformer, List<String> mixinPackages) {
        this.transformer = transformer;
        this.mixinPackages = mixinPackages;
    }

    /** True once premain has installed the transformer. */
    public static boolean isActive() {
        return active;
    }

    /** Every error Mixin raised while transforming (also printed to stderr). */
    public static List<String> failures() {
        return List.copyOf(FAILURES);
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            install(args, inst);
        } catch (Throwable t) {
            fail("Mixin agent could not start", t);
        }
    }

    private static void install(String args, Instrumentation inst) throws Exception {
        if (System.getProperty("mixin.service") == null) {
            System.setProperty("mixin.service", StandinMixinService.class.getName());
        }
        MixinBootstrap.init();
        List<String> configs = new ArrayList<>();
        for (String name : (args == null || args.isBlank() ? DEFAULT_CONFIG : args).split(",")) {
            if (name.isBlank()) continue;
            if (StandinMixinService.loader().getResource(name.trim()) == null) {
                fail("Mixin config " + name.trim() + " is not on the class path", null);
                continue;
            }
            configs.add(name.trim());
            Mixins.addConfiguration(name.trim());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        // gotoPhase is not public, so it is reached through reflection.
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformerFactory factory = StandinMixinService.transformerFactory();
        if (factory == null) throw new IllegalStateException("Mixin offered no transformer factory to the service");
        List<String> packages = new ArrayList<>();
        for (Config config : Mixins.getConfigs()) {
            String pkg = config.getConfig().getMixinPackage();
            if (pkg != null && !pkg.isEmpty()) packages.add(pkg.replace('.', '/') + (pkg.endsWith(".") ? "" : "/"));
        }
        MixinAgent agent = new MixinAgent(factory.createTransformer(), List.copyOf(packages));
        // generated classes are defined through ClassLoader.defineClass, so open java.lang to this module
        inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        // The transformer is registered without retransformation, so classes loaded before this
        // call never get their mixins.
        inst.addTransformer(agent, false);
        active = true;
    }

    private boolean skipped(String name) {
        for (String prefix : SKIPPED) if (name.startsWith(prefix)) return true;
        return generated.contains(name);
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // A redefinition, or a class from the bootstrap loader (null), passes unchanged; a null
        // return keeps the class's original bytes.
        if (loader == null || name == null || redefined != null || skipped(name)) return null;
        String dotted = name.replace('/', '.');
        try {
            byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
            if (out == null || out == bytes) return null;
            defineGenerated(loader, domain, out);
            return out;
        } catch (Throwable t) {
            fail("Mixin could not transform " + dotted + " (it loads unmixed)", t);
            return null;
        }
    }

    /** Defines classes Mixin generated for a transformed class: referenced, but with no .class on the class path. */
    private void defineGenerated(ClassLoader loader, ProtectionDomain domain, byte[] classBytes) throws Exception {
        ClassReader reader = new ClassReader(classBytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int i = 1; i < reader.getItemCount(); i++) {
            int offset = reader.getItem(i);
            if (offset == 0 || reader.readByte(offset - 1) != 7) continue; // CONSTANT_Class
            String name = reader.readUTF8(offset, buffer);
            if (name.startsWith("[")) {
                // An array descriptor such as "[[Lpkg/Foo;" becomes "pkg/Foo". A primitive array
                // such as "[I" has no 'L' and is skipped.
                int l = name.indexOf('L');
                if (l < 0) continue;
                name = name.substring(l + 1, name.length() - 1);
            }
            // A name whose .class is on the class path is left to the loader, so only classes
            // Mixin synthesizes reach transformClassBytes with null bytes.
            if (generated.contains(name) || name.startsWith("java/") || loader.getResource(name + ".class") != null) {
                continue;
            }
            String dotted = name.replace('/', '.');
            byte[] made = transformer.transformClassBytes(dotted, dotted, null);
            // The name is marked before recursing, so a class that names itself is defined once.
            // Classes it refers to are defined before it.
            if (made == null || !generated.add(name)) continue;
            defineGenerated(loader, domain, made);
            if (defineClass == null) {
                defineClass = ClassLoader.class.getDeclaredMethod("defineClass",
                        String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
                defineClass.setAccessible(true);
            }
            defineClass.invoke(loader, dotted, made, 0, made.length, domain);
        }
    }

    private static void fail(String message, Throwable t) {
        Throwable cause = t;
        while (cause instanceof java.lang.reflect.InvocationTargetException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        FAILURES.add(message + (cause != null ? ": " + cause : ""));
        synchronized (System.err) {
            System.err.println("[mixin-agent/ERROR] " + message);
            if (cause != null) cause.printStackTrace(System.err);
        }
    }
}
