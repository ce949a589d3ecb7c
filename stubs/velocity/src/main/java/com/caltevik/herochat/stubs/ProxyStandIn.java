/*
 * Stand-in for the Velocity proxy and the backend servers behind it, which can't be had here. It
 * loads each plug-in that a velocity-plugin.json on its classpath names, as Velocity would: Guice
 * builds the main class with this proxy, an SLF4J logger and plugins/<id> as data directory, and
 * every event goes to the plug-in's @Subscribe methods for its type. It is driven from standard
 * input, one command a line (see README.md), and prints what players and backends receive. The
 * tests use it as their host.
 */
package com.caltevik.herochat.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State lives in the servers and players maps, keyed by lower-case name, and in the registered
 * channels and commands; handle routes each input line to login, connect, message or run, and each
 * of those ends in fire. Events only reach plug-ins that start has already built. stop fires
 * ProxyShutdownEvent once, guarded by stopped, and only then shuts the scheduler down.
 */
public final class ProxyStandIn implements ProxyServer, ProxyConfig, ChannelRegistrar, CommandManager, Scheduler {
    private static final ChannelIdentifier HEROCHAT = MinecraftChannelIdentifier.from("herochat:network");
    private final Path pluginsDirectory;
    private final Map<String, Backend> servers = new LinkedHashMap<>();
    private final Map<String, Member> players = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Object> plugins = new ArrayList<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "proxy-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            say("console sees: " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    };
    private volatile boolean stopped;

    /** Each server is name:maxPlayers, such as lobby:100. */
    public ProxyStandIn(Path pluginsDirectory, String... servers) {
        this.pluginsDirectory = pluginsDirectory;
        for (String server : servers) {
            String[] parts = server.split(":");
            this.servers.put(parts[0].toLowerCase(Locale.ROOT), new Backend(parts[0], Integer.parseInt(parts[1])));
        }
    }

    public static void main(String[] args) throws Exception {
        ProxyStandIn proxy = new ProxyStandIn(Path.of("plugins"), args);
        proxy.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !proxy.stopped && (line = input.readLine()) != null; ) {
            proxy.handle(line);
        }
        proxy.stop();
        System.exit(0);
    }

    public void start() throws IOException, ClassNotFoundException {
        Enumeration<URL> descriptors = getClass().getClassLoader().getResources("velocity-plugin.json");
        while (descriptors.hasMoreElements()) {
            JsonObject descriptor;
            try (Reader reader = new InputStreamReader(descriptors.nextElement().openStream(), StandardCharsets.UTF_8)) {
                descriptor = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = descriptor.get("id").getAsString();
            Class<?> main = Class.forName(descriptor.get("main").getAsString());
            plugins.add(Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDirectory.resolve(id));
            }).getInstance(main));
        }
        fire(new ProxyInitializeEvent());
    }

    public List<Object> plugins() {
        return plugins;
    }

    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            fire(new ProxyShutdownEvent());
            executor.shutdownNow();
        }
    }

    /** Carries out one command line; one it cannot carry out prints why. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "login" -> login(words[1], server(words[2]));
                case "move" -> connect(player(words[1]), server(words[2]));
                case "quit" -> {
                    Member player = player(words[1]);
                    players.remove(player.name.toLowerCase(Locale.ROOT));
                    fire(new DisconnectEvent(player));
                }
                case "backend" -> {
                    Backend server = server(words[1]);
                    Member carrier = (Member) server.getPlayersConnected().stream().findFirst().orElseThrow(
                            () -> new IllegalArgumentException("nobody is on " + server.info.getName() + " to carry the message"));
                    message(new Connection(carrier, server), words[2]);
                }
                case "client" -> message(player(words[1]), words[2]);
                case "run" -> run("console".equals(words[1]) ? console : player(words[1]), words[2]);
                case "down", "up" -> server(words[1]).up = words[0].equals("up");
                case "stop" -> stop();
                case "" -> { }
                default -> say("unknown command: " + words[0]
                        + " (login, move, quit, backend, client, run, down, up, stop)");
            }
        } catch (ArrayIndexOutOfBoundsException missing) {
            say("missing arguments: " + line);
        } catch (IllegalArgumentException refused) {
            say(refused.getMessage());
        } catch (RuntimeException failure) {
            say("failed: " + failure);
        }
    }

    private void login(String name, Backend server) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Member player = new Member(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        players.put(name.toLowerCase(Locale.ROOT), player);
        say(name + " logged in as " + player.uuid);
        fire(new PostLoginEvent(player));
        connect(player, server);
    }

    private void connect(Member player, Backend server) {
        player.server = server;
        // No backend connection is made here, and the server is recorded before the event fires,
        // so handlers already see the new server in getCurrentServer, where Velocity still reports
        // the previous one.
        fire(new ServerConnectedEvent(player, server));
    }

    /** As on Velocity, only a message on a registered channel reaches the plug-ins. */
    private void message(ChannelMessageSource source, String json) {
        if (!channels.contains(HEROCHAT)) {
            throw new IllegalArgumentException(HEROCHAT.getId() + " is not registered");
        }
        fire(new PluginMessageEvent(source, HEROCHAT, json.getBytes(StandardCharsets.UTF_8)));
    }

    private void run(CommandSource source, String commandLine) {
        Command command = commands.get(commandLine.split("\\s+")[0].toLowerCase(Locale.ROOT));
        if (!(command instanceof SimpleCommand simple)) {
            throw new IllegalArgumentException("unknown command /" + commandLine);
        }
        // Only the source reaches the command: the words after its name are dropped, whereas
        // Velocity's invocation also carries the arguments.
        simple.execute(() -> source);
    }

    private Backend server(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)))
                .orElseThrow(() -> new IllegalArgumentException("unknown server " + name));
    }

    private Member player(String name) {
        return Optional.ofNullable(players.get(name.toLowerCase(Locale.ROOT)))
                .orElseThrow(() -> new IllegalArgumentException("unknown player " + name));
    }

    /** Delivers an event to every @Subscribe method that takes its type. */
    public void fire(Object event) {
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                // Unlike Velocity, which orders handlers by PostOrder and can run them
                // asynchronously, this calls each matching public method at once on the caller's
                // thread, in getMethods order, and only prints a handler's failure.
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(plugin, event);
                    } catch (InvocationTargetException | IllegalAccessException failure) {
                        say(event.getClass().getSimpleName() + " handler failed: " + failure.getCause());
                    }
                }
            }
        }
    }

    private static void say(String line) {
        System.out.println(line);
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(List.of(identifiers));
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private long delay;
            private long repeat;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delay = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                Runnable guarded = () -> {
                    try {
                        task.run();
                    } catch (RuntimeException failure) {
                        say("scheduled task failed: " + failure);
                    }
                };
                if (repeat > 0) {
                    executor.scheduleAtFixedRate(guarded, delay, repeat, TimeUnit.MILLISECONDS);
                } else {
                    executor.schedule(guarded, delay, TimeUnit.MILLISECONDS);
                }
                // The returned task has no members, so it cannot be cancelled as a Velocity task
                // can; a repeating task runs until stop shuts the executor down.
                return new ScheduledTask() { };
            }
        };
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                // The owning plug-in is ignored here, while Velocity records it with the command.
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> aliases;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.uuid.equals(uuid)).map(Player.class::cast).findFirst();
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public ProxyConfig getConfiguration() {
        return this;
    }

    @Override
    public int getShowMaxPlayers() {
        // Read from a system property, 500 when unset, instead of from the proxy's configuration
        // file.
        return Integer.getInteger("velocity.show-max-players", 500);
    }

    /** A backend server: it prints what it receives, and its pings fail while it is down. */
    private final class Backend implements RegisteredServer {
        private final ServerInfo info;
        private final int maxPlayers;
        private volatile boolean up = true;

        Backend(String name, int maxPlayers) {
            this.info = new ServerInfo(name);
            this.maxPlayers = maxPlayers;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            return players.values().stream().filter(player -> player.server == this).map(Player.class::cast).toList();
        }

        /** Plugin messages travel through a player's connection, so with nobody on it they can't. */
        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            if (getPlayersConnected().isEmpty()) {
                return false;
            }
            say(info.getName() + " <= " + new String(data, StandardCharsets.UTF_8));
            return true;
        }

        @Override
        public CompletableFuture<ServerPing> ping() {
            // No network ping is made: a backend that is up answers at once with only its player
            // limit, and only the down and up commands change that.
            return up ? CompletableFuture.completedFuture(new ServerPing(new ServerPing.Players(maxPlayers)))
                    : CompletableFuture.failedFuture(new ConnectException(info.getName() + " is down"));
        }
    }

    private static final class Member implements Player {
        private final String name;
        private final UUID uuid;
        private volatile Backend server;

        Member(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            Backend current = server;
            return current == null ? Optional.empty() : Optional.of(new Connection(this, current));
        }

        @Override
        public void sendMessage(Component message) {
            say(name + " sees: " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    private record Connection(Member player, Backend server) implements ServerConnection {
        @Override
        public ServerInfo getServerInfo() {
            return server.info;
        }

        @Override
        public RegisteredServer getServer() {
            return server;
        }
    }
}
