// Stand-in for the Paper server API, which no reachable registry serves.
package org.bukkit.command;

/** A command declared in plugin.yml. */
public final class Command {

    private final String usage;

    public Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }
}
