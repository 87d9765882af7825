// A stand-in for the server that hosts a plug-in: it loads the plug-in named by the plugin.yml
// on its class path, ticks 20 times a second and hands console lines to the plug-in's commands.
// The players on line are the names given on the command line.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads plugin.yml, enables the plug-in at construction and then runs only when tick() is called:
 * by main's loop every 50 ms, or by tests directly. Each tick drains queued console lines, which a
 * daemon thread fills from standard input. A line goes to onCommand() when plugin.yml declares its
 * first word. The server shuts down once input has ended and the queue is empty, and only then do
 * the scheduler's tasks stop.
 */
public class ConsoleServer implements Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Player> players = new ArrayList<>();
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private final CommandSender consoleSender = message -> System.out.println(message);
    private final Map<String, Object> commands;
    private final JavaPlugin plugin;
    private volatile boolean inputEnded;
    private boolean running = true;

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(args);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.type(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.inputEnded = true;
        });
        reader.setDaemon(true);
        reader.start();
        while (server.tick()) {
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    public ConsoleServer(String... playerNames) throws Exception {
        for (String name : playerNames) {
            players.add(new OnlinePlayer(name));
        }
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        commands = (Map<String, Object>) description.get("commands");
        // This must come before the plug-in is created so that Bukkit.getServer() already works
        // inside its constructor and onEnable().
        Bukkit.setServer(this);
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        File plugins = new File("plugins"); // the server's folder of plug-ins
        plugins.mkdir();
        plugin.init(new File(plugins, (String) description.get("name")));
        plugin.onEnable();
    }

    // a console line, handled at the next tick
    public void type(String line) {
        console.add(line);
    }

    // runs one tick; false once the server has stopped
    public boolean tick() {
        for (String line; running && (line = console.poll()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (commands.containsKey(words[0])) {
                plugin.onCommand(consoleSender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
            } else {
                System.out.println("Unknown command: " + words[0]);
            }
        }
        if (running && inputEnded && console.isEmpty()) {
            shutdown();
        }
        if (running) {
            scheduler.tick();
        }
        return running;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void broadcastMessage(String message) {
        System.out.println("[Broadcast] " + message);
    }

    @Override
    public Player[] getOnlinePlayers() {
        return players.toArray(new Player[0]);
    }

    @Override
    public void shutdown() {
        plugin.onDisable();
        running = false;
        System.out.println("Server stopped");
    }

    private final class OnlinePlayer implements Player {
        private final String name;

        OnlinePlayer(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }

        @Override
        public void kickPlayer(String message) {
            players.remove(this);
            System.out.println(name + " was kicked: " + message);
        }
    }
}
