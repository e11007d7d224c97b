// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

/** The buttons a dialog shows, in order; the client lays them out. */
public final class DialogType {

    private final List<ActionButton> buttons;

    private DialogType(List<ActionButton> buttons) {
        this.buttons = buttons;
    }

    public static DialogType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        // The columns argument is ignored here, while Paper passes it to the client for the button
        // grid.
        List<ActionButton> buttons = new ArrayList<>(actions);
        if (exitAction != null) {
            buttons.add(exitAction);
        }
        return new DialogType(List.copyOf(buttons));
    }

    public static DialogType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new DialogType(List.of(yesButton, noButton));
    }

    public static DialogType notice(ActionButton action) {
        return new DialogType(List.of(action));
    }

    public List<ActionButton> buttons() {
        return buttons;
    }
}
