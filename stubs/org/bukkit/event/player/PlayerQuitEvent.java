// Stand-in for the Paper server API, which no reachable registry serves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no quit message or reason, unlike Bukkit's.
 */
public final class PlayerQuitEvent {

    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
