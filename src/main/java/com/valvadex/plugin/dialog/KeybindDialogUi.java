/*
 * Builds the Paper dialog screens for managing keybind actions: a paged menu, a details view, add
 * and edit forms, a delete confirmation, a settings form and a generic notice. Every button sends
 * a custom click whose key names the next step and whose SNBT payload carries the menu page, plus
 * an action name and screen where needed, so each follow-up screen can be reopened at the same
 * place. The key-capture flow passes a KeyCaptureDraft back into resumeAfterCapture, which either
 * refills the add or edit form with the captured key or, for the view screen, saves the key at
 * once and syncs players. No state is held beyond the plugin reference, and actions are read fresh
 * from the ConfigManager each time a screen opens.
 */
package com.valvadex.plugin.dialog;

import com.valvadex.plugin.ConfigManager;
import com.valvadex.plugin.KeyCaptureDraft;
import com.valvadex.plugin.KeybindPlugin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;

/**
 * Dialog UI for managing keybind actions. Requires Paper Dialog API.
 */
public final class KeybindDialogUi {

    /**
     * All click keys share this namespace. The keys are package-visible so other classes in this
     * package can match an incoming custom click against the screen it asks for.
     */
    static final String NAMESPACE = "keybind";
    static final Key MENU = Key.key(NAMESPACE, "dialog/menu");
    static final Key ADD = Key.key(NAMESPACE, "dialog/add");
    static final Key CREATE = Key.key(NAMESPACE, "dialog/create");
    static final Key VIEW = Key.key(NAMESPACE, "dialog/view");
    static final Key EDIT = Key.key(NAMESPACE, "dialog/edit");
    static final Key SAVE = Key.key(NAMESPACE, "dialog/save");
    static final Key DELETE = Key.key(NAMESPACE, "dialog/delete");
    static final Key REMOVE = Key.key(NAMESPACE, "dialog/remove");
    static final Key SETTINGS = Key.key(NAMESPACE, "dialog/settings");
    static final Key SAVE_SETTINGS = Key.key(NAMESPACE, "dialog/save_settings");
    static final Key RELOAD = Key.key(NAMESPACE, "dialog/reload");
    static final Key CAPTURE = Key.key(NAMESPACE, "dialog/capture");

    /**
     * Caps only the action buttons on a menu page. Add, Settings, Reload and up to two page
     * buttons are added on top, so a page holds at most 13 buttons.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Shared width for full-size buttons and for every text input, so the forms and menus line up.
     */
    private static final int BUTTON_WIDTH = 300;

    private final KeybindPlugin plugin;

    public KeybindDialogUi(KeybindPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sorts by lower-cased name with Locale.ROOT, so the order and page contents do not change
     * with the server's default locale.
     */
    public void openMenu(Player player, int page) {
        ConfigManager config = plugin.getConfigManager();
        List<ConfigManager.ActionConfig> actions = config.getActions().values().stream()
                .sorted(Comparator.comparing(a -> a.getName().toLowerCase(Locale.ROOT)))
                .toList();

        // Example: 17 actions give ceil(17/8) = 3 pages. With no actions ceil gives 0, and max
        // raises it to 1, so totalPages - 1 is never negative and the clamp below still works.
        int totalPages = Math.max(1, (int) Math.ceil(actions.size() / (double) PAGE_SIZE));
        // Clamps a stale or forged page into range. Page -2 becomes 0, and page 9 with 3 pages
        // becomes 2, which covers a menu that shrank after a delete.
        int currentPage = Math.min(Math.max(page, 0), totalPages - 1);
        int from = currentPage * PAGE_SIZE;
        // On the last of 3 pages with 17 actions, from is 16 and to is min(24, 17) = 17, giving
        // one button. With no actions both are 0 and the sublist is empty.
        int to = Math.min(from + PAGE_SIZE, actions.size());

        List<ActionButton> buttons = new ArrayList<>();
        for (ConfigManager.ActionConfig action : actions.subList(from, to)) {
            // A null or blank default key shows as "unset" in the tooltip, not as an empty gap.
            String keyLabel = action.getDefaultKey() != null && !action.getDefaultKey().isBlank()
                    ? action.getDefaultKey()
                    : "unset";
            // Each action button carries its name and the current page, so the view screen knows
            // what to show and its Back button returns to this page.
            buttons.add(button(
                    Component.text(action.getDisplayName(), NamedTextColor.AQUA),
                    Component.text(action.getName() + "  ·  " + keyLabel + "  ·  /" + action.getCommand(),
                            NamedTextColor.GRAY),
                    VIEW,
                    tag(action.getName(), currentPage)));
        }

        // The fixed buttons carry only the page, because they do not refer to one action.
        buttons.add(button(
                Component.text("Add Keybind", NamedTextColor.GREEN),
                Component.text("Create a new action"),
                ADD,
                tag(null, currentPage)));
        buttons.add(button(
                Component.text("Settings", NamedTextColor.GOLD),
                Component.text("Global cooldown"),
                SETTINGS,
                tag(null, currentPage)));
        buttons.add(button(
                Component.text("Reload & Sync", NamedTextColor.YELLOW),
                Component.text("Reload config.yml and sync players"),
                RELOAD,
                tag(null, currentPage)));

        // The page buttons resend MENU with the neighbouring page number and appear only when that
        // page exists.
        if (currentPage > 0) {
            buttons.add(button(Component.text("Previous page", NamedTextColor.GRAY), null, MENU, tag(null, currentPage - 1)));
        }
        if (currentPage < totalPages - 1) {
            buttons.add(button(Component.text("Next page", NamedTextColor.GRAY), null, MENU, tag(null, currentPage + 1)));
        }

        // Single-column layout. The Close button has no custom click, so pressing it sends nothing
        // back. The body pluralises the count, e.g. "1 keybind" but "3 keybinds".
        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Keybind Manager", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD))
                        .body(List.of(
                                DialogBody.plainMessage(Component.text(
                                        actions.size() + " keybind" + (actions.size() == 1 ? "" : "s")
                                                + "  ·  page " + (currentPage + 1) + "/" + totalPages
                                                + "  ·  click an action to edit",
                                        NamedTextColor.GRAY))))
                        .canCloseWithEscape(true)
                        .build())
                .type(DialogType.multiAction(buttons,
                        ActionButton.builder(Component.text("Close", NamedTextColor.RED)).width(150).build(),
                        1))));
    }

    /**
     * Starts a blank add form. Every text field is empty except the cooldown, which is prefilled
     * with the current global cooldown. Console is off and the page is 0, so Cancel leads to the
     * first menu page.
     */
    public void openAdd(Player player) {
        openAdd(player, new KeyCaptureDraft(
                KeyCaptureDraft.Screen.ADD,
                "",
                "",
                "",
                "",
                "",
                String.valueOf(plugin.getConfigManager().getGlobalCooldown()),
                false,
                0));
    }

    /**
     * Nulls in the draft become empty strings before they reach the inputs, and a blank cooldown
     * falls back to the global one. The tag has screen "add" and no name, since the name is still
     * being typed in the form.
     */
    public void openAdd(Player player, KeyCaptureDraft draft) {
        String keyHint = draft.defaultKey != null && !draft.defaultKey.isBlank()
                ? "Default key: " + draft.defaultKey + " — click Press a key to change it."
                : "Click Press a key, then press it on your keyboard.";
        player.showDialog(formDialog(
                "Add Keybind",
                "Action names are letters, numbers, and underscores only. " + keyHint,
                draft.name == null ? "" : draft.name,
                draft.displayName == null ? "" : draft.displayName,
                draft.command == null ? "" : draft.command,
                draft.defaultKey == null ? "" : draft.defaultKey,
                draft.permission == null ? "" : draft.permission,
                draft.cooldown != null && !draft.cooldown.isBlank()
                        ? draft.cooldown
                        : String.valueOf(plugin.getConfigManager().getGlobalCooldown()),
                draft.console,
                true,
                CREATE,
                tag(null, draft.page, "add")));
    }

    /**
     * A missing action, for example one deleted by someone else, gives a notice whose Back returns
     * to the menu page. The Press a key button tags screen "view" so the capture result is saved
     * directly and not sent through a form.
     */
    public void openView(Player player, String actionName, int page) {
        ConfigManager.ActionConfig action = plugin.getConfigManager().getAction(actionName);
        if (action == null) {
            openNotice(player, "Unknown action: " + actionName, MENU, tag(null, page));
            return;
        }

        // Optional fields go through blankToDash so empty values show as a dash. The cooldown is
        // labelled in milliseconds.
        Component body = Component.text()
                .append(line("Name", action.getName())).append(Component.newline())
                .append(line("Display", action.getDisplayName())).append(Component.newline())
                .append(line("Command", "/" + action.getCommand())).append(Component.newline())
                .append(line("Default key", blankToDash(action.getDefaultKey()))).append(Component.newline())
                .append(line("Permission", blankToDash(action.getPermission()))).append(Component.newline())
                .append(line("Cooldown", action.getCooldown() + " ms")).append(Component.newline())
                .append(line("Console", String.valueOf(action.isConsole())))
                .build();

        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text(action.getDisplayName(), NamedTextColor.AQUA, TextDecoration.BOLD))
                        .body(List.of(DialogBody.plainMessage(body)))
                        .canCloseWithEscape(true)
                        .build())
                .type(DialogType.multiAction(List.of(
                                button(Component.text("Press a key…", NamedTextColor.YELLOW),
                                        Component.text("Click, then press the key on your keyboard"), CAPTURE, tag(action.getName(), page, "view")),
                                button(Component.text("Edit", NamedTextColor.GREEN), null, EDIT, tag(action.getName(), page)),
                                button(Component.text("Delete", NamedTextColor.RED),
                                        Component.text("Remove this keybind"), DELETE, tag(action.getName(), page))),
                        ActionButton.builder(Component.text("Back", NamedTextColor.GRAY))
                                .width(150)
                                .action(DialogAction.customClick(MENU, tag(null, page)))
                                .build(),
                        2))));
    }

    /**
     * Turns the stored action into an EDIT draft. A null key or permission becomes an empty string
     * and the cooldown number becomes text, so the form can prefill them.
     */
    public void openEdit(Player player, String actionName, int page) {
        ConfigManager.ActionConfig action = plugin.getConfigManager().getAction(actionName);
        if (action == null) {
            openNotice(player, "Unknown action: " + actionName, MENU, tag(null, page));
            return;
        }
        openEdit(player, new KeyCaptureDraft(
                KeyCaptureDraft.Screen.EDIT,
                action.getName(),
                action.getDisplayName(),
                action.getCommand(),
                action.getDefaultKey() == null ? "" : action.getDefaultKey(),
                action.getPermission() == null ? "" : action.getPermission(),
                String.valueOf(action.getCooldown()),
                action.isConsole(),
                page));
    }

    /**
     * The title prefers the display name and falls back to the id. The name input is left out
     * (includeName false), so the id cannot be edited; it travels in the tag with screen "edit" so
     * SAVE knows which action to update.
     */
    public void openEdit(Player player, KeyCaptureDraft draft) {
        String keyHint = draft.defaultKey != null && !draft.defaultKey.isBlank()
                ? "Default key: " + draft.defaultKey + " — click Press a key to change it."
                : "Click Press a key, then press it on your keyboard.";
        player.showDialog(formDialog(
                "Edit " + (draft.displayName != null && !draft.displayName.isBlank() ? draft.displayName : draft.name),
                "ID: " + draft.name + " (cannot be changed). " + keyHint,
                draft.name,
                draft.displayName == null ? "" : draft.displayName,
                draft.command == null ? "" : draft.command,
                draft.defaultKey == null ? "" : draft.defaultKey,
                draft.permission == null ? "" : draft.permission,
                draft.cooldown,
                draft.console,
                false,
                SAVE,
                tag(draft.name, draft.page, "edit")));
    }

    /**
     * A null captured key is stored in the draft as an empty string. ADD and EDIT drafts reopen
     * their form with the other typed values kept. Any other screen is handled below as a direct
     * save from the view screen.
     */
    public void resumeAfterCapture(Player player, KeyCaptureDraft draft, String capturedKey) {
        KeyCaptureDraft updated = draft.withKey(capturedKey == null ? "" : capturedKey);
        if (draft.screen == KeyCaptureDraft.Screen.ADD) {
            openAdd(player, updated);
            return;
        }
        if (draft.screen == KeyCaptureDraft.Screen.EDIT) {
            openEdit(player, updated);
            return;
        }

        // The action is looked up again because it may have been removed while the player was
        // pressing a key.
        ConfigManager.ActionConfig existing = plugin.getConfigManager().getAction(draft.name);
        if (existing == null) {
            openNotice(player, "Unknown action: " + draft.name, MENU, tag(null, draft.page));
            return;
        }

        // Writes only when a non-blank key was captured and it differs from the stored one. For
        // example, capturing LEFT_BRACKET for an action already bound to LEFT_BRACKET skips the
        // save and sync and just reopens the view.
        if (capturedKey != null && !capturedKey.isBlank() && !capturedKey.equals(existing.getDefaultKey())) {
            // Copies every other field unchanged, so only the default key differs from the stored
            // action.
            ConfigManager.ActionConfig updatedAction = new ConfigManager.ActionConfig(
                    existing.getName(),
                    existing.getDisplayName(),
                    existing.getCommand(),
                    capturedKey,
                    existing.getPermission(),
                    existing.getCooldown(),
                    existing.isConsole());
            // saveAction returns an error message, or null on success. On error the notice's Back
            // returns to this action's view at the same page.
            String error = plugin.getConfigManager().saveAction(updatedAction);
            if (error != null) {
                openNotice(player, error, VIEW, tag(existing.getName(), draft.page));
                return;
            }
            // Players are synced only after a successful save, so a failed write pushes nothing.
            plugin.getSyncSender().sendSyncToAll();
        }
        // Reopening the view reads the action again, so it shows the newly saved key.
        openView(player, existing.getName(), draft.page);
    }

    /**
     * Only asks for confirmation. Delete sends REMOVE with the action name and page, and Cancel
     * sends VIEW to return to the details screen. Nothing is removed here.
     */
    public void openDelete(Player player, String actionName, int page) {
        ConfigManager.ActionConfig action = plugin.getConfigManager().getAction(actionName);
        if (action == null) {
            openNotice(player, "Unknown action: " + actionName, MENU, tag(null, page));
            return;
        }

        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Delete Keybind", NamedTextColor.RED, TextDecoration.BOLD))
                        .body(List.of(DialogBody.plainMessage(
                                Component.text("Remove \"" + action.getDisplayName() + "\" (" + action.getName()
                                        + ")? Players will lose this keybind on the next sync.",
                                NamedTextColor.GRAY))))
                        .canCloseWithEscape(true)
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.builder(Component.text("Delete", NamedTextColor.RED))
                                .tooltip(Component.text("This cannot be undone"))
                                .action(DialogAction.customClick(REMOVE, tag(action.getName(), page)))
                                .build(),
                        ActionButton.builder(Component.text("Cancel", NamedTextColor.GRAY))
                                .action(DialogAction.customClick(VIEW, tag(action.getName(), page)))
                                .build()))));
    }

    /**
     * The single text input is keyed "global_cooldown", the name its value is reported under when
     * Save sends SAVE_SETTINGS. Its eight-character limit matches the per-action cooldown field.
     * Back returns to the same menu page.
     */
    public void openSettings(Player player, int page) {
        long cooldown = plugin.getConfigManager().getGlobalCooldown();
        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Keybind Settings", NamedTextColor.GOLD, TextDecoration.BOLD))
                        .body(List.of(DialogBody.plainMessage(
                                Component.text("Minimum wait between any two keybind actions.", NamedTextColor.GRAY))))
                        .inputs(List.of(DialogInput.text("global_cooldown", Component.text("Global cooldown (ms)"))
                                .width(BUTTON_WIDTH)
                                .maxLength(8)
                                .initial(String.valueOf(cooldown))
                                .build()))
                        .canCloseWithEscape(true)
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.builder(Component.text("Save", NamedTextColor.GREEN))
                                .action(DialogAction.customClick(SAVE_SETTINGS, tag(null, page)))
                                .build(),
                        ActionButton.builder(Component.text("Back", NamedTextColor.GRAY))
                                .action(DialogAction.customClick(MENU, tag(null, page)))
                                .build()))));
    }

    /**
     * Generic one-button message. The caller picks the key and tag Back sends, which lets errors
     * return to either the menu or a specific action's view.
     */
    public void openNotice(Player player, String message, Key back, BinaryTagHolder tag) {
        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Keybind", NamedTextColor.YELLOW))
                        .body(List.of(DialogBody.plainMessage(Component.text(message, NamedTextColor.WHITE))))
                        .canCloseWithEscape(true)
                        .build())
                .type(DialogType.notice(
                        ActionButton.builder(Component.text("Back", NamedTextColor.GRAY))
                                .action(DialogAction.customClick(back, tag))
                                .build()))));
    }

    /**
     * Shared by the add and edit forms. The input keys name, display, command, default_key,
     * permission, cooldown and console are the names under which the entered values come back.
     * Each text input has its own length limit, such as 32 for names and keys and 256 for the
     * command.
     */
    private Dialog formDialog(String title, String description,
            String name, String displayName, String command, String defaultKey,
            String permission, String cooldown, boolean console,
            boolean includeName, Key submitAction, BinaryTagHolder submitTag) {
        List<DialogInput> inputs = new ArrayList<>();
        // Only the add form gets an editable name field; the edit form identifies the action
        // through the tag.
        if (includeName) {
            inputs.add(DialogInput.text("name", Component.text("Action name"))
                    .width(BUTTON_WIDTH).maxLength(32).initial(name).build());
        }
        inputs.add(DialogInput.text("display", Component.text("Display name"))
                .width(BUTTON_WIDTH).maxLength(48).initial(displayName).build());
        inputs.add(DialogInput.text("command", Component.text("Command (without /)"))
                .width(BUTTON_WIDTH).maxLength(256).initial(command).build());
        inputs.add(DialogInput.text("default_key", Component.text("Default key (e.g. LEFT_BRACKET)"))
                .width(BUTTON_WIDTH).maxLength(32).initial(defaultKey).build());
        inputs.add(DialogInput.text("permission", Component.text("Extra permission (optional)"))
                .width(BUTTON_WIDTH).maxLength(64).initial(permission).build());
        inputs.add(DialogInput.text("cooldown", Component.text("Cooldown (ms)"))
                .width(BUTTON_WIDTH).maxLength(8).initial(cooldown).build());
        inputs.add(DialogInput.bool("console", Component.text("Run as console"))
                .initial(console).build());

        // A null tag is replaced by {page:0}. All three buttons reuse the same tag, so capture,
        // save and cancel all see the same page, name and screen.
        BinaryTagHolder safeTag = submitTag == null ? tag(null, 0) : submitTag;
        // Press a key sends CAPTURE, Save sends the given submit key, and Cancel sends MENU.
        // Because Cancel reuses the form's tag, the menu reopens at the page stored there.
        return Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text(title, NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD))
                        .body(List.of(DialogBody.plainMessage(Component.text(description, NamedTextColor.GRAY))))
                        .inputs(inputs)
                        .canCloseWithEscape(true)
                        .build())
                .type(DialogType.multiAction(
                        List.of(
                                ActionButton.builder(Component.text("Press a key…", NamedTextColor.YELLOW))
                                        .tooltip(Component.text("Click this, then press the key on your keyboard"))
                                        .width(BUTTON_WIDTH)
                                        .action(DialogAction.customClick(CAPTURE, safeTag))
                                        .build(),
                                ActionButton.builder(Component.text("Save", NamedTextColor.GREEN))
                                        .width(BUTTON_WIDTH)
                                        .action(DialogAction.customClick(submitAction, safeTag))
                                        .build()),
                        ActionButton.builder(Component.text("Cancel", NamedTextColor.GRAY))
                                .width(150)
                                .action(DialogAction.customClick(MENU, safeTag))
                                .build(),
                        1)));
    }

    /**
     * Builds a full-width button that sends a custom click. Some callers pass a null tooltip, as
     * for the page buttons and Edit.
     */
    private static ActionButton button(Component label, Component tooltip, Key action, BinaryTagHolder tag) {
        return ActionButton.builder(label)
                .tooltip(tooltip)
                .width(BUTTON_WIDTH)
                .action(DialogAction.customClick(action, tag))
                .build();
    }

    /**
     * Shorthand for a tag with no screen entry.
     */
    static BinaryTagHolder tag(String name, int page) {
        return tag(name, page, null);
    }

    /**
     * Builds the click payload as SNBT text. A null or empty name or screen is left out. For
     * example, tag("fly", 2, "edit") gives {page:2,name:"fly",screen:"edit"}, and tag(null, 0)
     * gives {page:0}. The name is placed between quotes exactly as given.
     */
    static BinaryTagHolder tag(String name, int page, String screen) {
        StringBuilder snbt = new StringBuilder("{page:").append(page);
        if (name != null && !name.isEmpty()) {
            snbt.append(",name:\"").append(name).append('"');
        }
        if (screen != null && !screen.isEmpty()) {
            snbt.append(",screen:\"").append(screen).append('"');
        }
        return BinaryTagHolder.binaryTagHolder(snbt.append('}').toString());
    }

    /**
     * One "Label: value" row for the view screen, with the label in gray and the value in white.
     */
    private static Component line(String label, String value) {
        return Component.text(label + ": ", NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    /**
     * Null and blank both show as a dash, so missing optional values look the same.
     */
    private static String blankToDash(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }
}
