// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public final class DialogBody {

    private final Component contents;

    private DialogBody(Component contents) {
        this.contents = contents;
    }

    public static DialogBody plainMessage(Component contents) {
        return new DialogBody(contents);
    }

    public Component contents() {
        return contents;
    }
}
