package cz.cyritec.daily.Language;

import cz.cyritec.daily.Main;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Message text is read from the config under MESSAGES.<key>, with '&' colour codes translated.
 */
public class LanguageManager {

	/**
	 * Method sending specific message to player
	 * based on location in config
	 * 
	 * @param p Player receiving messages
	 * @param location Location of message
	 */
	
	public static void sendMessage(Player p, String location) {
		
		// The config is read on every call, so a reload takes effect without restarting. A missing
		// key is concatenated as "null".
		p.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.getConfig().getString("PREFIX") + Main.plugin.getConfig().getString("MESSAGES." + location)));
		
	}
	
	/**
	 * Method sending specific message to CommandSender
	 * based on location in config
	 * 
	 * @param cs CommandSender receiving messages
	 * @param location Location of message
	 */
	
	public static void sendMessage(CommandSender cs, String location) {
		
		// Callers whose static type is Player get the overload above; both produce the same
		// output.
		cs.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.getConfig().getString("PREFIX") + Main.plugin.getConfig().getString("MESSAGES." + location)));
		
	}
	
	/**
	 * Method sending specific list message to player
	 * based on location in config
	 * 
	 * @param p Player receiving messages
	 * @param location Location of message
	 */
	
	public static void sendListMessage(Player p, String location) {
		
		// List messages get no PREFIX; a missing key yields an empty list, so nothing is sent.
		for(String s : Main.plugin.getConfig().getStringList("MESSAGES." + location)) {
			
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
			
		}
		
	}
	
	/**
	 * Method sending specific list message to CommandSender
	 * based on location in config
	 * 
	 * @param cs CommandSender receiving messages
	 * @param location Location of message
	 */
	
	public static void sendListMessage(CommandSender cs, String location) {
		
		for(String s : Main.plugin.getConfig().getStringList("MESSAGES." + location)) {
			
			cs.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
			
		}
		
	}

	/**
	 * Method broadcasting specific message
	 * based on location in config
	 * 
	 * @param location Location of message
	 */
	
	public static void broadcastMessage(String location) {
		
		// Sent to every online player, with the same PREFIX handling as sendMessage.
		Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.getConfig().getString("PREFIX") + Main.plugin.getConfig().getString("MESSAGES." + location)));
		
	}
	
}
