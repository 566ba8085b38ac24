// Stand-in for net.minecraft.world.item.SplashPotionItem: only what the mod calls.
package net.minecraft.world.item;

public class SplashPotionItem extends Item {
    public SplashPotionItem(Properties properties) {
        super(properties);
    }
}
