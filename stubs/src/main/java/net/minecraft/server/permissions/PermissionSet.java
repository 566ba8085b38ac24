// Stand-in for net.minecraft.server.permissions.PermissionSet: only what the mod calls.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;
    PermissionSet ALL_PERMISSIONS = permission -> true;

    boolean hasPermission(Permission permission);
}
