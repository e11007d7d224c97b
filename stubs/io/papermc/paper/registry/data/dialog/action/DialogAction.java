// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

/** A custom click: the client sends the id and the tag back to the server. */
public final class DialogAction {

    private final Key id;
    private final BinaryTagHolder additions;

    private DialogAction(Key id, BinaryTagHolder additions) {
        this.id = id;
        this.additions = additions;
    }

    public static DialogAction customClick(Key id, BinaryTagHolder additions) {
        return new DialogAction(id, additions);
    }

    public Key id() {
        return id;
    }

    public BinaryTagHolder additions() {
        return additions;
    }
}
