/*
 * Runs the plugin end to end through Server, which loads it into a temporary folder, lets players
 * join, dispatch commands, click dialog buttons, fill inputs and exchange plugin messages, and
 * advances scheduled tasks tick by tick. Each test drives the manage dialogs or the capture
 * channel the way a client would. It then checks the dialog on screen, the chat, config.yml, the
 * stored actions and the last keybind:sync payload. The helpers advance one tick after each click
 * or answer before the test looks at the result.
 */
package com.valvadex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvadex.mod.common.network.KeybindPacketCodec;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, run on the stand-in server as an admin's game client would run it. */
class KeybindPluginTest {

    @TempDir
    Path dataFolder;
    Server server;
    KeybindPlugin plugin;
    Player admin;

    @BeforeEach
    void start() throws Exception {
        server = new Server();
        plugin = (KeybindPlugin) server.load(dataFolder.toFile());
        // The second argument decides permission: admin has it, while the guest joined in the
        // refusal tests is told "No permission."
        admin = server.join("admin", true);
    }

    @Test
    void startLoadsDefaultConfigAndOpensChannels() {
        assertTrue(Files.exists(dataFolder.resolve("config.yml")));
        // 500 is the global cooldown from the default config.yml written on first start.
        assertEquals(500, plugin.getConfigManager().getGlobalCooldown());
        assertTrue(plugin.getConfigManager().getActions().isEmpty());
        assertTrue(server.getMessenger().isOutgoingChannelRegistered(plugin, "keybind:capture"));
        assertTrue(server.getMessenger().isOutgoingChannelRegistered(plugin, "keybind:sync"));
    }

    @Test
    void manageOpensSortedPagedMenu() {
        // Saved in reverse order, so the menu's order shows sorting rather than insertion. With
        // nine actions the first page holds eight and the ninth moves to page two.
        for (int i = 9; i >= 1; i--) {
            save("action" + i, "");
        }
        server.dispatchCommand(admin, "keybind manage");
        assertEquals("Keybind Manager", title(admin));
        assertEquals(List.of("Action1", "Action2", "Action3", "Action4", "Action5", "Action6", "Action7", "Action8",
                "Add Keybind", "Settings", "Reload & Sync", "Next page", "Close"), buttons(admin));

        click(admin, "Next page");
        assertEquals(List.of("Action9", "Add Keybind", "Settings", "Reload & Sync", "Previous page", "Close"),
                buttons(admin));
    }

    @Test
    void manageIsRefusedWithoutPermission() {
        Player guest = server.join("guest", false);
        CommandSender console = new CommandSender("CONSOLE", true);
        server.dispatchCommand(guest, "keybind manage");
        server.dispatchCommand(console, "keybind manage");
        // A bare /keybind fails the argument check, so the server answers with the usage text.
        server.dispatchCommand(admin, "keybind");

        assertEquals("No permission.", lastChat(guest));
        assertNull(guest.getDialog());
        assertEquals("Only players can open the keybind manager.", lastChat(console));
        assertEquals("/keybind manage", lastChat(admin));
    }

    @Test
    void viewShowsAction() {
        save("spawn", "H");
        openMenuAndClick("Spawn");
        assertEquals("Spawn", title(admin));
        // save uses the name as the command, so spawn shows as /spawn.
        assertTrue(body(admin).contains("Command: /spawn"));
        assertTrue(body(admin).contains("Default key: H"));
    }

    @Test
    void addSavesToConfigAndSyncs() throws Exception {
        openMenuAndClick("Add Keybind");
        // Mixed-case name, a slash in the command and a lower-case key. The assertions below
        // expect the name lower-cased, the slash dropped and the key upper-cased.
        admin.fill("name", "Open_Menu");
        admin.fill("command", "/menu");
        admin.fill("default_key", "m");
        click(admin, "Save");

        ConfigManager.ActionConfig action = plugin.getConfigManager().getAction("open_menu");
        assertEquals("Open Menu", action.getDisplayName());
        assertEquals("menu", action.getCommand());
        assertEquals("M", action.getDefaultKey());
        // No cooldown was entered, so the action takes the global 500.
        assertEquals(500, action.getCooldown());
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("open_menu:"));
        assertEquals("Added keybind \"Open Menu\".", lastChat(admin));
        assertEquals("open_menu", lastSync(admin).actions().get(0).name());
        assertEquals("Keybind Manager", title(admin));
    }

    @Test
    void addRefusesBadFormsWithNotice() {
        save("home", "");
        // "HOME" clashes with the saved home regardless of case, and "Manage" is refused as
        // reserved even though it is capitalised.
        Map<String, String> nameToNotice = Map.of(
                "", "Action name is required.",
                "bad name", "Use letters, numbers, or underscores. Reserved names: manage, add, list, reload…",
                "Manage", "Use letters, numbers, or underscores. Reserved names: manage, add, list, reload…",
                "HOME", "An action named \"home\" already exists.",
                "nocommand", "Command is required.");
        nameToNotice.forEach((name, notice) -> {
            openMenuAndClick("Add Keybind");
            admin.fill("name", name);
            admin.fill("command", name.equals("nocommand") ? "" : "spawn");
            click(admin, "Save");
            assertEquals(notice, body(admin), name);
            // Back returns to the add form, ready for the next name.
            click(admin, "Back");
            assertEquals("Add Keybind", title(admin));
        });
        // None of the refused forms was stored, so home is still the only action.
        assertEquals(List.of("home"), List.copyOf(plugin.getConfigManager().getActions().keySet()));
    }

    @Test
    void editKeepsNameAndOldCooldownWhenUnparsable() throws Exception {
        // Saved directly with cooldown 700, so the unparsable "abc" below must leave that value in
        // place.
        plugin.getConfigManager().saveAction(new ConfigManager.ActionConfig("home", "Home", "home", "H", "", 700, false));
        openMenuAndClick("Home");
        click(admin, "Edit");
        admin.fill("display", "Go Home");
        admin.fill("cooldown", "abc");
        admin.fill("console", "true");
        click(admin, "Save");

        ConfigManager.ActionConfig action = plugin.getConfigManager().getAction("home");
        assertEquals("Go Home", action.getDisplayName());
        assertEquals(700, action.getCooldown());
        assertTrue(action.isConsole());
        // Editing replaced home rather than adding a second entry.
        assertEquals(1, plugin.getConfigManager().getActions().size());
        assertEquals("Go Home", lastSync(admin).actions().get(0).displayName());
        assertEquals("Go Home", title(admin));
    }

    @Test
    void deleteRemovesAndSyncs() throws Exception {
        save("home", "H");
        openMenuAndClick("Home");
        // The first Delete opens the confirmation dialog; the second, clicked on that dialog,
        // removes the action.
        click(admin, "Delete");
        assertEquals("Delete Keybind", title(admin));
        click(admin, "Delete");

        assertNull(plugin.getConfigManager().getAction("home"));
        // The whole file is rewritten, so the name home appears nowhere in it.
        assertFalse(Files.readString(dataFolder.resolve("config.yml")).contains("home"));
        assertTrue(lastSync(admin).actions().isEmpty());
        assertEquals("Keybind Manager", title(admin));
    }

    @Test
    void settingsSetsGlobalCooldownOrGivesNotice() throws Exception {
        // A non-number and a negative value each leave a notice dialog titled "Keybind".
        for (String bad : List.of("abc", "-5")) {
            openMenuAndClick("Settings");
            admin.fill("global_cooldown", bad);
            click(admin, "Save");
            assertEquals("Keybind", title(admin), bad);
        }
        // No sync was sent for either refused value.
        assertTrue(admin.pluginMessages.isEmpty());

        // Back from the notice returns to the settings form.
        click(admin, "Back");
        admin.fill("global_cooldown", "250");
        click(admin, "Save");
        assertEquals(250, plugin.getConfigManager().getGlobalCooldown());
        assertEquals(250, lastSync(admin).globalCooldown());
    }

    @Test
    void reloadReadsHandEditedConfigAndSyncs() throws Exception {
        // Hand-written YAML with no display or cooldown, so reload must derive "Jump Up" and take
        // the global 100.
        Files.writeString(dataFolder.resolve("config.yml"),
                "global_cooldown: 100\nactions:\n  jump_up:\n    command: jump\n    default_key: SPACE\n");
        openMenuAndClick("Reload & Sync");

        ConfigManager.ActionConfig action = plugin.getConfigManager().getAction("jump_up");
        assertEquals("Jump Up", action.getDisplayName());
        assertEquals(100, action.getCooldown());
        assertEquals(new KeybindPacketCodec.SyncPacket(100, List.of(
                new KeybindPacketCodec.SyncAction("jump_up", "Jump Up", "SPACE", 100))), lastSync(admin));
        assertEquals("Keybind config reloaded and synced to all players!", lastChat(admin));
    }

    @Test
    void captureOnAddFormReopensWithKey() throws Exception {
        openMenuAndClick("Add Keybind");
        admin.fill("name", "home");
        // Pressing the button closes the dialog and sends "start" on keybind:capture.
        click(admin, "Press a key");
        assertNull(admin.getDialog());
        assertEquals("start", KeybindPacketCodec.decodeAction(lastMessage(admin, "keybind:capture")));

        // The answer reopens the add form with the key filled in and the typed name kept.
        answer(admin, "F6");
        assertEquals("Add Keybind", title(admin));
        assertEquals("F6", initial("default_key"));
        assertEquals("home", initial("name"));
    }

    @Test
    void captureCancelTimeoutAndQuitKeepOldKey() throws Exception {
        save("home", "H");
        openMenuAndClick("Home");
        click(admin, "Edit");
        click(admin, "Press a key");
        answer(admin, "cancel");
        assertEquals("Key capture cancelled.", lastChat(admin));
        assertEquals("H", initial("default_key"));

        click(admin, "Press a key");
        // After 299 ticks capture is still waiting with no dialog open. The 300th tick ends it
        // with the timeout message, and the form keeps the old key.
        server.getScheduler().tick(299);
        assertNull(admin.getDialog());
        server.getScheduler().tick(1);
        assertEquals("Key capture timed out. Type the key name, or update the Keybind client mod.", lastChat(admin));
        assertEquals("H", initial("default_key"));

        click(admin, "Press a key");
        // After the player quits, neither a late answer nor the full timeout opens a dialog.
        server.quit(admin);
        answer(admin, "J");
        server.getScheduler().tick(300);
        assertNull(admin.getDialog());
    }

    @Test
    void malformedCaptureAnswerIsLoggedAndLeftPending() {
        List<String> warnings = new ArrayList<>();
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        openMenuAndClick("Add Keybind");
        click(admin, "Press a key");
        // A length prefix of 5 with only one byte after it cannot be read, so the plugin logs a
        // warning.
        admin.sendToServer("keybind:capture", new byte[] {0, 5, 'a'});
        server.getScheduler().tick(1);

        assertEquals(List.of("Invalid capture packet from admin"), warnings);
        assertNull(admin.getDialog());
        // The bad answer did not end the capture; the timeout still reopens the add form.
        server.getScheduler().tick(300);
        assertEquals("Add Keybind", title(admin));
    }

    @Test
    void captureOnViewSavesKeyAndSyncs() throws Exception {
        save("home", "H");
        openMenuAndClick("Home");
        click(admin, "Press a key");
        // On the view screen the captured key is saved at once, written to the file and synced,
        // and then the view reopens.
        answer(admin, "J");

        assertEquals("J", plugin.getConfigManager().getAction("home").getDefaultKey());
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("default_key: J"));
        assertEquals("J", lastSync(admin).actions().get(0).defaultKey());
        assertEquals("Home", title(admin));
    }

    @Test
    void captureTagWithUnknownScreenFallsBackByName() throws Exception {
        save("home", "H");
        // A forged capture tag naming an unknown screen. With a name it falls back to the edit
        // form for that action, and without one to the add form. Neither answer changes the saved
        // key.
        forgeClick(admin, "dialog/capture", "{page:0,name:\"home\",screen:\"bogus\"}");
        answer(admin, "K");
        assertEquals("Edit home", title(admin));

        forgeClick(admin, "dialog/capture", "{page:0,screen:\"bogus\"}");
        answer(admin, "K");
        assertEquals("Add Keybind", title(admin));
        assertEquals("H", plugin.getConfigManager().getAction("home").getDefaultKey());
    }

    @Test
    void menuPageFromTagIsClamped() {
        for (int i = 1; i <= 9; i++) {
            save("action" + i, "");
        }
        // Page 5 is clamped to the last page, 2 of 2, and page -1 to the first.
        forgeClick(admin, "dialog/menu", "{page:5}");
        assertTrue(body(admin).contains("page 2/2"));
        forgeClick(admin, "dialog/menu", "{page:-1}");
        assertTrue(body(admin).contains("page 1/2"));
    }

    @Test
    void everyClickIsRefusedWithoutPermission() {
        Player guest = server.join("guest", false);
        // Even a forged click from a player without permission opens no dialog.
        forgeClick(guest, "dialog/menu", "{page:0}");
        assertEquals("No permission.", lastChat(guest));
        assertTrue(guest.dialogs.isEmpty());
    }

    private void save(String name, String key) {
        // Uses the name as the command and its formatted form as the display name, with no key,
        // permission or cooldown. The save must succeed.
        assertNull(plugin.getConfigManager().saveAction(new ConfigManager.ActionConfig(
                name, plugin.getConfigManager().formatDefaultName(name), name, key, "", 0, false)));
    }

    private void openMenuAndClick(String label) {
        server.dispatchCommand(admin, "keybind manage");
        click(admin, label);
    }

    private void click(Player player, String label) {
        player.click(label);
        server.getScheduler().tick(1);
    }

    /** A click as a client could send it, whatever dialog is on its screen. */
    private void forgeClick(Player player, String id, String tag) {
        // Builds the click event directly under the keybind namespace, with empty form values and
        // the given SNBT tag, whatever dialog is open.
        server.getPluginManager().callEvent(new PlayerCustomClickEvent(Key.key("keybind", id),
                new PlayerGameConnection(player), new DialogResponseView(Map.of()), BinaryTagHolder.binaryTagHolder(tag)));
        server.getScheduler().tick(1);
    }

    private void answer(Player player, String key) throws Exception {
        // Encoded the way the client mod sends its answer.
        player.sendToServer("keybind:capture", KeybindPacketCodec.encodeAction(key));
        server.getScheduler().tick(1);
    }

    private String title(Player player) {
        return plain(player.getDialog().base().title());
    }

    private String body(Player player) {
        // Reads only the first body element of the open dialog.
        return plain(player.getDialog().base().body().get(0).contents());
    }

    private List<String> buttons(Player player) {
        return player.getDialog().type().buttons().stream().map(button -> plain(button.label())).toList();
    }

    /**
     * Always reads the admin's open dialog and fails the test if no input has this key.
     */
    private Object initial(String input) {
        return admin.getDialog().base().inputs().stream()
                .filter(candidate -> candidate.key().equals(input)).findFirst().orElseThrow().initial();
    }

    private static String lastChat(CommandSender sender) {
        return plain(sender.messages.get(sender.messages.size() - 1));
    }

    private static byte[] lastMessage(Player player, String channel) {
        // reduce keeps the last matching message, and orElseThrow fails the test when the channel
        // received none.
        return player.pluginMessages.stream().filter(message -> message.getKey().equals(channel))
                .reduce((first, second) -> second).orElseThrow().getValue();
    }

    private static KeybindPacketCodec.SyncPacket lastSync(Player player) throws Exception {
        return KeybindPacketCodec.decodeSync(lastMessage(player, "keybind:sync"));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
