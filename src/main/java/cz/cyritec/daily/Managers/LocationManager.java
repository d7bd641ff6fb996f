package cz.cyritec.daily.Managers;

import cz.cyritec.daily.Main;

import java.util.List;

import org.bukkit.Location;

/**
 * Chest locations are kept in config under LOCATION as Location.toString() strings, so lookups
 * compare those strings exactly.
 */
public class LocationManager {
	
	/**
	 * Return List<String> containing all stored
	 * chest locations
	 * 
	 */
	public static List<String> getList(){
		return Main.plugin.getConfig().getStringList("LOCATION");
	}
	
	/**
	 * Adds location Object to the list and saves it to config
	 * 
	 * @param l Location Object
	 * 
	 */
	
	public static void addLocation(Location l) {
		
		List<String> list = Main.plugin.getConfig().getStringList("LOCATION");
		
		// No duplicate check here; RewardsCMD checks before calling.
		list.add(l.toString());
		
		Main.plugin.getConfig().set("LOCATION", list);
		
		Main.plugin.saveConfig();
		
	}
	
	/**
	 * Removes location Object from the list and saves it to config
	 * 
	 * @param l Location Object
	 * 
	 */

	public static void removeLocation(Location l){
		
		List<String> list = Main.plugin.getConfig().getStringList("LOCATION");
		
		// Removes only the first equal string and does nothing if it is absent.
		list.remove(l.toString());
		
		Main.plugin.getConfig().set("LOCATION", list);
		
		Main.plugin.saveConfig();
		
	}
	
	/**
	 * Clears the list of locations
	 *
	 */
	
    public static void clearLocations(){
		
    	// Setting null deletes the key; getStringList then returns an empty list.
    	Main.plugin.getConfig().set("LOCATION", null);
		
		Main.plugin.saveConfig();
		
	}
	
}
