// Stand-in for net.minecraft.server.permissions.LevelBasedPermissionSet: only what the mod calls.
package net.minecraft.server.permissions;

public final class LevelBasedPermissionSet implements PermissionSet {
    public static final LevelBasedPermissionSet ALL = new LevelBasedPermissionSet(PermissionLevel.ALL);
    public static final LevelBasedPermissionSet MODERATOR = new LevelBasedPermissionSet(PermissionLevel.MODERATORS);
    public static final LevelBasedPermissionSet GAMEMASTER = new LevelBasedPermissionSet(PermissionLevel.GAMEMASTERS);
    public static final LevelBasedPermissionSet ADMIN = new LevelBasedPermissionSet(PermissionLevel.ADMINS);
    public static final LevelBasedPermissionSet OWNER = new LevelBasedPermissionSet(PermissionLevel.OWNERS);

    private final PermissionLevel level;

    private LevelBasedPermissionSet(PermissionLevel level) {
        this.level = level;
    }

    public static LevelBasedPermissionSet forLevel(PermissionLevel level) {
        return switch (level) {
            case ALL -> ALL;
            case MODERATORS -> MODERATOR;
            case GAMEMASTERS -> GAMEMASTER;
            case ADMINS -> ADMIN;
            case OWNERS -> OWNER;
        };
    }

    public PermissionLevel level() { return level; }

    @Override
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel required && level.isEqualOrHigherThan(required.level());
    }
}
