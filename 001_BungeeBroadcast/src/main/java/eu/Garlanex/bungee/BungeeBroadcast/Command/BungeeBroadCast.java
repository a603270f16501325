/*
 * Handles the broadcast command. After a base permission check and at least two arguments, the
 * first argument picks either every proxied player ("all", any case) or the players of one named
 * server. The remaining words become the message. A single-server send needs that server's
 * permission node, and "all" needs the wildcard node.
 */
package eu.Garlanex.bungee.BungeeBroadcast.Command;

import eu.Garlanex.bungee.BungeeBroadcast.Main;

import java.util.Arrays;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class BungeeBroadCast
extends Command
{
  public BungeeBroadCast(String cmdName)
  {
    super(cmdName);
  }
  
  public void execute(CommandSender sender, String[] args)
  {
    if (!sender.hasPermission("BungeeBroadcast.broadcast")) {
      sender.sendMessage(Main.prefix + "Keine Rechte!");
      return;
    }
    // Needs a target plus at least one message word, so "/bbc all" alone gets the usage text.
    if (args.length < 2)
    {
      sender.sendMessage(Main.prefix + "/bbc all/{server} <message>");
      return;
    }
    if (!args[0].equalsIgnoreCase("all"))
    {
      ServerInfo sInfo = Main.plugin.getProxy().getServerInfo(args[0]);
      if (sInfo == null)
      {
        sender.sendMessage(Main.prefix + "Server '" + args[0] + "' not found");
        return;
      }
      // Checked after the lookup, so an unknown server is reported even to senders lacking its
      // node.
      if (!sender.hasPermission("BungeeBroadcast.broadcast." + args[0]))
      {
        sender.sendMessage(Main.prefix + "No permission to broadcast on Server '" + args[0] + "'");
        return;
      }
      // Join the remaining arguments into the message
      String message = "";
      for (int i = 1; i < args.length; i++)
      {
        message = message + args[i];
        if (i < args.length - 1) {
          message = message + " ";
        }
      }
      // Reaches only players currently on that server, and each & becomes §, so "&aHi" is sent as
      // "§aHi".
      for (ProxiedPlayer player : Main.plugin.getProxy().getServerInfo(args[0]).getPlayers()) {
        player.sendMessage(message.replaceAll("&", "§"));
      }
    }
    else
    {
      if (sender.hasPermission("BungeeBroadcast.broadcast.*")) {
        // Joins words the same way as the per-server loop: args ["all","hi","there"] give "hi
        // there".
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        Main.plugin.getProxy().broadcast(message.replaceAll("&", "§"));
      } else {
        sender.sendMessage(Main.prefix + "No permission");
      }
    }
  }
}
