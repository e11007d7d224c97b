// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

/** A dialog as the client draws it: its base (title, body, inputs) and its type (buttons). */
public final class Dialog {

    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) {
        this.base = base;
        this.type = type;
    }

    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        value.accept(new RegistryBuilderFactory<>(builder));
        return new Dialog(builder.base(), builder.type());
    }

    public DialogBase base() {
        return base;
    }

    public DialogType type() {
        return type;
    }
}
