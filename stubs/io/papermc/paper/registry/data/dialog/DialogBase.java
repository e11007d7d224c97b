// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class DialogBase {

    private final Component title;
    private final List<DialogBody> body;
    private final List<DialogInput> inputs;

    private DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {
        this.title = title;
        this.body = body;
        this.inputs = inputs;
    }

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public Component title() {
        return title;
    }

    public List<DialogBody> body() {
        return body;
    }

    public List<DialogInput> inputs() {
        return inputs;
    }

    /**
     * Paper's builder also sets a pause flag, an after-action and an external title; this one
     * keeps only the title, body and inputs.
     */
    public static final class Builder {

        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        /** ESC is the client's; the stand-in client has no such key. */
        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, body, inputs);
        }
    }
}
