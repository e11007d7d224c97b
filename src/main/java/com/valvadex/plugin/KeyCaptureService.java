/*
 * Tracks at most one pending key capture per player in a concurrent map. request stores the draft,
 * sends a start packet on the keybind:capture channel and schedules a timeout. The client's reply
 * is decoded in onPluginMessageReceived and handed to complete on the main thread. complete,
 * timeout and quit each remove the map entry, so whichever runs first acts and the others find
 * nothing. Completion, cancel and timeout all call KeybindDialogs.resumeAfterCapture with the
 * draft, passing either the captured key or the draft's original key.
 */
package com.valvadex.plugin;

import com.valvadex.mod.common.network.KeybindPacketCodec;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

/**
 * Manages key capture requests over the keybind:capture plugin-message channel.
 * Completion or timeout resumes the admin dialog with the chosen default key.
 */
public final class KeyCaptureService implements PluginMessageListener, Listener {

    /**
     * Delay passed to runTaskLater, counted in server ticks.
     */
    private static final long TIMEOUT_TICKS = 300L; // 15 seconds

    private final KeybindPlugin plugin;
    /**
     * Keyed by player UUID. A second request for the same player overwrites the earlier draft, so
     * the earlier timeout's remove(id, draft) no longer matches.
     */
    private final Map<UUID, KeyCaptureDraft> pending = new ConcurrentHashMap<>();

    public KeyCaptureService(KeybindPlugin plugin) {
        this.plugin = plugin;
    }

    /** Asks the player's mod to capture one key, then reopen the dialog. */
    public void request(Player player, KeyCaptureDraft draft) {
        pending.put(player.getUniqueId(), draft);
        try {
            player.sendPluginMessage(plugin, "keybind:capture", KeybindPacketCodec.encodeAction("start"));
        } catch (IOException exception) {
            // The entry is dropped because the start packet never went out, so no reply or timeout
            // can act on it. The dialog reopens with the unchanged key.
            pending.remove(player.getUniqueId());
            player.sendMessage(Component.text("Could not start key capture.", NamedTextColor.RED));
            KeybindDialogs.resumeAfterCapture(player, plugin, draft, draft.defaultKey);
            return;
        }
        player.sendActionBar(Component.text("Press a key to set the default bind. ESC cancels.", NamedTextColor.YELLOW));
        // Fires once on the main thread; it does nothing if this capture already completed, was
        // replaced by a newer one, or the player quit.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> timeout(player.getUniqueId(), draft), TIMEOUT_TICKS);
    }

    public void complete(Player player, String keyName) {
        // Removing before acting makes completion happen once: a duplicate reply, or one arriving
        // after the timeout, finds null and is ignored.
        KeyCaptureDraft draft = pending.remove(player.getUniqueId());
        if (draft == null) {
            return;
        }

        // A null, empty or "cancel" reply (in any case) reopens the dialog with the draft's
        // original key rather than the reply.
        if (keyName == null || keyName.isEmpty() || "cancel".equalsIgnoreCase(keyName)) {
            player.sendMessage(Component.text("Key capture cancelled.", NamedTextColor.GRAY));
            KeybindDialogs.resumeAfterCapture(player, plugin, draft, draft.defaultKey);
            return;
        }

        player.sendMessage(Component.text("Captured key: " + keyName, NamedTextColor.GREEN));
        KeybindDialogs.resumeAfterCapture(player, plugin, draft, keyName);
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message) {
        if (!"keybind:capture".equals(channel)) {
            return;
        }

        String keyName;
        try {
            keyName = KeybindPacketCodec.decodeAction(message);
        } catch (IOException exception) {
            plugin.getLogger().warning("Invalid capture packet from " + player.getName());
            return;
        }

        // Resume the dialog on the main thread
        plugin.getServer().getScheduler().runTask(plugin, () -> complete(player, keyName));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // With the draft gone, a later reply or the scheduled timeout for this player finds
        // nothing.
        pending.remove(event.getPlayer().getUniqueId());
    }

    private void timeout(UUID playerId, KeyCaptureDraft draft) {
        // The two-argument remove succeeds only if this exact draft is still mapped to the player,
        // which is how stale timers are told apart.
        if (!pending.remove(playerId, draft)) {
            return;
        }
        Player player = plugin.getServer().getPlayer(playerId);
        // The player is looked up again because only the UUID was kept for the timer.
        if (player == null || !player.isOnline()) {
            return;
        }
        player.sendMessage(Component.text(
                "Key capture timed out. Type the key name, or update the Keybind client mod.",
                NamedTextColor.YELLOW));
        KeybindDialogs.resumeAfterCapture(player, plugin, draft, draft.defaultKey);
    }
}
