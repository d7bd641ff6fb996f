package cz.cyritec.daily.Managers;

import cz.cyritec.daily.Format.TimeFormat;
import cz.cyritec.daily.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Builds a weighted reward pool from config, runs the spinning crate animation, and tracks
 * per-player cooldowns in PlayerFile.
 */
public class RewardManager {
	
	/**
	 * The field initializer reads the config, so Main.plugin must be set before this class is
	 * constructed.
	 */
	Inventory mainInv = Bukkit.createInventory(null, 27, ChatColor.translateAlternateColorCodes('&', Main.plugin.getConfig().getString("GUI_NAME")));
	
	private Random r = new Random();
	/**
	 * Players whose animation is running; a second crate is refused until tick 190 removes them.
	 */
	private List<Player> inCrate = new ArrayList<>();
	/**
	 * Weighted pool: each reward appears once per unit of chance plus one.
	 */
	private List<ItemStack> rewards = new ArrayList<>();
	/**
	 * Number of distinct reward entries, used to decide whether rerolling duplicates can ever end.
	 */
	private Integer differentRewards = 0;
	
	/**
	 * Constructor loading rewards.
	 */
	public RewardManager() {
		
		loadRewards();
		
	}
	
	/**
	 * Method clearing all data necessary for the opening of crates,
	 * and loading them again.
	 */
	public void reload() {
		
		mainInv = Bukkit.createInventory(null, 27, ChatColor.translateAlternateColorCodes('&', Main.plugin.getConfig().getString("GUI_NAME")));
		differentRewards = 0;
		inCrate.clear();
		rewards.clear();
		
		loadRewards();
		
	}
	
	/**
	 * Private method loading all rewards from config into the list of rewards.
	 */
	private void loadRewards() {
				
		// A REWARDS section with at least one entry is required, or getRandomReward cannot pick
		// anything.
		for (String location : Main.plugin.getConfig().getConfigurationSection("REWARDS").getKeys(false)) {
						
			String s = "REWARDS." + location;
			
			// MATERIAL must be a Material enum name.
			ItemStack is = new ItemStack(Material.getMaterial(Main.plugin.getConfig().getString(s + ".MATERIAL")));
			is.setDurability((short)Main.plugin.getConfig().getInt(s + ".DURABILITY"));
			is.setAmount(Main.plugin.getConfig().getInt(s + ".AMOUNT"));
			
			ItemMeta im = is.getItemMeta();
						
			if(Main.plugin.getConfig().getBoolean(s + ".ENCHANTED")) {
								
				// Combined with HIDE_ENCHANTS, this only makes the item glow.
				im.addEnchant(Enchantment.PROTECTION_ENVIRONMENTAL, 10, true);
				
			}
			
			im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
			im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
			im.addItemFlags(ItemFlag.HIDE_POTION_EFFECTS);
			
			String dname = Main.plugin.getConfig().getString(s + ".DISPLAY_NAME");
			im.setDisplayName(ChatColor.translateAlternateColorCodes('&', dname));
						
			List<String> lore = new ArrayList<String>();
			
			for(String l : Main.plugin.getConfig().getStringList(s + ".LORE")) {
								
				lore.add(ChatColor.translateAlternateColorCodes('&', l));
				
			}
						
			im.setLore(lore);
			
			is.setItemMeta(im);
				
			addItem(is, Main.plugin.getConfig().getInt(s + ".CHANCE"));
			
			differentRewards++;
			
		}
				
	}
	
	/**
	 * Adds item to list of rewards, increasing its chances
	 * of being drawn, according to the value in config.
	 * 
	 * @param is Item to be added
	 * @param chance defines how many times will it be added.
	 */
	private void addItem(ItemStack is, Integer chance) {
		
		if(chance < 0) {
			
			System.out.println("[DailyRewards] ERROR: One of your rewards has a negative chance!");
			
			rewards.add(is);
			
			return;
		}
		
		// Adds chance + 1 copies: chance 0 adds 1, chance 4 adds 5. A negative chance is logged
		// and counts as 1.
		for(int i = 0; i <= chance; i++) {
			
			rewards.add(is);
			
		}
		
	}
	
	/**
	 * Public method opening a crate for specified player
	 * 
	 * @param p Player to open a crate
	 */
	public void openCrate(Player p) {
		
		// hasWaited sends the wait message itself when it refuses.
		if(hasWaited(p)) {

			if(!inCrate.contains(p)) {
								
				inCrate.add(p);
				
				// The cooldown starts when the crate opens, before any reward is paid.
				startCooldown(p);
				
				ItemStack pane = new ItemStack(Material.STAINED_GLASS_PANE);
				
				pane.setDurability((short)15);
				
				ItemMeta mpane = pane.getItemMeta();
				
				// A name of just a colour code leaves the pane with no visible name.
				mpane.setDisplayName(String.valueOf(ChatColor.BLACK));
				
				pane.setItemMeta(mpane);
				
				ItemStack ppane = new ItemStack(Material.STAINED_GLASS_PANE);
				
				ppane.setDurability((short)5);
				
				ItemMeta mppane = ppane.getItemMeta();
				
				mppane.setDisplayName(String.valueOf(ChatColor.BLACK));
				
				ppane.setItemMeta(mppane);
				
				Sound firework = Sound.valueOf(Main.plugin.getConfig().getString("SOUNDS.FIREWORK"));
				Sound levelUp = Sound.valueOf(Main.plugin.getConfig().getString("SOUNDS.LEVEL_UP"));
				Sound itemPickUp = Sound.valueOf(Main.plugin.getConfig().getString("SOUNDS.ITEM_PICKUP"));
				
				// Each opening gets its own inventory, so players spinning at the same time do not
				// share slots.
				Inventory inv = Bukkit.createInventory(null, 27, mainInv.getTitle());
				
				// Runs once per tick from tick 0. At the nominal 20 ticks per second, the payout
				// at tick 120 comes about 6 s in and the close at 190 about 9.5 s in.
				BukkitRunnable r = new BukkitRunnable() {

					Integer interval = 0;
					
					public void run() {
						
						if(interval == 0) {
							
							p.openInventory(inv);
							
							// The highlighted frame slots 2, 4, 6 and 20, 22, 24 line up with the
							// winning middle slots 11, 13 and 15.
							for(int i = 0; i < 9; i++) {
								
								if(i == 2 || i == 4 || i == 6) {
									
									inv.setItem(i, ppane);
								}else {
									
									inv.setItem(i, pane);
								}
								
								
							}
							
							for(int i = 18; i < 27; i++) {

								if(i == 20 || i == 22 || i == 24) {
									
									inv.setItem(i, ppane);
								}else {
									
									inv.setItem(i, pane);
								}
								
							}
							
							for(int i = 9; i < 18; i++) {
								
								inv.setItem(i, getRandomReward());
								
							}
												
						}
						
						if(interval == 190) {
														
							inCrate.remove(p);
							
							p.playSound(p.getLocation(), firework, 1f, 1f);
							p.getOpenInventory().close();
							p.closeInventory();
							
							this.cancel();
						}
						
						if(interval == 120) {
							
							// Covers every middle slot except 11, 13 and 15, leaving the three
							// winners visible.
							inv.setItem(9, ppane);
							inv.setItem(10, ppane);
							inv.setItem(12, ppane);
							inv.setItem(14, ppane);
							inv.setItem(16, ppane);
							inv.setItem(17, ppane);
							
							p.playSound(p.getLocation(), levelUp, 1f, 1f);
							
							// Paid after the last shift at tick 109, so these slots no longer
							// change.
							giveRewards(p, inv.getItem(11));
							giveRewards(p, inv.getItem(13));
							giveRewards(p, inv.getItem(15));
							
						}
						
						// Shift the reward row left, with the steps getting rarer so the spin slows down
						if((interval < 20) || interval >= 20 && interval <= 42 && interval % 2 == 0 || interval >= 45 && interval <= 60 && interval % 3 == 0 || interval >= 64 && interval <= 76 && interval % 4 == 0 || interval >= 80 && interval < 95 && interval % 5 == 0 || interval == 101 || interval == 109) {
							
							// Shifts on ticks 0–19 every tick, then every 2nd, 3rd, 4th and 5th
							// tick, then 101 and 109: 47 shifts in all.
							inv.setItem(9, inv.getItem(10));
							inv.setItem(10, inv.getItem(11));
							inv.setItem(11, inv.getItem(12));
							inv.setItem(12, inv.getItem(13));
							inv.setItem(13, inv.getItem(14));
							inv.setItem(14, inv.getItem(15));
							inv.setItem(15, inv.getItem(16));
							inv.setItem(16, inv.getItem(17));
							
							ItemStack rr = getRandomReward();
							
							// Rerolls so neighbouring slots differ. With one distinct reward this
							// loop could never exit, hence the guard.
							if(differentRewards > 2) {
								
								while(rr.equals(inv.getItem(16))) {
									
									rr = getRandomReward();
									
								}
								
							}
							
							inv.setItem(17, rr);
							
							p.playSound(p.getLocation(), itemPickUp, 1f, 1f);
							
							p.openInventory(inv);
							
						}
						
						interval++;
						
					}
					
				};
				
				r.runTaskTimer(Main.plugin, 0, 1);
				
			}
		}
		
	}
	
	/**
	 * Private method returning random item from the list.
	 * 
	 * @return Random ItemStack Object.
	 */
	private ItemStack getRandomReward() {
		
		// The pool must not be empty, since nextInt(0) throws.
		return rewards.get(r.nextInt(rewards.size()));
		
	}
	
	/**
	 * Private method loading the commands of the reward matching the item
	 * from config file, and running them for the player.
	 * 
	 * @param p Player to recieve rewards
	 * @param is Item refering to which rewards should be rewarded
	 */
	private void giveRewards(Player p, ItemStack is) {
		
		List<String> cmds = new ArrayList<>();

		for (String location : Main.plugin.getConfig().getConfigurationSection("REWARDS").getKeys(false)) {
			
			String s = "REWARDS." + location;
			
			// Matched by display name; the first REWARDS entry with that name wins, and no match
			// runs no commands.
			if(ChatColor.translateAlternateColorCodes('&', Main.plugin.getConfig().getString(s + ".DISPLAY_NAME")).equals(is.getItemMeta().getDisplayName())) {
				
				cmds = Main.plugin.getConfig().getStringList(s + ".COMMANDS");
				
				break;
				
			}
			
		}
		
		for(String cmd : cmds) {
									
			// %PLAYER% is replaced with the player's name, and every command runs as the console.
			cmd = cmd.replace("%PLAYER%", p.getName());
			
			Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), cmd);
			
		}

	}
	
	/**
	 * Private method checking if player can open the reward crates
	 * or he has to wait to do so.
	 * 
	 * @param p Player to check.
	 * @return If player has not to wait.
	 */
	private boolean hasWaited(Player p) {
		
		// Players with no stored time can always open. Ops skip the cooldown too.
		if(Main.pFile.contains(p.getUniqueId().toString())){
									
			if(p.isOp()){
				
				return true;
			}
						
			long startTime = Main.pFile.getLong(p.getUniqueId().toString());
			
			long elapsedTime = System.currentTimeMillis() - startTime;
			// Truncated to whole seconds: 90500 ms elapsed with COOLDOWN 3600 leaves 3510 s, shown
			// as "58 minutes 30 seconds".
			int seconds = (int) (elapsedTime / 1000);
			Integer cooldown = Main.plugin.getConfig().getInt("COOLDOWN");
			
			if(seconds >= cooldown) {
				
				return true;
				
			}
			
			Integer waitTime = cooldown - seconds;
			
			String message = Main.plugin.getConfig().getString("MESSAGES.PLEASE_WAIT").replace("%TIME%", TimeFormat.convertTimeToString(waitTime));
			message = ChatColor.translateAlternateColorCodes('&', Main.plugin.getConfig().getString("PREFIX") + message);
			p.sendMessage(message);
			
			return false;
			
		}
		
		return true;
		
	}
	
	/**
	 * Private method setting opening time to the player file.
	 * 
	 * @param p Player that opened the crate.
	 */
	private void startCooldown(Player p) {
		
		// Stores epoch milliseconds under the player's UUID and saves at once, so the cooldown
		// survives restarts.
		Main.pFile.set(p.getUniqueId().toString(), System.currentTimeMillis());
		
		Main.pFile.save();
		
	}

}
