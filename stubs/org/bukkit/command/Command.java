// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.command;

/**
 * A named command.
 */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Runs the command; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
