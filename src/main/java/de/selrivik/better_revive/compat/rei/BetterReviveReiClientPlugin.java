package de.selrivik.better_revive.compat.rei;

import de.selrivik.better_revive.item.ModItems;

import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.plugin.common.displays.brewing.DefaultBrewingDisplay;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1856;
import net.minecraft.class_1935;

@Environment(EnvType.CLIENT)
public final class BetterReviveReiClientPlugin implements REIClientPlugin {
    @Override
    public void registerDisplays(DisplayRegistry registry) {
        // The arguments are base input, then ingredient, then output. These three steps must match
        // PotionBrewingMixin.
        registry.add(new DefaultBrewingDisplay(
                class_1856.method_8091(new class_1935[]{class_1802.field_8436}),
                class_1856.method_8091(new class_1935[]{class_1802.field_8463}),
                new class_1799(ModItems.REVIVE_POTION_1)
        ));
        registry.add(new DefaultBrewingDisplay(
                class_1856.method_8091(new class_1935[]{ModItems.REVIVE_POTION_1}),
                class_1856.method_8091(new class_1935[]{class_1802.field_20414}),
                new class_1799(ModItems.REVIVE_POTION_2)
        ));
        registry.add(new DefaultBrewingDisplay(
                class_1856.method_8091(new class_1935[]{ModItems.REVIVE_POTION_2}),
                class_1856.method_8091(new class_1935[]{class_1802.field_8894}),
                new class_1799(ModItems.REVIVE_POTION_3)
        ));
    }
}
