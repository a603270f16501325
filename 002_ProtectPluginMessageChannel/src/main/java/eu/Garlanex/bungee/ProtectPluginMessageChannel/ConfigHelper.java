/*
 * Static helpers for the plug-in's YAML config: load a file from the data folder, first copying
 * the bundled resource of the same name when the file is absent; test a value case-insensitively
 * against allowed entries; and move a file aside to the first free ".backupN" name.
 */
package eu.Garlanex.bungee.ProtectPluginMessageChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConfigHelper {

	public static Configuration loadOrRecreateConfig(Plugin plugin, String fileName) throws IOException {
		plugin.getDataFolder().mkdirs();
		File file = new File(plugin.getDataFolder(), fileName);
		if (!file.exists()) {
			try (InputStream in = plugin.getResourceAsStream(fileName)) {
				Files.copy(in, file.toPath());
			}
		}
		return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
	}

	public static boolean validateEntry(String value, String[] allowed) {
		for (String entry : allowed) {
			// A null value never matches, since equalsIgnoreCase(null) is false.
			if (entry.equalsIgnoreCase(value)) return true;
		}
		return false;
	}

	public static void backupAndDisableConfig(String fileName) throws IOException {
		File folder = Main.plugin.getDataFolder();
		int number = 1;
		while (new File(folder, fileName + ".backup" + number).exists()) number++;
		// Works in Main.plugin's data folder, not a passed plugin, so Main.plugin must be set
		// first.
		Files.move(new File(folder, fileName).toPath(), new File(folder, fileName + ".backup" + number).toPath());
	}

}
