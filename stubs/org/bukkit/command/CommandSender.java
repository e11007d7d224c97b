// Stand-in for the Paper server API, which no reachable registry serves.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

/** Whoever runs a command; records each chat line it is sent. An op holds every permission. */
public class CommandSender {

    public final List<Component> messages = new ArrayList<>();
    public final Set<String> permissions = new HashSet<>();
    private final String name;
    private final boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        // Bukkit withholds from ops the permissions whose default is false; this check grants them
        // those too.
        return op || permissions.contains(permission);
    }

    public void sendMessage(Component message) {
        messages.add(message);
    }
}
