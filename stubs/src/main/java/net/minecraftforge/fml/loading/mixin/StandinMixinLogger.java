// Stand-in for net.minecraftforge.fml.loading.mixin.StandinMixinLogger: Mixin's log, WARN and above to stderr.
package net.minecraftforge.fml.loading.mixin;

import java.util.Locale;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/** Prints WARN, ERROR and FATAL to stderr; -Dstandin.mixin.log=info|debug|trace lowers the threshold (still stderr). */
public class StandinMixinLogger extends LoggerAdapterAbstract {
    private static final Level THRESHOLD = threshold();

    public StandinMixinLogger(String id) {
        super(id);
    }

    private static Level threshold() {
        try {
            return Level.valueOf(System.getProperty("standin.mixin.log", "warn").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown level name falls back to WARN instead of failing.
            return Level.WARN;
        }
    }

    private static boolean enabled(Level level) {
        // Levels are compared by ordinal, so a WARN threshold also lets the more severe ERROR and
        // FATAL through.
        return level.ordinal() <= THRESHOLD.ordinal();
    }

    @Override
    public String getType() {
        return "Standin stderr logger";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t.getClass().getName() + ": " + t.getMessage(), t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        if (!enabled(level)) return;
        FormattedMessage formatted = new FormattedMessage(message, params);
        print(level, formatted.getMessage(), formatted.hasThrowable() ? formatted.getThrowable() : null);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (enabled(level)) print(level, message, t);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t.getClass().getName() + ": " + t.getMessage(), t);
        return t;
    }

    private void print(Level level, String message, Throwable t) {
        synchronized (System.err) {
            System.err.println("[" + getId() + "/" + level + "] " + message);
            if (t != null) t.printStackTrace(System.err);
        }
    }
}
