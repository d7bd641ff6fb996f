/*
 * Bukkit plugin entry point that publishes itself and two shared objects through static fields
 * that the other classes read. On enable it stores the instance and makes sure the config exists.
 * It then keeps or creates the player file and registers the event listener and the dailyrewards
 * command. Last it builds the reward manager, which reads the config in its constructor. On
 * disable it clears the instance and the reward manager and saves the config.
 */
package cz.cyritec.daily;

import cz.cyritec.daily.Commands.RewardsCMD;
import cz.cyritec.daily.Events.ClickEvent;
import cz.cyritec.daily.Managers.RewardManager;
import cz.cyritec.daily.Players.PlayerFile;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
	
	//###############Instances ############### 
	public static Main plugin;
	public static RewardManager rm;
	public static PlayerFile pFile;
	
	public void onEnable() {
		plugin = this;
		
		getLogger().info("§aLoading Files ...");
	
		loadConfig();
		
		getLogger().info("");
		
		// onDisable never clears pFile, so a re-enable keeps the existing player file.
		if(pFile == null) {
			pFile = new PlayerFile();
		}
		
		//#############EVENTS###########
		getLogger().info("§aRegistering Events ...");
		registerEvents();
		
		//###############COMMANDS###################
		getLogger().info("§aRegistering Commands ...");
		registerCommands();
		getLogger().info("");
		
		// Built after loadConfig because its constructor reads GUI_NAME and REWARDS from the
		// config.
		if(rm == null) {
			rm = new RewardManager();
		}
		
		getLogger().info("==========================");
        getLogger().info("       DailyRewards       ");
        getLogger().info(" Author: Kestrel          ");
        getLogger().info(" Version: 1.0");
        getLogger().info("==========================");
	}
	
	public void onDisable() {
		plugin = null;
		rm = null;
		
		getLogger().info("§aSaving Files ...");
		
		saveConfig();
	}
	
	private void loadConfig() {
		try {
			if(!getDataFolder().exists()) {
				getDataFolder().mkdirs();
				
			}
			
			File file = new File(getDataFolder(), "config.yml");
			if (!file.exists()) {
				getLogger().info("§aCreating Config File ...");
				getConfig().options().copyDefaults(true).copyHeader(true);
				saveDefaultConfig();
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void registerEvents() {
		getServer().getPluginManager().registerEvents(new ClickEvent(), this);
	}
	
	private void registerCommands() {
		getCommand("dailyrewards").setExecutor(new RewardsCMD());
	}
}
