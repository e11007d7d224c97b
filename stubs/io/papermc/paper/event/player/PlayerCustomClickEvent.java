// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

/** Fired when a client clicks a button whose action is a custom click. */
public final class PlayerCustomClickEvent {

    private final Key identifier;
    private final PlayerCommonConnection connection;
    private final DialogResponseView view;
    private final BinaryTagHolder tag;

    public PlayerCustomClickEvent(Key identifier, PlayerCommonConnection connection, DialogResponseView view,
                                  BinaryTagHolder tag) {
        this.identifier = identifier;
        this.connection = connection;
        this.view = view;
        this.tag = tag;
    }

    public Key getIdentifier() {
        return identifier;
    }

    public PlayerCommonConnection getCommonConnection() {
        return connection;
    }

    public DialogResponseView getDialogResponseView() {
        return view;
    }

    public BinaryTagHolder getTag() {
        return tag;
    }
}
