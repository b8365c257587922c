// Stand-in for the game server that loads plug-ins, written from what DirtPVP calls; not the real server.
// A console program: java org.bukkit.Server <plugin.jar>..., then one action a line on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** What the console was sent, in order. */
    public final List<String> consoleMessages = new ArrayList<>();
    /** Command lines run that no plug-in handles (the stand-in has no game commands). */
    public final List<String> ranCommands = new ArrayList<>();
    /** Every player that has joined, online or not, by name. */
    public final Map<String, Player> players = new LinkedHashMap<>();
    final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            consoleMessages.add(message);
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Command> commands = new HashMap<>();
    private final Set<String> notForOps = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public Server() {
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** Loads the plug-in whose plugin.yml the loader holds, with pluginsFolder/<name>/ as its data folder, and enables it. */
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
        FileConfiguration description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = FileConfiguration.load(in);
        }
        String name = description.getString("name", null);
        Map<String, Command> declared = new HashMap<>();
        ConfigurationSection commandSection = description.getConfigurationSection("commands");
        if (commandSection != null) {
            // Only command labels are registered here; the real server also registers the aliases
            // that plugin.yml lists.
            commandSection.getKeys(false).forEach(label -> declared.put(label, new Command()));
        }
        commands.putAll(declared);
        // Permission names hold dots, so they are read from the mapping itself, not by path.
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, settings) -> {
                // Here any permission not declared default false goes to ops only; the real server
                // gives default true to every player and default not op to non-ops.
                if (settings instanceof Map<?, ?> map && Boolean.FALSE.equals(map.get("default"))) {
                    notForOps.add(String.valueOf(permission));
                }
            });
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main", null), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), declared);
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    public void stop() {
        // Only onDisable is called here; when disabling a plug-in, the real server also cancels
        // its scheduled tasks and unregisters its listeners.
        plugins.forEach(JavaPlugin::onDisable);
    }

    /** Runs a command line (no slash): a plug-in command goes to its executor, any other is printed as run. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        // Lookup uses the bare first word only; the real command map also accepts a plug-in-name
        // prefix, such as dirtpvp:dirtpvp.
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            ranCommands.add(commandLine);
            System.out.println(sender.getName() + " ran /" + commandLine);
            return false;
        }
        // A false result from the executor is simply passed back here; the real server would also
        // send the sender the command's usage text.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs the server's ticks for that long, 20 a second. */
    public void waitSeconds(double seconds) throws InterruptedException {
        long start = System.nanoTime();
        for (long tick = 1; tick <= Math.round(seconds * 20); tick++) {
            long sleepNanos = start + tick * 50_000_000L - System.nanoTime();
            if (sleepNanos > 0) {
                Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L));
            }
            scheduler.tick();
        }
    }

    /** An online player by that name; any other name stands for a mob. */
    private Entity entity(String name) {
        Player player = players.get(name);
        return player != null && player.isOnline() ? player : new Entity(name);
    }

    /** Runs one console line and returns what came of it: the event fired, the completions offered, or null. */
    public Object handle(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+", 3);
        Player player = words.length > 1 ? players.get(words[1]) : null;
        Event event = null;
        switch (words[0]) {
            case "join" -> {
                player = players.computeIfAbsent(words[1], name -> new Player(name, notForOps));
                player.online = true;
                player.address = new InetSocketAddress(words.length > 2 ? words[2] : "127.0.0.1", 49152 + players.size());
                event = new PlayerJoinEvent(player);
            }
            case "quit" -> player.online = false;
            case "op" -> player.op = true;
            case "perm" -> player.permissions.add(words[2]);
            case "gamemode" -> player.gameMode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
            case "world" -> player.world = new World(words[2]);
            case "allowfly" -> player.setAllowFlight(true);
            case "fly" -> event = new PlayerToggleFlightEvent(player);
            case "damage" -> event = new EntityDamageEvent(player);
            case "hit" -> event = new EntityDamageByEntityEvent(entity(words[1]), entity(words[2]));
            case "shoot" -> event = new EntityDamageByEntityEvent(new Projectile(entity(words[1])), entity(words[2]));
            case "kill" -> {
                Player victim = players.get(words[2]);
                victim.killer = entity(words[1]) instanceof Player killer ? killer : null;
                event = new PlayerDeathEvent(victim);
            }
            case "cmd" -> event = new PlayerCommandPreprocessEvent(player, words[2]);
            case "tab" -> {
                String[] typed = line.substring(line.indexOf('/') + 1).split(" ", -1);
                Command command = commands.get(typed[0].toLowerCase(Locale.ROOT));
                List<String> completions = command == null ? List.of() : command.getTabCompleter()
                        .onTabComplete(player, command, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
                System.out.println(completions);
                return completions;
            }
            case "wait" -> waitSeconds(Double.parseDouble(words[1]));
            default -> dispatchCommand(console, line.trim());
        }
        if (event == null) {
            return null;
        }
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            System.out.println("(" + event.getClass().getSimpleName() + " cancelled)");
        } else if (event instanceof PlayerToggleFlightEvent && player.getAllowFlight()) {
            player.setFlying(!player.isFlying());
        } else if (event instanceof PlayerCommandPreprocessEvent command) {
            dispatchCommand(player, command.getMessage().substring(1));
        }
        return event;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        for (String jar : args) {
            URL url = new File(jar).toURI().toURL();
            server.load(new URLClassLoader(new URL[] {url}, Server.class.getClassLoader()), new File("plugins"));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
    }
}
