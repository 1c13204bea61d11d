// Stand-in for the Bukkit server API (no registry here serves it): only the materials in use.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Block materials.
 */
public enum Material {
    AIR,
    STONE,
    WATER,
    LAVA,
    GLASS,
    GLASS_PANE,
    DIAMOND_ORE,
    DEEPSLATE_DIAMOND_ORE,
    EMERALD_ORE,
    DEEPSLATE_EMERALD_ORE,
    ANCIENT_DEBRIS;

    public boolean isAir() {
        return this == AIR;
    }

    /** Whether the block fills its space and blocks sight: not air, liquids or glass. */
    public boolean isOccluding() {
        return switch (this) {
            case AIR, WATER, LAVA, GLASS, GLASS_PANE -> false;
            default -> true;
        };
    }

    public BlockData createBlockData() {
        return () -> this;
    }
}
