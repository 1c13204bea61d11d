// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * The state of a block, as sent to clients.
 */
public interface BlockData {

    Material getMaterial();
}
