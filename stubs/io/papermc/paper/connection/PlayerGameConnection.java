// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

public final class PlayerGameConnection extends PlayerCommonConnection {

    private final Player player;

    public PlayerGameConnection(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
