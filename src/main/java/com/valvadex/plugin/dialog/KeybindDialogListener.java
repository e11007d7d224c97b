/*
 * Handles custom click events from the admin keybind dialogs. It keeps only keybind-namespace
 * identifiers whose path starts with dialog/ and that come from in-game connections, and it moves
 * the work to the main thread. handle checks the keybind.admin permission, reads the list page and
 * action name from the form or the click's eventTag, and then dispatches on the identifier.
 * Navigation clicks open another KeybindDialogUi screen. Mutating clicks change config through
 * ConfigManager and call sendSyncToAll before opening the next screen; on failure, a notice is
 * opened that leads back to the originating screen. A capture click closes the dialog and hands a
 * KeyCaptureDraft to the key capture service.
 */
package com.valvadex.plugin.dialog;

import com.valvadex.plugin.ConfigManager;
import com.valvadex.plugin.KeyCaptureDraft;
import com.valvadex.plugin.KeybindPlugin;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Handles custom_click actions from the admin keybind dialogs. */
public final class KeybindDialogListener implements Listener {

    private final KeybindPlugin plugin;
    private final KeybindDialogUi ui;

    public KeybindDialogListener(KeybindPlugin plugin) {
        this.plugin = plugin;
        // One UI instance is shared by every click this listener handles.
        this.ui = new KeybindDialogUi(plugin);
    }

    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {
        Key id = event.getIdentifier();
        if (!"keybind".equals(id.namespace()) || !id.value().startsWith("dialog/")) {
            return;
        }
        // Connections that are not in-game have no Player to act on, so those clicks are ignored.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) {
            return;
        }

        Player player = connection.getPlayer();
        DialogResponseView view = event.getDialogResponseView();
        BinaryTagHolder tag = event.getTag();
        // The identifier, form view and tag are captured here, so config changes and dialog
        // opening run later on the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> handle(player, id, view, tag));
    }

    private void handle(Player player, Key id, DialogResponseView view, BinaryTagHolder tag) {
        // Permission is checked again for each click on the main thread, not only when the dialog
        // was opened.
        if (!player.isOnline() || !player.hasPermission("keybind.admin")) {
            player.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return;
        }

        // name may be null; the branches that need a name then fail their check, and the click
        // does nothing.
        int page = readPage(view, tag);
        String name = readName(view, tag);

        // Only the first matching identifier runs; an unrecognised identifier does nothing.
        if (id.equals(KeybindDialogUi.MENU)) {
            ui.openMenu(player, page);
        } else if (id.equals(KeybindDialogUi.ADD)) {
            ui.openAdd(player);
        } else if (id.equals(KeybindDialogUi.VIEW) && name != null) {
            ui.openView(player, name, page);
        } else if (id.equals(KeybindDialogUi.EDIT) && name != null) {
            ui.openEdit(player, name, page);
        } else if (id.equals(KeybindDialogUi.DELETE) && name != null) {
            ui.openDelete(player, name, page);
        } else if (id.equals(KeybindDialogUi.SETTINGS)) {
            ui.openSettings(player, page);
        } else if (id.equals(KeybindDialogUi.RELOAD)) {
            // Reload re-reads config and pushes it to every player, then reopens the menu on the
            // same page.
            plugin.getConfigManager().reload();
            plugin.getSyncSender().sendSyncToAll();
            player.sendMessage(Component.text("Keybind config reloaded and synced to all players!", NamedTextColor.GREEN));
            ui.openMenu(player, page);
        } else if (id.equals(KeybindDialogUi.CAPTURE)) {
            startCapture(player, view, tag, page, name);
        } else if (id.equals(KeybindDialogUi.CREATE)) {
            createAction(player, view);
        } else if (id.equals(KeybindDialogUi.SAVE) && name != null) {
            saveAction(player, name, view, page);
        } else if (id.equals(KeybindDialogUi.REMOVE) && name != null) {
            // deleteAction returns an error message, or null on success. On error no sync is sent,
            // and the notice leads back to the menu on the same page.
            String error = plugin.getConfigManager().deleteAction(name);
            if (error != null) {
                ui.openNotice(player, error, KeybindDialogUi.MENU, KeybindDialogUi.tag(null, page));
                return;
            }
            plugin.getSyncSender().sendSyncToAll();
            player.sendMessage(Component.text("Removed keybind \"" + name + "\".", NamedTextColor.GREEN));
            ui.openMenu(player, page);
        } else if (id.equals(KeybindDialogUi.SAVE_SETTINGS)) {
            saveSettings(player, view, page);
        }
    }

    private void startCapture(Player player, DialogResponseView view, BinaryTagHolder tag, int page, String name) {
        // The screen comes from the tag's quoted screen field. The name decides it only when that
        // field is absent or is not an enum constant.
        String screenName = extractQuoted(tag, "screen");
        KeyCaptureDraft.Screen screen = parseScreen(screenName, name);

        // Fall back to the raw name field when no valid name was read
        String draftName = name == null ? text(view, "name") : name;

        // EDIT keeps everything currently typed into the dialog; for VIEW the
        // saved action's values replace the form values.
        String display = text(view, "display");
        // Strips one leading slash, so "/spawn" becomes "spawn". The key is upper-cased with the
        // ROOT locale, avoiding locale-specific case rules.
        String command = text(view, "command").replaceFirst("^/", "");
        String defaultKey = text(view, "default_key").toUpperCase(Locale.ROOT);
        String permission = text(view, "permission");
        String cooldown = text(view, "cooldown");
        // Null when the view or the console value is missing; it becomes false when the draft is
        // built.
        Boolean console = view == null ? null : view.getBoolean("console");

        // If no saved action has this name, the form values are kept.
        if (screen == KeyCaptureDraft.Screen.VIEW && draftName != null) {
            ConfigManager.ActionConfig existing = plugin.getConfigManager().getAction(draftName);
            if (existing != null) {
                display = existing.getDisplayName();
                command = existing.getCommand();
                defaultKey = existing.getDefaultKey();
                permission = existing.getPermission();
                // The draft stores cooldown as text, so the saved long is converted here.
                cooldown = String.valueOf(existing.getCooldown());
                console = existing.isConsole();
            }
        }

        // If closeDialog throws anything, including a linkage error, the player's inventory is
        // closed instead.
        try {
            player.closeDialog();
        } catch (Throwable ignored) {
            player.closeInventory();
        }

        // A blank cooldown is replaced by the global cooldown; for example, an empty field with a
        // global value of 500 is stored as "500".
        plugin.getKeyCaptureService().request(player, new KeyCaptureDraft(
                screen,
                draftName,
                display,
                command,
                defaultKey,
                permission,
                cooldown.isEmpty() ? String.valueOf(plugin.getConfigManager().getGlobalCooldown()) : cooldown,
                console != null && console,
                page));
    }

    private static KeyCaptureDraft.Screen parseScreen(String screen, String name) {
        if (screen != null) {
            try {
                return KeyCaptureDraft.Screen.valueOf(screen.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // fall through to name-based default
            }
        }
        // The text is upper-cased first, so "view" parses as VIEW, while an unknown value such as
        // "foo" falls here. A non-empty name then gives EDIT, and null or empty gives ADD.
        return name != null && !name.isEmpty() ? KeyCaptureDraft.Screen.EDIT : KeyCaptureDraft.Screen.ADD;
    }

    /**
     * Checks run in order: empty name, then format or reserved name, then duplicate. Each failure
     * opens a notice leading back to the ADD screen at page 0.
     */
    private void createAction(Player player, DialogResponseView view) {
        String name = text(view, "name");
        if (name.isEmpty()) {
            ui.openNotice(player, "Action name is required.", KeybindDialogUi.ADD, KeybindDialogUi.tag(null, 0));
            return;
        }
        // Lower-casing before the checks makes "Fly" and "fly" the same action name.
        name = name.toLowerCase(Locale.ROOT);
        if (!ConfigManager.isValidActionName(name) || ConfigManager.isReservedName(name)) {
            ui.openNotice(player, "Use letters, numbers, or underscores. Reserved names: manage, add, list, reload…",
                    KeybindDialogUi.ADD, KeybindDialogUi.tag(null, 0));
            return;
        }
        if (plugin.getConfigManager().getAction(name) != null) {
            ui.openNotice(player, "An action named \"" + name + "\" already exists.",
                    KeybindDialogUi.ADD, KeybindDialogUi.tag(null, 0));
            return;
        }

        // With no existing action, a blank cooldown falls back to the global value and a missing
        // console value becomes false.
        ConfigManager.ActionConfig action = fromForm(name, view, null);
        String error = validateAndSave(action);
        if (error != null) {
            ui.openNotice(player, error, KeybindDialogUi.ADD, KeybindDialogUi.tag(null, 0));
            return;
        }

        // Reached only when saveAction returned null, so players are synced only after a
        // successful save.
        plugin.getSyncSender().sendSyncToAll();
        player.sendMessage(Component.text("Added keybind \"" + action.getDisplayName() + "\".", NamedTextColor.GREEN));
        ui.openMenu(player, 0);
    }

    private void saveAction(Player player, String name, DialogResponseView view, int page) {
        ConfigManager.ActionConfig existing = plugin.getConfigManager().getAction(name);
        if (existing == null) {
            ui.openNotice(player, "Unknown action: " + name, KeybindDialogUi.MENU, KeybindDialogUi.tag(null, page));
            return;
        }

        // Passing the saved action lets a blank cooldown or missing console value keep the saved
        // setting instead of the defaults.
        ConfigManager.ActionConfig action = fromForm(existing.getName(), view, existing);
        String error = validateAndSave(action);
        if (error != null) {
            ui.openNotice(player, error, KeybindDialogUi.EDIT, KeybindDialogUi.tag(existing.getName(), page));
            return;
        }

        plugin.getSyncSender().sendSyncToAll();
        player.sendMessage(Component.text("Updated keybind \"" + action.getDisplayName() + "\".", NamedTextColor.GREEN));
        // After a successful update, the detail screen opens for the saved name on the same page.
        ui.openView(player, existing.getName(), page);
    }

    private void saveSettings(Player player, DialogResponseView view, int page) {
        // Blank or non-numeric text gives null, for example "1.5" or "abc". Range rules are left
        // to setGlobalCooldown, whose error text is shown unchanged.
        Long cooldown = parseLong(text(view, "global_cooldown"));
        if (cooldown == null) {
            ui.openNotice(player, "Global cooldown must be a number (milliseconds).",
                    KeybindDialogUi.SETTINGS, KeybindDialogUi.tag(null, page));
            return;
        }

        String error = plugin.getConfigManager().setGlobalCooldown(cooldown);
        if (error != null) {
            ui.openNotice(player, error, KeybindDialogUi.SETTINGS, KeybindDialogUi.tag(null, page));
            return;
        }

        plugin.getSyncSender().sendSyncToAll();
        player.sendMessage(Component.text("Global cooldown set to " + cooldown + " ms.", NamedTextColor.GREEN));
        ui.openMenu(player, page);
    }

    /**
     * ConfigManager.saveAction returns an error message, or null once the action is saved.
     */
    private String validateAndSave(ConfigManager.ActionConfig action) {
        return plugin.getConfigManager().saveAction(action);
    }

    /**
     * A blank display name becomes formatDefaultName(name). Cooldown uses the parsed field, else
     * the existing value, else the global cooldown. Console uses the form value, else the existing
     * setting, else false.
     */
    private ConfigManager.ActionConfig fromForm(String name, DialogResponseView view,
                                                ConfigManager.ActionConfig existing) {
        ConfigManager config = plugin.getConfigManager();

        String display = text(view, "display");
        String command = text(view, "command").replaceFirst("^/", "");
        String defaultKey = text(view, "default_key").toUpperCase(Locale.ROOT);
        String permission = text(view, "permission");
        Long cooldown = parseLong(text(view, "cooldown"));
        Boolean console = view == null ? null : view.getBoolean("console");

        return new ConfigManager.ActionConfig(
                name,
                display.isEmpty() ? config.formatDefaultName(name) : display,
                command,
                defaultKey,
                permission,
                cooldown != null ? cooldown : (existing != null ? existing.getCooldown() : config.getGlobalCooldown()),
                console != null ? console : (existing != null && existing.isConsole()));
    }

    /**
     * A missing view or field becomes an empty string, and values are trimmed, so callers can call
     * isEmpty without a null check.
     */
    private static String text(DialogResponseView view, String key) {
        if (view == null) {
            return "";
        }
        String value = view.getText(key);
        return value == null ? "" : value.trim();
    }

    /**
     * Empty or malformed input, such as "12a", gives null instead of throwing; a signed value such
     * as "-5" parses.
     */
    private static Long parseLong(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // ----------------------------------------------------------------------
    // eventTag parsing. The needed fields are cut out of the tag's SNBT
    // string form ({key:"value"}) directly.
    // ----------------------------------------------------------------------

    /** Prefers the text field, falls back to the eventTag. */
    private static String readName(DialogResponseView view, BinaryTagHolder tag) {
        // A typed name is used only if it passes isValidActionName; otherwise the tag's quoted
        // name field is used, which may also be null.
        String fromView = text(view, "name");
        if (ConfigManager.isValidActionName(fromView)) {
            return fromView;
        }
        return extractQuoted(tag, "name");
    }

    private static int readPage(DialogResponseView view, BinaryTagHolder tag) {
        if (view != null) {
            // The form value is read as a float and truncated, so 2.7 becomes page 2; negative
            // values clamp to 0.
            Float page = view.getFloat("page");
            if (page != null) {
                return Math.max(0, page.intValue());
            }
        }

        // Without a form value, the tag's number is used; a missing or unparseable value gives
        // page 0.
        String raw = extractNumber(tag, "page");
        if (raw == null) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(raw));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String extractQuoted(BinaryTagHolder tag, String key) {
        if (tag == null) {
            return null;
        }
        String snbt = tag.string();
        String needle = key + ":\"";
        // Uses the first occurrence of the key followed by a colon and an opening quote, and
        // returns the text up to the next quote. For {name:"fly",page:2} and key name, this
        // returns "fly". A missing tag, key or closing quote gives null.
        int start = snbt.indexOf(needle);
        if (start < 0) {
            return null;
        }
        start += needle.length();
        int end = snbt.indexOf('"', start);
        return end < 0 ? null : snbt.substring(start, end);
    }

    private static String extractNumber(BinaryTagHolder tag, String key) {
        if (tag == null) {
            return null;
        }
        String snbt = tag.string();
        String needle = key + ":";
        int start = snbt.indexOf(needle);
        if (start < 0) {
            return null;
        }
        start += needle.length();
        int end = start;
        // Only digits and minus signs directly after the colon are collected, so for page:3b the
        // scan stops at b and returns "3".
        while (end < snbt.length() && (Character.isDigit(snbt.charAt(end)) || snbt.charAt(end) == '-')) {
            end++;
        }
        // When no digit follows the colon, as with a quoted value, the result is null.
        return end == start ? null : snbt.substring(start, end);
    }
}
