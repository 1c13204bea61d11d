// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.command;

/**
 * Anything that can send commands and receive messages.
 */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
