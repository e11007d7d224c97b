/*
 * Builds one keybind:sync payload from ConfigManager's current global cooldown and actions, and
 * sends the same bytes to every player online at that moment.
 */
package com.valvadex.plugin;

import com.valvadex.mod.common.network.KeybindPacketCodec;

import java.io.IOException;

import org.bukkit.entity.Player;

/**
 * Sends the current keybind config to every online player's client mod over keybind:sync.
 */
public final class SyncSender {

    private final KeybindPlugin plugin;

    public SyncSender(KeybindPlugin plugin) {
        this.plugin = plugin;
    }

    public void sendSyncToAll() {
        ConfigManager config = plugin.getConfigManager();
        byte[] packet;
        try {
            // Each action keeps only its name, display name, default key and cooldown, in the
            // config map's order. The command, permission and console flag are not sent.
            packet = KeybindPacketCodec.encodeSync(new KeybindPacketCodec.SyncPacket(
                    config.getGlobalCooldown(),
                    config.getActions().values().stream()
                            .map(action -> new KeybindPacketCodec.SyncAction(action.getName(),
                                    action.getDisplayName(), action.getDefaultKey(), action.getCooldown()))
                            .toList()));
        } catch (IOException exception) {
            // Only a string past writeUTF's 65535-byte limit gets here; nobody is synced.
            plugin.getLogger().warning("Could not encode keybind sync: " + exception.getMessage());
            return;
        }
        // The payload is encoded once before the loop. A player who joins after this call receives
        // nothing from it.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.sendPluginMessage(plugin, "keybind:sync", packet);
        }
    }
}
