// Stand-in for the Paper server API, which no reachable registry serves.
package org.bukkit.plugin;

/** What the server knows a plug-in by; JavaPlugin is the only kind here. */
public abstract class Plugin {
}
