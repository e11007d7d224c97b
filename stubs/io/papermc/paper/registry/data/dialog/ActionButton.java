// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

/** A dialog button; one without an action only closes the dialog. */
public final class ActionButton {

    private final Component label;
    private final DialogAction action;

    private ActionButton(Component label, DialogAction action) {
        this.label = label;
        this.action = action;
    }

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    public Component label() {
        return label;
    }

    public DialogAction action() {
        return action;
    }

    public static final class Builder {

        private final Component label;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        /** Tooltips and widths are the client's drawing; the stand-in draws none. */
        public Builder tooltip(Component tooltip) {
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public Builder action(DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(label, action);
        }
    }
}
