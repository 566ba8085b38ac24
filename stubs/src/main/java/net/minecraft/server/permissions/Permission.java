// Stand-in for net.minecraft.server.permissions.Permission: only what the mod calls.
package net.minecraft.server.permissions;

public interface Permission {
    /** A permission granted to every source whose command level is at least {@code level}. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
