/*
 * Stand-in for the BungeeCord proxy, the host program that loads the plug-ins; no registry here serves it.
 * It loads the jars in plugins/ with the API's own PluginManager, keeps backend servers and players that
 * exist only in memory (nothing listens or connects), dispatches typed commands and fires plugin messages
 * as PluginMessageEvents. Members that neither the plug-ins, the PluginManager nor bStats call throw.
 */
package eu.Garlanex.bungee.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final Logger logger = printingLogger();
	private final PluginManager pluginManager = new PluginManager(this);
	private final File pluginsFolder;
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private final Map<String, List<ProxiedPlayer>> playersOn = new HashMap<>();
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", node -> true, null, "");
	/**
	 * Only four members are answered and the rest throw, unlike BungeeCord's own ProxyConfig,
	 * which answers every member.
	 */
	private final ProxyConfig config = answer(ProxyConfig.class, (self, method, args) -> {
		switch (method.getName()) {
		case "getServers": return servers;
		case "getListeners": return Collections.emptyList();
		case "isLogCommands": return false;
		case "isOnlineMode": return false;
		}
		throw unsupported();
	});
	private int nextPort = 25565;

	/** Starts the proxy with the named backend servers, loading and enabling the plug-ins in pluginsFolder. */
	public StandInProxy(File pluginsFolder, String... serverNames) {
		this.pluginsFolder = pluginsFolder;
		for (String name : serverNames) {
			InetSocketAddress address = address();
			playersOn.put(name, new ArrayList<>());
			servers.put(name, answer(ServerInfo.class, (self, method, args) -> {
				switch (method.getName()) {
				case "getName": case "toString": return name;
				case "getAddress": return address;
				case "getPlayers": return playersOn.get(name);
				}
				throw unsupported();
			}));
		}
		ProxyServer.setInstance(this);
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	public static void main(String[] serverNames) throws IOException {
		StandInProxy proxy = new StandInProxy(new File("plugins"), serverNames);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("end");) {
			try {
				proxy.type(line.trim());
			} catch (RuntimeException e) {
				System.out.println(e);
			}
		}
		proxy.end();
		System.exit(0);
	}

	private void type(String line) {
		String[] words = line.split(" +", line.startsWith("message ") ? 5 : line.startsWith("as ") ? 3 : 0);
		switch (words[0]) {
		case "join": join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length)); break;
		case "as": command(getPlayer(words[1]), words[2]); break;
		case "message": message(words[1], words[2], words[3], words[4]); break;
		default: command(console, line);
		}
	}

	/** A player joins a server, holding exactly the given permission nodes. */
	public ProxiedPlayer join(String name, String server, String... permissions) {
		ProxiedPlayer player = sender(ProxiedPlayer.class, name, Arrays.asList(permissions)::contains, address(), "[" + name + "] ");
		playersOn.get(server).add(player);
		players.put(name, player);
		return player;
	}

	/** Dispatches a command line as the given sender; false, and "Command not found", when there is no such command. */
	public boolean command(CommandSender sender, String line) {
		boolean found = pluginManager.dispatchCommand(sender, line);
		if (!found) System.out.println("Command not found");
		return found;
	}

	/** Fires a plugin message between a player and a server (either way round); true when it was forwarded. */
	public boolean message(String from, String to, String tag, String data) {
		PluginMessageEvent event = pluginManager.callEvent(new PluginMessageEvent(connection(from), connection(to), tag, data.getBytes()));
		System.out.println("Plugin message " + tag + " from " + from + " to " + to + ": " + (event.isCancelled() ? "blocked" : "forwarded"));
		return !event.isCancelled();
	}

	/** What the console and the players were sent, and what was logged, while the action ran. */
	public String printedDuring(Runnable action) {
		PrintStream standard = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			System.setOut(standard);
		}
		return printed.toString();
	}

	/** Disables every plug-in, as the proxy does when it stops. */
	public void end() {
		for (Plugin plugin : pluginManager.getPlugins()) plugin.onDisable();
	}

	private Connection connection(String name) {
		if (players.containsKey(name)) return players.get(name);
		ServerInfo info = servers.get(name);
		if (info == null) throw new IllegalArgumentException("No player or server named " + name);
		return answer(Server.class, (self, method, args) -> {
			switch (method.getName()) {
			// a connection's own address object, equal to the configured one
			case "getAddress": return new InetSocketAddress(info.getAddress().getAddress(), info.getAddress().getPort());
			case "getInfo": return info;
			case "toString": return name;
			}
			throw unsupported();
		});
	}

	/** The proxy's log, printed on standard output beside what the console and players are sent. */
	private static Logger printingLogger() {
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				System.out.println("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
				if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
			}
			public void flush() {}
			public void close() {}
		});
		return logger;
	}

	private InetSocketAddress address() {
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), nextPort++);
	}

	private static <T extends CommandSender> T sender(Class<T> type, String name, Predicate<String> permissions, InetSocketAddress address, String prefix) {
		return answer(type, (self, method, args) -> {
			switch (method.getName()) {
			case "getName": case "toString": return name;
			case "getAddress": return address;
			case "hasPermission": return permissions.test((String) args[0]);
			case "sendMessage":
				// Only String messages print; the BaseComponent overloads throw here, while
				// BungeeCord delivers them as chat.
				if (method.getParameterTypes()[0] != String.class) break;
				System.out.println(prefix + args[0]);
				return null;
			}
			throw unsupported();
		});
	}

	private static <T> T answer(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException();
	}

	public String getName() { return "StandInProxy"; }
	public String getVersion() { return "stand-in"; }
	/**
	 * Returns the key unchanged and ignores args, unlike BungeeCord, which looks up the translated
	 * message and formats it with args.
	 */
	public String getTranslation(String name, Object... args) { return name; }
	public Logger getLogger() { return logger; }
	public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	public ProxiedPlayer getPlayer(String name) { return players.get(name); }
	public Map<String, ServerInfo> getServers() { return servers; }
	public ServerInfo getServerInfo(String name) { return servers.get(name); }
	public PluginManager getPluginManager() { return pluginManager; }
	public CommandSender getConsole() { return console; }
	public File getPluginsFolder() { return pluginsFolder; }
	public int getOnlineCount() { return players.size(); }
	public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	public ProxyConfig getConfig() { return config; }

	public void broadcast(String message) {
		console.sendMessage(message);
		for (ProxiedPlayer player : players.values()) player.sendMessage(message);
	}

	public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
	public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
	public ReconnectHandler getReconnectHandler() { throw unsupported(); }
	public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
	/**
	 * Throws, unlike BungeeCord, where stop shuts the proxy down.
	 */
	public void stop() { throw unsupported(); }
	public void stop(String reason) { throw unsupported(); }
	public void registerChannel(String channel) { throw unsupported(); }
	public void unregisterChannel(String channel) { throw unsupported(); }
	public Collection<String> getChannels() { throw unsupported(); }
	public String getGameVersion() { throw unsupported(); }
	public int getProtocolVersion() { throw unsupported(); }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	/**
	 * Throws, while BungeeCord returns its task scheduler, so a plug-in that schedules tasks fails
	 * under this stub.
	 */
	public TaskScheduler getScheduler() { throw unsupported(); }
	public void broadcast(BaseComponent... message) { throw unsupported(); }
	public void broadcast(BaseComponent message) { throw unsupported(); }
	public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported(); }
	public Title createTitle() { throw unsupported(); }
	public Unsafe unsafe() { throw unsupported(); }
}
