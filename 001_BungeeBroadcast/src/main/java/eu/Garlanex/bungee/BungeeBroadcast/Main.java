/*
 * Plugin entry point. onEnable stores the instance, logger and description in static fields that
 * the command class and onDisable read, then registers the broadcast command under two names and
 * starts bStats metrics.
 */
package eu.Garlanex.bungee.BungeeBroadcast;

import eu.Garlanex.bungee.BungeeBroadcast.Command.BungeeBroadCast;

import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.config.Configuration;

import org.bstats.bungeecord.Metrics;

public class Main
extends Plugin
{
  public static Plugin plugin;
  public static Logger log;
  public static PluginDescription pInfo;
  public static Configuration config;
  public static String prefix = "§e[BBC]§r ";
  
  public void onEnable()
  {
    // Reformats java.util.logging output as the level padded to seven characters, the chat prefix,
    // then the message.
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$-7s] " + prefix + "%5$s %n");
    log = getLogger();
    plugin = this;
    pInfo = getDescription();
    
    log.info("Registering command/s..");
    registerCommands();
    
    log.info("Enabling metrics..");
    registerMetrics();
  }
  
  public void onDisable()
  {
    log.info("Version: " + pInfo.getVersion() + " is now disabled!");
  }
  
  private void registerCommands()
  {
    // Both names get the same handler, so /bungeebroadcast and /bbc behave identically.
    getProxy().getPluginManager().registerCommand(this, new BungeeBroadCast("bungeebroadcast"));
    getProxy().getPluginManager().registerCommand(this, new BungeeBroadCast("bbc"));
  }
  
  private void registerMetrics()
  {
    new Metrics(this, 6617);
  }
}
