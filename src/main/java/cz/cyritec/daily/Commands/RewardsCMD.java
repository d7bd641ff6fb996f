/*
 * Handles the admin command. Senders with the dailyrewards.admin permission or operator status can
 * get help, reload the config and clear stored chest locations. Players can also add or remove the
 * chest they look at. Any unmatched case, including a sender without rights, returns false.
 */
package cz.cyritec.daily.Commands;

import cz.cyritec.daily.Language.LanguageManager;
import cz.cyritec.daily.Main;
import cz.cyritec.daily.Managers.LocationManager;

import java.util.HashSet;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RewardsCMD implements CommandExecutor {
	
	@Override
	public boolean onCommand(CommandSender cs, Command cmd, String label, String[] arg) {
		
		if(cs.hasPermission("dailyrewards.admin") || cs.isOp()) {
			
			if(arg.length == 0 || (arg.length == 1 && arg[0].equalsIgnoreCase("help"))) {
				
				LanguageManager.sendListMessage(cs, "Help");
			
				return true;
				
			}
			
			if(arg.length == 1) {
				
				if(arg[0].equalsIgnoreCase("reload")) {
					
					Main.plugin.reloadConfig();
					// Writes the just-reloaded values back to disk; the reward manager is rebuilt
					// only after this, so it reads the new config.
					Main.plugin.saveConfig();
					
					Main.rm.reload();
					LanguageManager.sendMessage(cs, "Reload");
					
					return true;
					
				}else if(arg[0].equalsIgnoreCase("clear")) {
					
					LocationManager.clearLocations();
					
					LanguageManager.sendMessage(cs, "Cleared");
					
					return true;
					
				}else if(cs instanceof Player) {
					
					Player p = (Player)cs;
					
					if(arg[0].equalsIgnoreCase("add") || arg[0].equalsIgnoreCase("set")) {
						
						// Looks up to 100 blocks along the player's line of sight; the chest check
						// below rejects any other block.
						Block b = p.getTargetBlock((HashSet<Byte>)null, 100);
						
						if(b.getType() != Material.CHEST) {
							
							LanguageManager.sendMessage(p, "Not_Chest");
							return true;
							
						}
						
						// Locations are compared by their toString text, so adding an already
						// stored chest stores nothing but still reports success.
						if(!LocationManager.getList().contains(b.getLocation().toString())) {
							
							LocationManager.addLocation(b.getLocation());
						}
						
						LanguageManager.sendMessage(cs, "Location_added");
						return true;
						
					}else if(arg[0].equalsIgnoreCase("remove")) {
												
						Block b = p.getTargetBlock((HashSet<Byte>)null, 100);
						
						if(b.getType() != Material.CHEST) {
							
							LanguageManager.sendMessage(p, "Not_Chest");
							
							return true;
							
						}
						
						LocationManager.removeLocation(b.getLocation());
						
						LanguageManager.sendMessage(cs, "Location_Removed");
						
						return true;
						
					}
					
					
				}
				
			}
			
		}
		
		return false;
		
	}

}
