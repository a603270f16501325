/*
 * Plugin entry point that loads config.yml into shared static fields, then registers the admin
 * command under two names, the plugin-message listener and a usage metric. The command and
 * listener classes read these static fields directly, so the fields must be set before those
 * classes are registered. If the initial load throws, enabling stops before anything is
 * registered.
 */
package eu.Garlanex.bungee.ProtectPluginMessageChannel;

import eu.Garlanex.bungee.ProtectPluginMessageChannel.Command.ProtectPluginMessageChannel;
import eu.Garlanex.bungee.ProtectPluginMessageChannel.Event.OnPluginMessage;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.config.Configuration;

import org.bstats.bungeecord.Metrics;
import org.bstats.charts.SimplePie;

public class Main extends Plugin {

	public static Plugin plugin;
	public static Logger log;
	public static PluginDescription pInfo;
	public static Configuration config;
	public static String prefix = "§c[ProtectMessageChannel]§r ";
	public static Map<String, ServerInfo> bungeeServers;

	@Override
	public void onEnable() {
		// Sets a JVM-wide system property for the SimpleFormatter format, so log lines show the
		// level padded to seven characters, then the prefix and the message.
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$-7s] " + Main.prefix + "%5$s %n");
		log = getLogger();
		// log and plugin are set before loadConfigs, which logs on failure and is later called
		// through plugin by the reload command.
		plugin = this;
		pInfo = getDescription();
		log.info("Loading config/s..");
		try {
			loadConfigs();
		} catch (IOException e) {
			e.printStackTrace();
			log.severe("Stopped loading plugin!");
			return;
		}
		bungeeServers = getProxy().getConfig().getServers();
		log.info("Registering command/s..");
		registerCommands();
		log.info("Registering event/s..");
		registerEvents();
		log.info("Enabling metrics..");
		registerMetrics();
	}

	@Override
	public void onDisable() {
		log.info("Version: " + pInfo.getVersion() + " is now disabled!");
	}
	
	public void loadConfigs() throws IOException {
		config = ConfigHelper.loadOrRecreateConfig(this, "config.yml");
		
		// Only "simple" or "custom" is accepted. On any other value the helper is called with the
		// file name and the config is loaded again, replacing the rejected one.
		boolean checkOk = ConfigHelper.validateEntry(config.getString("configuration-mode"), new String[] {"simple", "custom"});
		if (!checkOk) {
			log.severe("config.yml | Invalid field 'configuration-mode': Must be one of '" + String.join(", ", new String[] {"simple", "custom"}) + "'");
			log.info("Backing-up config and creating a new one");
			
			ConfigHelper.backupAndDisableConfig("config.yml");
			config = ConfigHelper.loadOrRecreateConfig(this, "config.yml");
		}
	}

	private void registerCommands() {
		getProxy().getPluginManager()
				.registerCommand(this, new ProtectPluginMessageChannel("ProtectPluginMessageChannel"));
		getProxy().getPluginManager().registerCommand(this, new ProtectPluginMessageChannel("PPMC"));
	}

	private void registerEvents() {
		getProxy().getPluginManager().registerListener(this, new OnPluginMessage());
	}
	
	private void registerMetrics() {

		Metrics metrics = new Metrics(this, 6618);
		// The lambda reads the static config each time the chart is collected, so the reported
		// value follows reloads.
		metrics.addCustomChart(new SimplePie("configuration-Mode", () -> {
			return config.getString("configuration-mode");
		}));

	}

}
