/*
 * Integration test that copies the built plug-in jar (path from the plugin.jar system property)
 * into a temporary plugins folder and starts one shared StandInProxy with lobby and survival in
 * start. It joins three players with different permission nodes, then types bbc commands through
 * type and compares all printed output.
 */
package eu.Garlanex.bungee.BungeeBroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.Garlanex.bungee.stubs.StandInProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The built jar in the plugins folder of a stand-in proxy with the servers lobby and survival, driven
 * through typed commands.
 */
public class BungeeBroadcastIT
{
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  private static File plugins;
  private static StandInProxy proxy;
  private static ProxiedPlayer admin;
  private static ProxiedPlayer moderator;
  private static ProxiedPlayer bob;
  
  @BeforeClass
  public static void start() throws IOException
  {
    plugins = folder.newFolder("plugins");
    Files.copy(Paths.get(System.getProperty("plugin.jar")), new File(plugins, "BungeeBroadcast.jar").toPath());
    proxy = new StandInProxy(plugins, "lobby", "survival");
    // Admin holds every broadcast node, Mod only the base node and Bob none, so the guard test
    // expects Bob refused outright and Mod refused per server and for all.
    admin = proxy.join("Admin", "lobby", "BungeeBroadcast.broadcast", "BungeeBroadcast.broadcast.*", "BungeeBroadcast.broadcast.survival");
    moderator = proxy.join("Mod", "lobby", "BungeeBroadcast.broadcast");
    bob = proxy.join("Bob", "survival");
  }
  
  private static String type(ProxiedPlayer player, String line)
  {
    return proxy.printedDuring(() -> proxy.command(player, line));
  }
  
  @Test
  public void enableStartsMetricsAndDisableLogsTheVersion()
  {
    assertTrue(new File(plugins, "bStats/config.yml").isFile());
    assertTrue(proxy.printedDuring(proxy::end).contains("[BungeeBroadcast] Version: " + System.getProperty("plugin.version") + " is now disabled!"));
  }
  
  @Test
  public void broadcastToAllReachesEveryServerWithColours()
  {
    // Expected order is the console line first, then each player in join order (Admin, Mod, Bob),
    // with every & code turned into §.
    String everyone = "§aHello §bWorld\n[Admin] §aHello §bWorld\n[Mod] §aHello §bWorld\n[Bob] §aHello §bWorld\n";
    assertEquals(everyone, type(admin, "bbc all &aHello &bWorld"));
    // The bungeebroadcast alias and upper-case ALL must give exactly the same output.
    assertEquals(everyone, type(admin, "bungeebroadcast ALL &aHello &bWorld"));
  }
  
  @Test
  public void broadcastToAServerReachesOnlyItsPlayers()
  {
    // Only Bob is on survival, so neither the console nor the lobby players get a line.
    assertEquals("[Bob] Hi §cBob\n", type(admin, "bbc survival Hi &cBob"));
  }
  
  @Test
  public void guardsAnswerTheSender()
  {
    assertEquals("[Bob] §e[BBC]§r Keine Rechte!\n", type(bob, "bbc all hi"));
    assertEquals("[Admin] §e[BBC]§r /bbc all/{server} <message>\n", type(admin, "bbc survival"));
    assertEquals("[Admin] §e[BBC]§r Server 'nether' not found\n", type(admin, "bbc nether hi"));
    assertEquals("[Mod] §e[BBC]§r No permission to broadcast on Server 'lobby'\n", type(moderator, "bbc lobby hi"));
    assertEquals("[Mod] §e[BBC]§r No permission\n", type(moderator, "bbc all hi"));
  }
}
