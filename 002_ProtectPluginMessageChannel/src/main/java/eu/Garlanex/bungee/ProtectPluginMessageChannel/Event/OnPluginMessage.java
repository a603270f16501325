/*
 * Inspects every plugin message passing through the proxy and, depending on configuration-mode,
 * applies either the simple per-server lists or the ordered custom regex filters. A match cancels
 * the event when action.block is set and dispatches the configured console commands. Both handlers
 * receive each event, and the mode check at their top lets only one act. Each end is identified by
 * comparing its address with the proxy's listeners, then the server map Main stores at enable,
 * then online players. Config values are reread from Main.config on every message, so a reload
 * takes effect on the next one.
 */
package eu.Garlanex.bungee.ProtectPluginMessageChannel.Event;

import eu.Garlanex.bungee.ProtectPluginMessageChannel.Main;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class OnPluginMessage implements Listener {
	
	// simple 
	
	@EventHandler(priority = EventPriority.HIGHEST)
	@SuppressWarnings("deprecation")
	public void checkNormal(PluginMessageEvent e) {
		if(! Main.config.getString("configuration-mode").equalsIgnoreCase("simple")) return;
		Connection sender = e.getSender();
		Connection receiver = e.getReceiver();
		String tag = e.getTag();
		byte[] data = e.getData();
		
		String serverSender = getServerNameFromConnection(sender);
		ProxiedPlayer playerSender = getPlayerFromConnection(sender);
		// A connection whose address matches a listener or a configured server is typed "Server"
		// even if a player shares that address; "Unknown" means neither lookup matched.
		String senderType = (serverSender != null) ? "Server" : (playerSender != null) ? "Player" : "Unknown";
		String serverReceiver = getServerNameFromConnection(receiver);
		ProxiedPlayer playerReceiver = getPlayerFromConnection(receiver);
		String receiverType = (serverReceiver != null) ? "Server" : (playerReceiver != null) ? "Player" : "Unknown";

		boolean isWhitelist = Main.config.getBoolean("server-list-whitelist");
		List<String> servers_send = Main.config.getStringList("servers.send");
		List<String> servers_receive = Main.config.getStringList("servers.receive");
		boolean servers_caseSensetive = Main.config.getBoolean("servers.caseSensetive");
		boolean action_block = Main.config.getBoolean("action.block");
		List<String> runCommands_send = Main.config.getStringList("action.runCommands.send");
		List<String> runCommands_receive = Main.config.getStringList("action.runCommands.receive");

		String senderName = null;
		// Names are lowercased here when matching ignores case, and isInList lowercases each list
		// entry, so "Lobby" against ["LOBBY"] becomes "lobby" on both sides and matches. A player
		// sender keeps a null name and skips both checks below.
		if(serverSender != null) senderName = (servers_caseSensetive) ? serverSender : serverSender.toLowerCase();
		String receiverName = null;
		if(serverReceiver != null) receiverName = (servers_caseSensetive) ? serverReceiver : serverReceiver.toLowerCase();
		
		// In whitelist mode a listed sender returns at once, so the receiver is not checked. An
		// unlisted end triggers the action for its direction, and both directions can run for one
		// message.
		if (isWhitelist) {
			if (senderName != null) {
				if (isInList(senderName, servers_send, servers_caseSensetive)) return;
				if (action_block) e.setCancelled(true);
				runCommands(runCommands_send, senderName, senderType, receiverName, receiverType, tag, data);
			}
			if (receiverName != null) {
				if (isInList(receiverName, servers_receive, servers_caseSensetive)) return;
				if (action_block) e.setCancelled(true);
				runCommands(runCommands_receive, senderName, senderType, receiverName, receiverType, tag, data);
			}
		} else {
			// In blacklist mode only listed ends trigger the action, and sender and receiver are
			// checked independently.
			if (senderName != null) {
				if (isInList(senderName, servers_send, servers_caseSensetive)) {
					if (action_block) e.setCancelled(true);
					runCommands(runCommands_send, senderName, senderType, receiverName, receiverType, tag, data);
				}
			}
			if (receiverName != null) {
				if (isInList(receiverName, servers_receive, servers_caseSensetive)) {
					if (action_block) e.setCancelled(true);
					runCommands(runCommands_receive, senderName, senderType, receiverName, receiverType, tag, data);
				}
			}
		}
	}
	
	// Custom
	
	@EventHandler(priority = EventPriority.HIGHEST)
	@SuppressWarnings({ "deprecation", "unused" })
	public void checkCustom(PluginMessageEvent e) {
		if(! Main.config.getString("configuration-mode").equalsIgnoreCase("custom")) return;
		Connection sender = e.getSender();
		Connection receiver = e.getReceiver();
		String tag = e.getTag();
		byte[] data = e.getData();
		
		String serverSender = getServerNameFromConnection(sender);
		ProxiedPlayer playerSender = getPlayerFromConnection(sender);
		String senderType = (serverSender != null) ? "Server" : (playerSender != null) ? "Player" : "Unknown";
		String serverReceiver = getServerNameFromConnection(receiver);
		ProxiedPlayer playerReceiver = getPlayerFromConnection(receiver);
		String receiverType = (serverReceiver != null) ? "Server" : (playerReceiver != null) ? "Player" : "Unknown";
	
	    boolean found = false; 
	    // Filters are tried in the order getKeys returns them, and the first one that decides ends
	    // the loop.
	    Collection<String> customFilter = Main.config.getSection("customFilter").getKeys();
	    for (String key : customFilter) {
	    	String configbaseKey = "customFilter." + key + ".";
	    	boolean isWhitelist = Main.config.getBoolean(configbaseKey + "use-as-whitelist");
	    	List<String> sender_names_regex = Main.config.getStringList(configbaseKey + "sender.names");
	    	boolean sender_isServer = Main.config.getBoolean(configbaseKey + "sender.isServer");
	    	boolean sender_isPlayer = Main.config.getBoolean(configbaseKey + "sender.isPlayer");
	    	List<String> receiver_names_regex = Main.config.getStringList(configbaseKey + "receiver.names");
	    	boolean receiver_isServer = Main.config.getBoolean(configbaseKey + "receiver.isServer");
	    	boolean receiver_isPlayer = Main.config.getBoolean(configbaseKey + "receiver.isPlayer");
	    	boolean ignoreBungeeCord = Main.config.getBoolean(configbaseKey + "ignoreBungeeCord");
  	    	List<String> tags_regex = Main.config.getStringList(configbaseKey + "tags");
	    	List<String> data_regex = Main.config.getStringList(configbaseKey + "data");
	    	boolean regexCaseSensetive = Main.config.getBoolean(configbaseKey + "regexCaseSensetive");
	    	// a server name takes precedence over a player name
	    	String senderName = (sender_isServer && serverSender != null) ? serverSender
	    			: (sender_isPlayer && playerSender != null) ? playerSender.getName() : null;
	    	String receiverName = (receiver_isServer && serverReceiver != null) ? serverReceiver
	    			: (receiver_isPlayer && playerReceiver != null) ? playerReceiver.getName() : null;
		    // Each list must match for the filter to apply. An empty list never matches, and an
		    // end with no resolved name matches only a literal ".*" entry.
		    boolean senderFound = isInRegexList(sender_names_regex, senderName, regexCaseSensetive);
		    boolean receiverFound = isInRegexList(receiver_names_regex, receiverName, regexCaseSensetive);
		    boolean tagFound = isInRegexList(tags_regex, tag, regexCaseSensetive);
		    // The payload is decoded with the platform default charset before matching, so binary
		    // data is matched as whatever text that decoding yields.
		    boolean dataFound = isInRegexList(data_regex, new String(data), regexCaseSensetive);
        
    		// A whitelist filter that matches every list lets the message through and stops later
    		// filters from being checked.
    		if (isWhitelist && senderFound && receiverFound && tagFound && dataFound) {
    			break;
    		} else {
    			// A whitelist filter that misses on any list acts, and so does a blacklist filter
    			// that matches all four; either way the loop stops. A blacklist filter that misses
    			// falls through to the next key. The action settings are read only at this point.
    			if (isWhitelist || (senderFound && receiverFound && tagFound && dataFound)) {
    				boolean action_block = Main.config.getBoolean(configbaseKey + "action.block");
    				List<String> action_runCommands = Main.config.getStringList(configbaseKey + "action.runCommands");
        			if (action_block) e.setCancelled(true);
        			runCommands(action_runCommands, senderName, senderType, receiverName, receiverType, tag, data);
        			break;
        		}
    		}
        }
	}
	
	/**
	 * Uses exact comparison, not regex, and callers lowercase the needle beforehand when
	 * caseSensetive is false. A null needle or an empty list gives false.
	 */
	private boolean isInList(String needle, List<String> haystack, boolean caseSensetive) {
		if(needle == null) return false;
		for (String hay : haystack) {
			if (!caseSensetive) hay = hay.toLowerCase();
			if (needle.equals(hay)) return true;
		}
		return false;
	}
	
	private boolean isInListRegex(String needle, List<String> haystack, boolean caseSensetive) {
		String regex = needle;
	    if (!caseSensetive) regex = "(?i)" + regex;
	    regex = "(?s)" + regex;
	    for (String hay : haystack) {
	    	if(hay == null) {
	    		if(regex.equals(".*")) return true;
	    		continue;
	    	}
	    	if(hay.matches(regex)) return true;
	    }
		return false;
	}
	
	/**
	 * Returns true when the needle fully matches any pattern, since String.matches anchors both
	 * ends. Each pattern gets (?s) so that a dot also matches line breaks, plus (?i) when matching
	 * ignores case. For example, "bungeecord:.*" with case off matches the tag "BungeeCord:main".
	 * An invalid pattern makes matches throw PatternSyntaxException.
	 */
	private boolean isInRegexList(List<String> haystack, String needle, boolean caseSensetive){
	    for (String hay : haystack) {
	    	if(needle == null) {
	    		if(hay.equals(".*")) return true;
	    		continue;
	    	}
	    	String regex = hay;
	        if (!caseSensetive) regex = "(?i)" + regex;
	        regex = "(?s)" + regex;
	        if (needle.matches(regex)) return true;   
	    }
	    return false;
	}
		
	/**
	 * Expands placeholders in each command. A null name becomes the text "null" through
	 * String.valueOf. "%sender%" is replaced before "%sender-type%" without touching it, because
	 * "%sender-type%" does not contain "%sender%" as text.
	 */
	private void runCommands(List<String> commands, String sender_name, String sender_type, String receiver_name, String receiver_type, String tag, byte[] data) {
		for (String command : commands) {
			command = command
					.replace("%sender%", String.valueOf(sender_name)).replace("%sender-type%", sender_type)
					.replace("%receiver%", String.valueOf(receiver_name)).replace("%receiver-type%", receiver_type)
					// a no-break space keeps the tag and data one argument each
					.replace("%tag%", tag.replace(' ', '\u00A0'))
					.replace("%data%", new String(data).replace(' ', '\u00A0'));
			// Commands run one by one in list order, each dispatched with the proxy console as
			// sender.
			Main.plugin.getProxy().getPluginManager().dispatchCommand(Main.plugin.getProxy().getConsole(), command);
		}
	}
	
	// Util
	
	private String getServerNameFromConnection(Connection con) {
		// A connection at a proxy listener address counts as the proxy itself and is named
		// "BungeeCord" before the configured servers are checked.
		for (ListenerInfo listener : Main.plugin.getProxy().getConfig().getListeners()) {
			if(listener.getSocketAddress().equals(con.getAddress())) return "BungeeCord";
		}
		for (Map.Entry<String, ServerInfo> server : Main.bungeeServers.entrySet()) {
			ServerInfo serverInfo = server.getValue();
			// Addresses are compared whole, host and port, and the first configured server whose
			// address equals the connection's wins.
			if (serverInfo.getAddress().equals(con.getAddress())) {
				return serverInfo.getName();
			}
		}
		return null;
	}
	
	private ProxiedPlayer getPlayerFromConnection(Connection con) {
		// Returns the first online player whose address equals the connection's, or null when none
		// does.
		for (ProxiedPlayer player : Main.plugin.getProxy().getPlayers()) {
			if(player.getAddress().equals(con.getAddress())) return player;
		}
		return null;
	}

}
