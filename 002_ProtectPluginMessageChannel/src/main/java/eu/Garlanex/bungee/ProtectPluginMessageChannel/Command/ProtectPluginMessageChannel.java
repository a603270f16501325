/*
 * Handles the admin command. Senders with the reload permission who pass the single argument
 * "reload", in any case, get the config reloaded through the static plugin instance; any other
 * arguments get a usage line.
 */
package eu.Garlanex.bungee.ProtectPluginMessageChannel.Command;

import eu.Garlanex.bungee.ProtectPluginMessageChannel.Main;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class ProtectPluginMessageChannel extends Command {
	public ProtectPluginMessageChannel(String name){
        super(name);
    }

	@Override
	public void execute(CommandSender sender, String[] args) {
		if(!sender.hasPermission("ProtectPluginMessageChannel.reload")) {
			sender.sendMessage(Main.prefix + "Keine Rechte!");
			return;
		}
		// Any other argument count, including none, falls through to the usage message.
		if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
			try {
				((Main) Main.plugin).loadConfigs();
			} catch (IOException e) {
				sender.sendMessage(Main.prefix + "Config reload-error! (Check console)");
				Main.log.severe("Could not reload config!");
				e.printStackTrace();
				return;
			}
			sender.sendMessage(Main.prefix + "Config reloaded");
		} else {
			sender.sendMessage(Main.prefix + "/ProtectPluginMessageChannel <reload>");
		}
	}

}
