// Stand-in for net.minecraft.util.datafix.DataFixTypes: only what the mod calls.
package net.minecraft.util.datafix;

// Which data-fixer applies to saved data; the stand-in applies none.
public enum DataFixTypes {
    LEVEL,
    PLAYER,
    SAVED_DATA_COMMAND_STORAGE
}
