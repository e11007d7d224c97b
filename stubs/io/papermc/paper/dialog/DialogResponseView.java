// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.dialog;

import java.util.Map;

/** The values of a dialog's inputs when a button was clicked, by input id. */
public final class DialogResponseView {

    private final Map<String, Object> values;

    public DialogResponseView(Map<String, Object> values) {
        this.values = values;
    }

    public String getText(String key) {
        return values.get(key) instanceof String text ? text : null;
    }

    public Boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean value ? value : null;
    }

    public Float getFloat(String key) {
        return values.get(key) instanceof Float value ? value : null;
    }
}
