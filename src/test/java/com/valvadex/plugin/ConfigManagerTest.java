/*
 * Gives each test a fresh temporary data folder holding the loaded plugin. Checks ConfigManager's
 * name rules and its refusals, and what happens when config.yml can be neither written nor read.
 */
package com.valvadex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the dialogs rest on: action names, refused changes, and a config.yml that fails. */
class ConfigManagerTest {

    @TempDir
    Path dataFolder;
    ConfigManager config;

    @BeforeEach
    void start() throws Exception {
        // The manager comes from the loaded plugin and has already read the default config.yml
        // copied into the folder.
        config = ((KeybindPlugin) new Server().load(dataFolder.toFile())).getConfigManager();
    }

    @Test
    void actionNamesAreCheckedAndFormatted() {
        assertTrue(ConfigManager.isValidActionName("open_menu2"));
        assertTrue(ConfigManager.isValidActionName("a".repeat(32)));
        assertFalse(ConfigManager.isValidActionName("a".repeat(33)));
        assertFalse(ConfigManager.isValidActionName(""));
        assertFalse(ConfigManager.isValidActionName(null));
        assertFalse(ConfigManager.isValidActionName("open-menu"));
        assertTrue(ConfigManager.isReservedName("Reload"));
        assertFalse(ConfigManager.isReservedName("home"));
        assertEquals("Open Menu", config.formatDefaultName("open_menu"));
    }

    @Test
    void badChangesAreRefusedAndNotWritten() throws Exception {
        // A snapshot of the file, so the test can show that no refused change wrote to it.
        String before = Files.readString(dataFolder.resolve("config.yml"));
        assertEquals("Command is required.", config.saveAction(action(" ", 0)));
        assertEquals("Cooldown cannot be negative.", config.saveAction(action("home", -1)));
        assertEquals("Unknown action: home", config.deleteAction("home"));
        assertEquals("Global cooldown cannot be negative.", config.setGlobalCooldown(-1));
        assertEquals(before, Files.readString(dataFolder.resolve("config.yml")));
        // The default config holds no actions, and none of the refused saves added one.
        assertTrue(config.getActions().isEmpty());
    }

    @Test
    void failedWriteIsReportedAndUnreadableFileKeepsValues() throws Exception {
        assertNull(config.saveAction(action("home", 0)));
        Path file = dataFolder.resolve("config.yml");
        // A directory in place of the file makes both the writer and the reader fail with
        // IOException.
        Files.delete(file);
        Files.createDirectory(file);

        assertTrue(config.saveAction(action("jump", 0)).startsWith("Could not save config.yml"));
        // The failed save left the map as it was, so jump was never added.
        assertNull(config.getAction("jump"));
        config.reload();
        // home was saved before the break, and the failed reload kept it.
        assertEquals("home", config.getAction("home").getCommand());
    }

    /**
     * Every action built here is named home; only the command and cooldown vary.
     */
    private static ConfigManager.ActionConfig action(String command, long cooldown) {
        return new ConfigManager.ActionConfig("home", "Home", command, "", "", cooldown, false);
    }
}
