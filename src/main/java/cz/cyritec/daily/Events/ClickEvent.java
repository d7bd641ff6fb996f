package cz.cyritec.daily.Events;

import cz.cyritec.daily.Main;
import cz.cyritec.daily.Managers.LocationManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class ClickEvent implements Listener {
	
	/**
	 * Opens the reward crate instead of the chest,
	 * when the clicked chest location is stored
	 * 
	 * @param e Event of the click
	 */
	@EventHandler
	public void onClick(PlayerInteractEvent e) {
		
		// Locations are stored as Location.toString() text, so the key must match exactly; the
		// clicked block is non-null for RIGHT_CLICK_BLOCK, which is checked first.
		if(e.getAction() == Action.RIGHT_CLICK_BLOCK && LocationManager.getList().contains(e.getClickedBlock().getLocation().toString())) {
			
			e.setCancelled(true);
			
			Main.rm.openCrate(e.getPlayer());
			
		}
		
	}
	
}
