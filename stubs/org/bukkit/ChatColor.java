// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit;

/**
 * Chat colour codes; each prints as the section sign followed by its code.
 */
public enum ChatColor {
    DARK_GRAY('8'),
    GOLD('6'),
    RED('c'),
    YELLOW('e'),
    GRAY('7'),
    WHITE('f'),
    GREEN('a'),
    RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
