/*
 * Immutable snapshot of an admin dialog's form values, plus the screen and list page they came
 * from. The capture service holds it while the client waits for a key press, and it is then used
 * to reopen that screen.
 */
package com.valvadex.plugin;

/**
 * Dialog-screen context held while waiting for a client key-capture response.
 */
public final class KeyCaptureDraft {

    public enum Screen {
        ADD,
        EDIT,
        /** Set the default key from the detail (preview) screen. */
        VIEW,
    }

    public final Screen screen;
    public final String name;
    public final String displayName;
    public final String command;
    public final String defaultKey;
    public final String permission;
    public final String cooldown;
    public final boolean console;
    /**
     * List page the reopened dialog returns to.
     */
    public final int page;

    public KeyCaptureDraft(Screen screen, String name, String displayName, String command,
                           String defaultKey, String permission, String cooldown, boolean console, int page) {
        this.screen = screen;
        this.name = name;
        this.displayName = displayName;
        this.command = command;
        this.defaultKey = defaultKey;
        this.permission = permission;
        this.cooldown = cooldown;
        this.console = console;
        this.page = page;
    }

    /**
     * All fields are final, so this builds a new draft that carries every value over and replaces
     * only the default key.
     */
    public KeyCaptureDraft withKey(String key) {
        return new KeyCaptureDraft(screen, name, displayName, command, key, permission, cooldown, console, page);
    }
}
