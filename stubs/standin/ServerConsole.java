// Stand-in for a Paper server console and the players' game clients, as no Paper server runs here.
package standin;

import com.valvadex.mod.common.network.KeybindPacketCodec;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Loads the plug-in from plugin.yml into a data folder (the first argument, else under target/),
 * then reads lines from standard input (a # starts a comment) and prints what each player was sent after each one:
 * join NAME [op | PERMISSION...], quit NAME, tick N, NAME /COMMAND, NAME set INPUT VALUE,
 * NAME click LABEL, NAME key KEY (the client mod's capture answer; cancel for ESC).
 */
public final class ServerConsole {

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Server server = new Server();
        server.load(new File(args.length > 0 ? args[0] : "target/server/plugins/Keybind"));
        System.out.println("Keybind loaded. Type: join admin op, then admin /keybind manage");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.replaceFirst("(^|\\s)#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split(" +", 3);
            try {
                run(server, words);
            } catch (RuntimeException | IOException exception) {
                System.out.println("! " + exception.getMessage());
            }
            server.getOnlinePlayers().forEach(ServerConsole::print);
        }
    }

    private static void run(Server server, String[] words) throws IOException {
        String second = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        if (words[0].equals("join")) {
            Player player = server.join(second, rest.equals("op"));
            if (!rest.isEmpty() && !rest.equals("op")) {
                player.permissions.addAll(List.of(rest.split(" +")));
            }
        } else if (words[0].equals("quit")) {
            server.quit(player(server, second));
        } else if (words[0].equals("tick")) {
            server.getScheduler().tick(Long.parseLong(second));
            return;
        } else if (second.startsWith("/")) {
            // A Paper console runs a typed command as the console itself; here each command runs
            // as the player the line names.
            server.dispatchCommand(player(server, words[0]), (second + " " + rest).substring(1));
        } else if (second.equals("set")) {
            String[] input = rest.split(" ", 2);
            player(server, words[0]).fill(input[0], input.length > 1 ? input[1] : "");
        } else if (second.equals("click")) {
            player(server, words[0]).click(rest);
        } else if (second.equals("key")) {
            player(server, words[0]).sendToServer("keybind:capture", KeybindPacketCodec.encodeAction(rest));
        } else {
            throw new IllegalArgumentException("Unknown line; README.md lists what can be typed.");
        }
        // A running server goes on ticking; one tick lets the plug-in's scheduled work run.
        server.getScheduler().tick(1);
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    private static void print(Player player) {
        String who = "[" + player.getName() + "] ";
        player.messages.forEach(message -> System.out.println(who + "chat: " + plain(message)));
        player.actionBars.forEach(message -> System.out.println(who + "action bar: " + plain(message)));
        for (Map.Entry<String, byte[]> message : player.pluginMessages) {
            System.out.println(who + message.getKey() + ": " + decode(message.getKey(), message.getValue()));
        }
        for (Dialog dialog : player.dialogs) {
            System.out.println(who + "dialog: " + plain(dialog.base().title()));
            dialog.base().body().forEach(body -> System.out.println("    " + plain(body.contents()).replace("\n", "\n    ")));
            for (DialogInput input : dialog.base().inputs()) {
                System.out.println("    input " + input.key() + " (" + plain(input.label()) + ") = " + input.initial());
            }
            for (ActionButton button : dialog.type().buttons()) {
                System.out.println("    button [" + plain(button.label()) + "]" + (button.action() == null ? " closes"
                        : " -> " + button.action().id().asString() + " " + button.action().additions().string()));
            }
        }
        player.messages.clear();
        player.actionBars.clear();
        player.pluginMessages.clear();
        player.dialogs.clear();
    }

    private static String decode(String channel, byte[] data) {
        try {
            return channel.equals("keybind:sync")
                    ? KeybindPacketCodec.decodeSync(data).toString()
                    : KeybindPacketCodec.decodeAction(data);
        } catch (IOException exception) {
            return data.length + " bytes that do not decode: " + exception.getMessage();
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
