// Stand-in for the Paper server API, which no reachable registry serves.
package org.bukkit.entity;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * A player online on the stand-in server, who also plays the game client with the keybind mod:
 * it records what it is sent, fills and clicks the dialog on its screen, and sends plugin messages.
 */
public final class Player extends CommandSender {

    public final List<Component> actionBars = new ArrayList<>();
    public final List<Map.Entry<String, byte[]>> pluginMessages = new ArrayList<>();
    public final List<Dialog> dialogs = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();
    /**
     * A new random id on every join, so a player who rejoins gets another one, while a real
     * player's id stays with the account.
     */
    private final UUID id = UUID.randomUUID();
    private final Server server;
    private Dialog dialog;

    public Player(Server server, String name, boolean op) {
        super(name, op);
        this.server = server;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        return server.getPlayerExact(getName()) == this;
    }

    public void sendActionBar(Component message) {
        actionBars.add(message);
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send on unregistered channel " + channel);
        }
        // No size limit is checked and the message is kept even when the client never registered
        // the channel, while Bukkit rejects oversized messages and drops those on channels the
        // client did not register.
        pluginMessages.add(Map.entry(channel, message));
    }

    public void showDialog(Dialog dialog) {
        this.dialog = dialog;
        dialogs.add(dialog);
        values.clear();
        dialog.base().inputs().forEach(input -> values.put(input.key(), input.initial()));
    }

    public void closeDialog() {
        dialog = null;
    }

    /** No inventory is ever open on the stand-in server. */
    public void closeInventory() {
    }

    /** The dialog on the screen, or null. */
    public Dialog getDialog() {
        return dialog;
    }

    /** Types text into an input of the dialog on screen; a toggle takes true or false. */
    public void fill(String key, String text) {
        DialogInput input = onScreen().base().inputs().stream()
                .filter(candidate -> candidate.key().equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No input " + key));
        values.put(key, input.initial() instanceof Boolean
                ? Boolean.valueOf(text)
                : text.substring(0, Math.min(text.length(), input.maxLength())));
    }

    /**
     * Clicks the button whose label is, or else starts with, the given text. The dialog closes; a
     * custom click sends the inputs' values and the button's tag to the server.
     */
    public void click(String label) {
        List<ActionButton> buttons = onScreen().type().buttons();
        ActionButton button = buttons.stream().filter(candidate -> plain(candidate.label()).equals(label)).findFirst()
                .or(() -> buttons.stream().filter(candidate -> plain(candidate.label()).startsWith(label)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("No button " + label));
        dialog = null;
        if (button.action() != null) {
            server.getPluginManager().callEvent(new PlayerCustomClickEvent(button.action().id(),
                    new PlayerGameConnection(this), new DialogResponseView(new HashMap<>(values)), button.action().additions()));
        }
    }

    /** The client mod sends a plugin message to the server. */
    public void sendToServer(String channel, byte[] message) {
        server.getMessenger().dispatchIncomingMessage(this, channel, message);
    }

    private Dialog onScreen() {
        if (dialog == null) {
            throw new IllegalStateException(getName() + " has no dialog on screen");
        }
        return dialog;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
