/*
 * Sorts ore materials into named detection groups and a high-value set, all built once during
 * static initialisation from fixed enum sets.
 */
package de.torvavex.util;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;

/**
 * Shared helper to categorize ore materials into detection groups.
 */
public final class OreCategory {

    private OreCategory() {}

    private static final Set<Material> DIAMONDS = EnumSet.of(
        Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE
    );

    private static final Set<Material> EMERALDS = EnumSet.of(
        Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE
    );

    private static final Set<Material> ANCIENT_DEBRIS;
    private static final Set<Material> HIGH_VALUE;

    static {
        EnumSet<Material> s = EnumSet.noneOf(Material.class);
        // The constant is looked up by name, so a Material enum without it leaves this set empty
        // instead of failing class initialisation.
        try { s.add(Material.valueOf("ANCIENT_DEBRIS")); } catch (IllegalArgumentException ignored) {}
        ANCIENT_DEBRIS = s;

        // The union of the three groups, so isHighValue is true exactly when of() returns
        // something other than generic.
        EnumSet<Material> hv = EnumSet.noneOf(Material.class);
        hv.addAll(DIAMONDS);
        hv.addAll(EMERALDS);
        hv.addAll(ANCIENT_DEBRIS);
        HIGH_VALUE = hv;
    }

    /** Return a group name suitable for the detection tracker. */
    public static String of(Material mat) {
        // A null material falls through to generic, because EnumSet.contains returns false for
        // null.
        if (DIAMONDS.contains(mat)) return "diamond";
        if (ANCIENT_DEBRIS.contains(mat)) return "ancient_debris";
        if (EMERALDS.contains(mat)) return "emerald";
        return "generic";
    }

    /** Check if this material is a high-value target. */
    public static boolean isHighValue(Material mat) {
        return HIGH_VALUE.contains(mat);
    }
}
