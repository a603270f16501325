package eu.Garlanex.bungee.ProtectPluginMessageChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.Garlanex.bungee.stubs.StandInProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The built jar in a stand-in proxy with Alice on lobby and Bob on survival. Each test writes and reloads the
 * config.yml it needs; the commands that the plug-in runs go to "record", which echoes them to the console.
 */
public class ProtectPluginMessageChannelIT {

	private static final String PREFIX = "§c[ProtectMessageChannel]§r ";
	/**
	 * A YAML list holding one command; the plug-in fills the placeholders and runs it, and
	 * "record" echoes the result, so expected outputs read as sender, sender type, receiver,
	 * receiver type, tag and data in that order.
	 */
	private static final String RECORD = "['record %sender% %sender-type% %receiver% %receiver-type% %tag% %data%']";
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File plugins;
	private static File config;
	private static String defaultConfig;
	private static StandInProxy proxy;

	@BeforeClass
	public static void start() throws IOException {
		plugins = folder.newFolder("plugins");
		Files.copy(Paths.get(System.getProperty("plugin.jar")), new File(plugins, "ProtectPluginMessageChannel.jar").toPath());
		proxy = new StandInProxy(plugins, "lobby", "survival");
		config = new File(plugins, "ProtectPluginMessageChannel/config.yml");
		// Read before any test rewrites the file, so later asserts can compare a restored config
		// against what enabling produced.
		defaultConfig = read(config);
		proxy.join("Alice", "lobby");
		proxy.join("Bob", "survival");
		// The command is run by the console, so its "recorded ..." line is printed without a
		// player prefix.
		proxy.getPluginManager().registerCommand(proxy.getPluginManager().getPlugin("ProtectPluginMessageChannel"), new Command("record") {
			@Override
			public void execute(CommandSender sender, String[] args) {
				sender.sendMessage("recorded " + String.join(" ", args));
			}
		});
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static String console(String line) {
		return proxy.printedDuring(() -> proxy.command(proxy.getConsole(), line));
	}

	private static void configure(String yaml) throws IOException {
		Files.write(config.toPath(), yaml.getBytes("UTF-8"));
		// endsWith, because other lines may be printed before the confirmation; a failed reload
		// stops the calling test here.
		assertTrue(console("ppmc reload").endsWith(PREFIX + "Config reloaded\n"));
	}

	private static String message(String from, String to, String tag, String data) {
		return proxy.printedDuring(() -> proxy.message(from, to, tag, data));
	}

	@Test
	public void enablingWritesTheDefaultConfigAndAnInvalidModeIsBackedUp() throws IOException {
		assertTrue(defaultConfig.contains("configuration-mode: simple"));
		assertTrue(new File(plugins, "bStats/config.yml").isFile());
		// "strict" is rejected: per the later asserts this file is moved to config.yml.backup1 and
		// the default config is written again.
		configure("configuration-mode: strict\n");
		// A config without configuration-mode is rejected as well and, backup1 being taken, goes
		// to backup2.
		configure("server-list-whitelist: true\n");
		assertEquals(defaultConfig, read(config));
		assertEquals("configuration-mode: strict\n", read(new File(config + ".backup1")));
		assertEquals("server-list-whitelist: true\n", read(new File(config + ".backup2")));
		assertTrue(proxy.printedDuring(proxy::end).contains("[ProtectPluginMessageChannel] Version: " + System.getProperty("plugin.version") + " is now disabled!"));
	}

	@Test
	public void reloadAnswersItsGuardsAndReadErrors() throws IOException {
		// Alice holds no permission, so the refusal goes to her and is printed with "[Alice] ".
		assertEquals("[Alice] " + PREFIX + "Keine Rechte!\n", proxy.printedDuring(() -> proxy.command(proxy.getPlayer("Alice"), "ppmc reload")));
		// An extra argument gives the usage line; the full command name works as well as ppmc.
		assertEquals(PREFIX + "/ProtectPluginMessageChannel <reload>\n", console("ProtectPluginMessageChannel reload now"));
		Files.delete(config.toPath());
		// A directory where config.yml should be makes the read fail, so reload reports the error;
		// startsWith, since more lines may follow.
		assertTrue(config.mkdir());
		assertTrue(console("PPMC reload").startsWith(PREFIX + "Config reload-error! (Check console)\n"));
		// Removes the directory again so that later configure calls can write the file.
		Files.delete(config.toPath());
	}

	@Test
	public void simpleBlacklistBlocksListedServersAndRunsTheirCommands() throws IOException {
		configure("configuration-mode: simple\nservers: {send: [lobby], receive: [survival]}\n"
				+ "action: {block: true, runCommands: {send: " + RECORD + ", receive: ['record received by %receiver%']}}\n");
		// lobby is on the send list, so lobby to Alice is blocked and the send commands run; the
		// expected output shows the receiver as null and its type as Player.
		assertEquals("recorded lobby Server null Player BungeeCord Connect\nPlugin message BungeeCord from lobby to Alice: blocked\n",
				message("lobby", "Alice", "BungeeCord", "Connect"));
		// survival is on the receive list, so the receive command runs with %receiver% set to
		// survival.
		assertEquals("recorded received by survival\nPlugin message tag from Bob to survival: blocked\n", message("Bob", "survival", "tag", "data"));
		// lobby is only on the send list, so Alice to lobby passes.
		assertTrue(proxy.message("Alice", "lobby", "tag", "data"));
	}

	@Test
	public void simpleWhitelistLetsOnlyListedServersPass() throws IOException {
		// As a whitelist, only listed servers pass: lobby to Alice is forwarded, while survival to
		// Bob and Bob to survival are blocked.
		configure("configuration-mode: simple\nserver-list-whitelist: true\nservers: {send: [lobby], receive: [lobby]}\naction: {block: true}\n");
		assertTrue(proxy.message("lobby", "Alice", "tag", "data"));
		assertFalse(proxy.message("survival", "Bob", "tag", "data"));
		assertFalse(proxy.message("Bob", "survival", "tag", "data"));
	}

	@Test
	public void simpleListsHonourCaseSensitivityAndTheBlockSwitch() throws IOException {
		// By default server names match regardless of case, so "Lobby" blocks lobby; with
		// caseSensetive true it no longer matches and the message passes.
		configure("configuration-mode: simple\nservers: {send: [Lobby]}\naction: {block: true}\n");
		assertFalse(proxy.message("lobby", "Alice", "tag", "data"));
		configure("configuration-mode: simple\nservers: {send: [Lobby], caseSensetive: true}\naction: {block: true}\n");
		assertTrue(proxy.message("lobby", "Alice", "tag", "data"));
		// With block false the commands still run, but the message is forwarded.
		configure("configuration-mode: simple\nservers: {send: [lobby]}\naction: {block: false, runCommands: {send: " + RECORD + "}}\n");
		assertEquals("recorded lobby Server null Player tag data\nPlugin message tag from lobby to Alice: forwarded\n", message("lobby", "Alice", "tag", "data"));
	}

	@Test
	public void customFiltersMatchByRegexAndTheFirstMatchDecides() throws IOException {
		// A custom filter named block: a player sender matching al.*, any server receiver, tag
		// bungeecord and data starting with Connect.
		String blacklist = "  block:\n    sender: {names: ['al.*'], isPlayer: true}\n    receiver: {names: ['.*'], isServer: true}\n"
				+ "    tags: ['bungeecord']\n    data: ['Connect.*']\n    action: {block: true, runCommands: " + RECORD + "}\n";
		configure("configuration-mode: custom\ncustomFilter:\n" + blacklist);
		// Matching ignores case by default, so al.* matches Alice and bungeecord matches
		// BungeeCord; the expected output shows the data's space as a no-break space.
		assertEquals("recorded Alice Player lobby Server BungeeCord Connect\u00A0Other\nPlugin message BungeeCord from Alice to lobby: blocked\n",
				message("Alice", "lobby", "BungeeCord", "Connect Other"));
		// Bob fails al.* and Message fails Connect.*, so both messages pass.
		assertTrue(proxy.message("Bob", "survival", "BungeeCord", "Connect"));
		assertTrue(proxy.message("Alice", "lobby", "BungeeCord", "Message"));
		configure("configuration-mode: custom\ncustomFilter:\n" + blacklist.replace("  block:\n", "  block:\n    regexCaseSensetive: true\n"));
		// With regexCaseSensetive true, al.* no longer matches Alice.
		assertTrue(proxy.message("Alice", "lobby", "BungeeCord", "Connect"));
		// The allow whitelist is listed before the block filter; Alice matches it and is
		// forwarded, although the block filter alone would block her.
		configure("configuration-mode: custom\ncustomFilter:\n  allow:\n    use-as-whitelist: true\n    action: {block: true}\n    sender: {names: ['Alice'], isPlayer: true}\n"
				+ "    receiver: {names: ['.*']}\n    tags: ['.*']\n    data: ['.*']\n" + blacklist);
		assertEquals("Plugin message BungeeCord from Alice to lobby: forwarded\n", message("Alice", "lobby", "BungeeCord", "Connect"));
		// Bob matches no entry of the whitelist, so its block action stops him.
		assertFalse(proxy.message("Bob", "survival", "BungeeCord", "Connect"));
	}
}
