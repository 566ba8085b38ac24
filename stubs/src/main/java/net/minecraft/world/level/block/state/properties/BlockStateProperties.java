// Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    private BlockStateProperties() {
    }
}
