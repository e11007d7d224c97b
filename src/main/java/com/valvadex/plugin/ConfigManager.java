/*
 * Keeps the keybind actions and the global cooldown read from config.yml, and applies changes to
 * them. reload parses the YAML into a fresh insertion-ordered map and swaps it in together with
 * the cooldown. saveAction, deleteAction and setGlobalCooldown first check their input and build a
 * changed copy. They then pass it to write, which dumps the whole file and replaces the in-memory
 * state only after the dump succeeds. Existing maps are never modified, only replaced by a new
 * one.
 */
package com.valvadex.plugin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Keybind actions and the global cooldown, kept in config.yml in the plugin's data folder. Every
 * change is written to the file at once and only kept when the write succeeds.
 */
public final class ConfigManager {

    /**
     * matches() must cover the whole name, so "open-menu" fails on the dash and 33 characters fail
     * on length.
     */
    private static final Pattern ACTION_NAME = Pattern.compile("[A-Za-z0-9_]{1,32}");
    /** Names taken by the manager itself, as the add dialog's notice lists them. */
    private static final Set<String> RESERVED_NAMES = Set.of("manage", "add", "list", "reload");

    private final KeybindPlugin plugin;
    private final File file;
    /**
     * Starts as an empty map so the getters work even if the first reload cannot read the file.
     */
    private Map<String, ActionConfig> actions = Map.of();
    /**
     * Stays 0 until a reload succeeds.
     */
    private long globalCooldown;

    public ConfigManager(KeybindPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "config.yml");
        // Copies the bundled config.yml into the data folder when none exists, so the first reload
        // has a file to read.
        plugin.saveDefaultConfig();
        reload();
    }

    /**
     * Reads config.yml again. A file that cannot be read or parsed is logged and the values loaded
     * before stay in use.
     */
    public void reload() {
        Map<?, ?> root;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            // A document whose top level is not a mapping counts as an empty map, which gives
            // global cooldown 0 and no actions. An empty file, which load returns as null, is one
            // such case.
            root = new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of();
        } catch (IOException | YAMLException exception) {
            plugin.getLogger().warning("Could not read config.yml: " + exception.getMessage());
            // Returning here leaves actions and globalCooldown as they were; the test that swaps
            // the file for a directory relies on this.
            return;
        }
        // A missing or non-numeric value falls back to 0, and a fractional 1.5 is cut to 1 by
        // longValue.
        long global = number(root, "global_cooldown", 0);
        Map<String, ActionConfig> loaded = new LinkedHashMap<>();
        if (root.get("actions") instanceof Map<?, ?> section) {
            // Keys are turned into strings, so a YAML key 123 becomes "123". Names loaded here are
            // not checked against isValidActionName.
            section.forEach((key, value) -> {
                String name = String.valueOf(key);
                // An entry with no nested mapping, such as "jump: true", still loads with every
                // text field empty.
                Map<?, ?> entry = value instanceof Map<?, ?> map ? map : Map.of();
                String display = text(entry, "display");
                // Example: with global_cooldown 100 and a jump_up entry that sets only command and
                // default_key, this stores display "Jump Up", permission "", cooldown 100 and
                // console false. console is true only for the YAML boolean true, not the string
                // "true".
                loaded.put(name, new ActionConfig(
                        name,
                        display.isEmpty() ? formatDefaultName(name) : display,
                        text(entry, "command"),
                        text(entry, "default_key"),
                        text(entry, "permission"),
                        number(entry, "cooldown", global),
                        Boolean.TRUE.equals(entry.get("console"))));
            });
        }
        // A missing per-action cooldown took the global value at load time, so later
        // setGlobalCooldown calls do not change that action.
        actions = loaded;
        globalCooldown = global;
    }

    public Map<String, ActionConfig> getActions() {
        // The view wraps the map in place at the time of the call. Because changes swap in a new
        // map, a view taken earlier keeps showing the old one.
        return Collections.unmodifiableMap(actions);
    }

    /** Null when no action has this name. */
    public ActionConfig getAction(String name) {
        return actions.get(name);
    }

    public long getGlobalCooldown() {
        return globalCooldown;
    }

    /** Adds or replaces the action by its name. Null on success, else the message to show. */
    public String saveAction(ActionConfig action) {
        // Only the command and the cooldown are checked here. Name format, reserved names and
        // duplicates are not tested in this method.
        if (action.getCommand() == null || action.getCommand().isBlank()) {
            return "Command is required.";
        }
        if (action.getCooldown() < 0) {
            return "Cooldown cannot be negative.";
        }
        // Working on a copy lets write fail without touching the live map. An existing name keeps
        // its position and a new one goes last.
        Map<String, ActionConfig> updated = new LinkedHashMap<>(actions);
        updated.put(action.getName(), action);
        return write(updated, globalCooldown);
    }

    /** Null on success, else the message to show. */
    public String deleteAction(String name) {
        if (!actions.containsKey(name)) {
            return "Unknown action: " + name;
        }
        Map<String, ActionConfig> updated = new LinkedHashMap<>(actions);
        updated.remove(name);
        return write(updated, globalCooldown);
    }

    /** Null on success, else the message to show. */
    public String setGlobalCooldown(long cooldown) {
        if (cooldown < 0) {
            return "Global cooldown cannot be negative.";
        }
        // The current map is passed unchanged; write only reads it.
        return write(actions, cooldown);
    }

    /** "open_menu" gives "Open Menu". */
    public String formatDefaultName(String name) {
        // Splits on underscores and drops empty pieces, so "__jump__up" gives "Jump Up". Only the
        // first letter of each word changes, so "open_MENU" gives "Open MENU", and a name of only
        // underscores gives "".
        return Arrays.stream(name.split("_"))
                .filter(word -> !word.isEmpty())
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    /** Letters, numbers and underscores, 1 to 32 of them. */
    public static boolean isValidActionName(String name) {
        return name != null && ACTION_NAME.matcher(name).matches();
    }

    public static boolean isReservedName(String name) {
        // Locale.ROOT keeps the lower-casing independent of the server's locale, so "Reload"
        // counts as reserved.
        return name != null && RESERVED_NAMES.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Writes every action in map order with all of its fields, cooldown included. An action whose
     * cooldown came from the global value therefore keeps that number in the file.
     */
    private String write(Map<String, ActionConfig> newActions, long newGlobalCooldown) {
        Map<String, Object> section = new LinkedHashMap<>();
        for (ActionConfig action : newActions.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("display", action.getDisplayName());
            entry.put("command", action.getCommand());
            entry.put("default_key", action.getDefaultKey());
            entry.put("permission", action.getPermission());
            entry.put("cooldown", action.getCooldown());
            entry.put("console", action.isConsole());
            section.put(action.getName(), entry);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("global_cooldown", newGlobalCooldown);
        root.put("actions", section);

        DumperOptions options = new DumperOptions();
        // Block style writes nested maps as indented lines rather than inline braces, the same
        // layout reload reads from a hand-edited file.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Opening the writer truncates the existing file. A directory at this path makes the open
        // fail, which the config test uses.
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(root, writer);
        } catch (IOException exception) {
            return "Could not save config.yml: " + exception.getMessage();
        }
        // Reached only after the dump finishes, so a failed write returns its message with the old
        // actions and cooldown still in effect.
        actions = newActions;
        globalCooldown = newGlobalCooldown;
        return null;
    }

    private static String text(Map<?, ?> map, String key) {
        Object value = map.get(key);
        // A missing key and an explicit YAML null both give "", and a number such as "default_key:
        // 5" becomes "5".
        return value == null ? "" : String.valueOf(value);
    }

    private static long number(Map<?, ?> map, String key, long fallback) {
        // A string such as "100" is not a Number and falls back.
        return map.get(key) instanceof Number value ? value.longValue() : fallback;
    }

    /** One keybind action as stored in config.yml. */
    public static final class ActionConfig {

        private final String name;
        private final String displayName;
        private final String command;
        private final String defaultKey;
        private final String permission;
        private final long cooldown;
        /**
         * Loaded as true only from the YAML boolean true.
         */
        private final boolean console;

        public ActionConfig(String name, String displayName, String command, String defaultKey,
                            String permission, long cooldown, boolean console) {
            this.name = name;
            this.displayName = displayName;
            this.command = command;
            this.defaultKey = defaultKey;
            this.permission = permission;
            this.cooldown = cooldown;
            this.console = console;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getCommand() {
            return command;
        }

        public String getDefaultKey() {
            return defaultKey;
        }

        public String getPermission() {
            return permission;
        }

        public long getCooldown() {
            return cooldown;
        }

        public boolean isConsole() {
            return console;
        }
    }
}
