package com.valvadex.plugin;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Facade for the decorated dialog UI. Every dialog-specific class loads from a
 * separate package (com.valvadex.plugin.dialog) and is reached only by
 * reflection, so if the dialog API is absent, only isSupported() does any
 * loading, which is safe on every version.
 */
public final class KeybindDialogs {

    private static final String DIALOG_CLASS = "io.papermc.paper.dialog.Dialog";
    private static final String UI_CLASS = "com.valvadex.plugin.dialog.KeybindDialogUi";
    private static final String LISTENER_CLASS = "com.valvadex.plugin.dialog.KeybindDialogListener";

    private KeybindDialogs() {
    }

    public static boolean isSupported() {
        try {
            Class.forName(DIALOG_CLASS);
            // The UI class is checked too, and LinkageError is caught, so an API that is present
            // but a UI that fails to link still reports unsupported.
            Class.forName(UI_CLASS);
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }

    /** Opens the action list. Returns false if the dialog API is unavailable. */
    public static boolean openMenu(Player player, KeybindPlugin plugin) {
        if (!isSupported()) {
            return false;
        }

        try {
            Class<?> uiClass = Class.forName(UI_CLASS);
            // A new UI instance is built on every call; nothing is cached between calls.
            Object ui = uiClass.getConstructor(KeybindPlugin.class).newInstance(plugin);
            // The menu always opens at page 0.
            uiClass.getMethod("openMenu", Player.class, int.class).invoke(ui, player, 0);
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Failed to open keybind dialog: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Reopens the dialog the draft came from with the captured key filled in.
     * No-op without support.
     */
    public static void resumeAfterCapture(Player player, KeybindPlugin plugin, KeyCaptureDraft draft, String key) {
        // Without dialog support or a draft there is nothing to reopen, and the key is not applied
        // anywhere.
        if (!isSupported() || draft == null) {
            return;
        }

        try {
            Class<?> uiClass = Class.forName(UI_CLASS);
            Object ui = uiClass.getConstructor(KeybindPlugin.class).newInstance(plugin);
            // The lookup needs this exact parameter list. A mismatch throws NoSuchMethodException,
            // which is only logged.
            uiClass.getMethod("resumeAfterCapture", Player.class, KeyCaptureDraft.class, String.class)
                    .invoke(ui, player, draft, key);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Failed to reopen keybind dialog after capture: " + exception.getMessage());
        }
    }

    /** Click listener for the dialog UI, or null if the dialog API is unavailable. */
    public static Listener createListener(KeybindPlugin plugin) {
        // Null tells the caller there is no listener to register.
        if (!isSupported()) {
            return null;
        }

        try {
            Class<?> listenerClass = Class.forName(LISTENER_CLASS);
            return (Listener) listenerClass.getConstructor(KeybindPlugin.class).newInstance(plugin);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Failed to register keybind dialog listener: " + exception.getMessage());
            return null;
        }
    }
}
