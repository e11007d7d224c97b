/*
 * Plugin entry point that creates the config, sync and capture services and connects them to the
 * server. onEnable builds ConfigManager first, which loads config.yml, then opens keybind:capture
 * and keybind:sync for sending and keybind:capture for receiving. KeyCaptureService acts as both
 * the message listener and an event listener. onCommand handles only /keybind manage, checks who
 * is asking, and hands an admin player to KeybindDialogs.openMenu.
 */
package com.valvadex.plugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class. Loads config.yml, opens the keybind:capture and keybind:sync channels to the
 * client mod, and serves /keybind manage.
 */
public final class KeybindPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private SyncSender syncSender;
    private KeyCaptureService keyCaptureService;

    @Override
    public void onEnable() {
        // ConfigManager reads config.yml in its constructor, so the settings are loaded before any
        // channel opens. SyncSender reads them later through getConfigManager.
        configManager = new ConfigManager(this);
        syncSender = new SyncSender(this);
        keyCaptureService = new KeyCaptureService(this);

        getServer().getMessenger().registerOutgoingPluginChannel(this, "keybind:capture");
        getServer().getMessenger().registerOutgoingPluginChannel(this, "keybind:sync");
        // The same KeyCaptureService receives capture answers here and server events through the
        // registration below.
        getServer().getMessenger().registerIncomingPluginChannel(this, "keybind:capture", keyCaptureService);
        getServer().getPluginManager().registerEvents(keyCaptureService, this);

        // Without the dialog API there is no listener, and /keybind manage says so.
        Listener dialogListener = KeybindDialogs.createListener(this);
        if (dialogListener != null) {
            getServer().getPluginManager().registerEvents(dialogListener, this);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other argument list returns false, so the server reports usage; the test expects
        // "/keybind manage" for a bare /keybind.
        if (args.length != 1 || !"manage".equalsIgnoreCase(args[0])) {
            return false;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can open the keybind manager.", NamedTextColor.RED));
        } else if (!player.hasPermission("keybind.admin")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
        } else if (!KeybindDialogs.openMenu(player, this)) {
            sender.sendMessage(Component.text("The keybind manager needs a server with the dialog API.", NamedTextColor.RED));
        }
        // Every manage attempt returns true, refused ones included, so no usage text follows the
        // red message.
        return true;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public SyncSender getSyncSender() {
        return syncSender;
    }

    public KeyCaptureService getKeyCaptureService() {
        return keyCaptureService;
    }
}
