// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.connection;

/** A player's connection in any phase; only PlayerGameConnection has a Player. */
public class PlayerCommonConnection {
}
