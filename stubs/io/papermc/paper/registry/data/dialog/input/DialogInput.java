// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** A text input (initial text) or a toggle (initial true or false). */
public final class DialogInput {

    private final String key;
    private final Component label;
    private final Object initial;
    private final int maxLength;

    private DialogInput(String key, Component label, Object initial, int maxLength) {
        this.key = key;
        this.label = label;
        this.initial = initial;
        this.maxLength = maxLength;
    }

    public static Builder text(String key, Component label) {
        return new Builder(key, label, "");
    }

    public static Builder bool(String key, Component label) {
        return new Builder(key, label, false);
    }

    public String key() {
        return key;
    }

    public Component label() {
        return label;
    }

    public Object initial() {
        return initial;
    }

    public int maxLength() {
        return maxLength;
    }

    /**
     * One builder serves both kinds here, so a text input can take a boolean initial and a toggle
     * can take a string; Paper gives each kind its own builder, with only its own initial setter.
     */
    public static final class Builder {

        private final String key;
        private final Component label;
        private Object initial;
        private int maxLength = 32;

        private Builder(String key, Component label, Object initial) {
            this.key = key;
            this.label = label;
            this.initial = initial;
        }

        /** Widths are the client's drawing; the stand-in draws none. */
        public Builder width(int width) {
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder initial(boolean initial) {
            this.initial = initial;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(key, label, initial, maxLength);
        }
    }
}
