// Stand-in for the Paper server API, which no reachable registry serves.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
