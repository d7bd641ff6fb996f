package cz.cyritec.daily.Players;

import cz.cyritec.daily.Main;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerFile {
	
	private File file = new File(Main.plugin.getDataFolder(), "players.yml");
	/**
	 * Field initializers run before the constructor, so the file is read here; a missing file
	 * gives an empty config, which save() then writes out.
	 */
	private YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
	
	/**
	 * Constructor loading the players file,
	 * and creating it when it does not exist.
	 */
	public PlayerFile() {
		
		if(!file.exists()) {
			
			save();
			
		}
		
	}
	
	/**
	 * Returns if the value is stored in the players file
	 * 
	 * @param path Path of the value
	 */
	public boolean contains(String path) {
		return config.contains(path);
	}
	
	/**
	 * Returns the long stored in the players file
	 * 
	 * @param path Path of the value
	 */
	public long getLong(String path) {
		return config.getLong(path);
	}
	
	/**
	 * Sets the value in the players file
	 * 
	 * @param path Path of the value
	 * @param value Value to be stored
	 */
	public void set(String path, Object value) {
		config.set(path, value);
	}
	
	/**
	 * Saves the players file to the disk
	 * 
	 */
	public void save() {
		
		try {
			
			config.save(file);
			
		}catch(IOException e) {
			// A failed save only prints the trace; the values stay in memory and the caller sees
			// no error.
			e.printStackTrace();
		}
		
	}
	
}
