/*
 * Integration tests that copy the built plugin jar into a new temporary server folder, start one
 * server for the whole class and drive it with console lines. They check both the captured output
 * and the config.yml and players.yml files the plugin writes. Every test shares the same server,
 * output buffer and data folder, so stored chests and cooldowns carry over between tests. The
 * tests mostly use their own chest coordinates to keep them apart.
 */
package cz.cyritec.daily;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.cyritec.standin.StandinServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What DailyRewards does, run by its built jar in the stand-in server
 */
public class DailyRewardsIT {
	
	private static final String PREFIX = "§6[DailyRewards] §r";
	private static final String ADDED = "[Ada] " + PREFIX + "§aChest added.";
	private static final String NOT_CHEST = "[Ada] " + PREFIX + "§cYou are not looking at a chest!";
	private static final String USAGE = " /dailyrewards [help|reload|clear|add|set|remove]";
	/**
	 * A regex, not a literal, because the remaining cooldown may read 24 hours 0 or 23 hours 59
	 * minutes depending on how much time passes between the open and the retry. matches() needs
	 * the whole output, including its final newline.
	 */
	private static final String WAIT = "\\[Bob\\] §6\\[DailyRewards\\] §r§cYou can open the next crate in (24 hours 0|23 hours 59) minutes\\.\n";
	/**
	 * Holds all server output, since the server's PrintStream writes here with autoflush. run()
	 * resets it so that each call returns only the output of its own lines.
	 */
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
	private static File data;
	private static StandinServer server;
	
	@BeforeAll
	public static void start() throws IOException {
		
		// Created under target, so the plugin starts with no data folder and creates its files on
		// the first enable.
		Path folder = Files.createTempDirectory(Paths.get("target"), "server");
		Files.createDirectories(folder.resolve("plugins"));
		Files.copy(Paths.get("target/DailyRewards-1.0.jar"), folder.resolve("plugins/DailyRewards-1.0.jar"));
		data = folder.resolve("plugins/DailyRewards").toFile();
		server = new StandinServer(folder.toFile(), new PrintStream(OUT, true, "UTF-8"));
		server.start();
		
	}
	
	/**
	 * Output is decoded as UTF-8 because the plugin's messages contain the § colour sign.
	 */
	private static String run(String... lines) {
		
		OUT.reset();
		
		for(String line : lines) {
			server.line(line);
		}
		
		return new String(OUT.toByteArray(), UTF_8);
		
	}
	
	/**
	 * Reads the LOCATION list from disk rather than from the plugin, so these assertions pass only
	 * if add, remove and clear have already saved config.yml.
	 */
	private static List<String> locations() {
		return YamlConfiguration.loadConfiguration(new File(data, "config.yml")).getStringList("LOCATION");
	}
	
	/**
	 * First checks that stop writes the in-memory config back after the file is deleted. Then
	 * checks that a start with no file writes a byte-for-byte copy of the bundled default and logs
	 * the author line.
	 */
	@Test
	public void startCreatesTheDefaultConfigAndStopSavesIt() throws IOException {
		
		Path config = new File(data, "config.yml").toPath();
		Files.delete(config);
		server.stop();
		assertTrue(YamlConfiguration.loadConfiguration(config.toFile()).contains("REWARDS"));
		
		Files.delete(config);
		OUT.reset();
		server.start();
		assertTrue(OUT.toString("UTF-8").contains("[DailyRewards]  Author: Kestrel"));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), Files.readAllBytes(config));
		
	}
	
	/**
	 * The console is op, so a bare command and help both show the help lines. The non-op Joe gets
	 * only the usage line even for help, and an unknown subcommand gives the usage line even to
	 * the console.
	 */
	@Test
	public void helpForAdminsUsageForOthers() {
		
		String help = "[console] §6/dailyrewards help §7- shows this help\n";
		assertTrue(run("console /dailyrewards").startsWith(help));
		assertTrue(run("console /dailyrewards help").startsWith(help));
		assertEquals("[Joe]" + USAGE + "\n", run("Joe /dailyrewards help"));
		assertEquals("[console]" + USAGE + "\n", run("console /dailyrewards spin"));
		
	}
	
	@Test
	public void reloadReadsTheConfigFromDisk() throws IOException {
		
		Path config = new File(data, "config.yml").toPath();
		// Edits both a message and the crate title on disk, so the reload must re-read messages as
		// well as reward settings.
		String edited = new String(Files.readAllBytes(config), UTF_8).replace("Config reloaded.", "Read again.").replace("&6Daily Rewards", "&6Edited Crate");
		Files.write(config, edited.getBytes(UTF_8));
		
		assertEquals("[console] " + PREFIX + "§aRead again.\n", run("console /dailyrewards reload"));
		assertTrue(run("place 6 64 6 CHEST", "op Ray", "Ray look 6 64 6", "Ray /dailyrewards add", "Ray click", "tick 200").contains("[Ray] opens '§6Edited Crate'"));
		
		// Ray opens the crate again; the DISPLAY_NAME values are then changed by inserting &l
		// after their first character, and the reload must lead to the open crate closing within
		// 90 ticks.
		run("Ray click", "tick 112");
		String saved = new String(Files.readAllBytes(config), UTF_8);
		Files.write(config, saved.replaceAll("DISPLAY_NAME: (.)&", "DISPLAY_NAME: $1&l&").getBytes(UTF_8));
		assertTrue(run("console /dailyrewards reload", "tick 90").contains("[Ray] closes"));
		// Restores the saved config and reloads it so that later tests see the original names and
		// messages.
		Files.write(config, saved.getBytes(UTF_8));
		run("console /dailyrewards reload");
		
	}
	
	@Test
	public void addStoresTheChestOnce() {
		
		// The chest is added twice, once through add and once through set, yet it must be stored
		// once. 3 65 3 has no placed block, and the console has no block to look at, so it gets
		// the usage line.
		String out = run("place 3 64 3 CHEST", "op Ada", "Ada look 3 64 3", "Ada /dailyrewards add", "Ada /dailyrewards set", "Ada look 3 65 3", "Ada /dailyrewards add", "console /dailyrewards add");
		
		assertEquals(Arrays.asList(ADDED, ADDED, NOT_CHEST, "[console]" + USAGE), Arrays.asList(out.split("\n")));
		assertEquals(1, Collections.frequency(locations(), "Location{world=world,x=3.0,y=64.0,z=3.0,pitch=0.0,yaw=0.0}"));
		
	}
	
	@Test
	public void removeTakesTheChestOut() {
		
		// After remove, the click is no longer cancelled, so the server opens the plain chest.
		String out = run("place 4 64 4 CHEST", "op Ada", "Ada look 4 64 4", "Ada /dailyrewards add", "Ada /dailyrewards remove", "Ada click", "Ada look 4 65 4", "Ada /dailyrewards remove");
		
		assertEquals(Arrays.asList(ADDED, "[Ada] " + PREFIX + "§aChest removed.", "[Ada] opens chest 4 64 4", NOT_CHEST), Arrays.asList(out.split("\n")));
		assertFalse(locations().contains("Location{world=world,x=4.0,y=64.0,z=4.0,pitch=0.0,yaw=0.0}"));
		
	}
	
	@Test
	public void clearRemovesEveryChest() {
		
		run("place 5 64 5 CHEST", "op Ada", "Ada look 5 64 5", "Ada /dailyrewards add");
		
		assertEquals("[console] " + PREFIX + "§aAll chests were removed.\n", run("console /dailyrewards clear"));
		assertTrue(locations().isEmpty());
		// The chest stays in the world but is no longer stored, so a click opens it as a normal
		// chest.
		assertEquals("[Ada] opens chest 5 64 5\n", run("Ada click"));
		
	}
	
	@Test
	public void crateGivesTheRewardsOfTheMiddleSlots() {
		
		// Maps each reward's display name to the command expected for it, with %s as the player
		// name. Because no give command is registered, the server prints each dispatched command
		// as "console ran".
		Map<String, String> commands = new HashMap<>();
		commands.put("§b3 Diamonds", "give %s diamond 3");
		commands.put("§e8 Gold Ingots", "give %s gold_ingot 8");
		commands.put("§f16 Bread", "give %s bread 16");
		
		// Tom clicks 15 ticks after Steve, so the two crates run at the same time. The 125 ticks
		// let both reach the point where rewards are given.
		String out = run("place 1 64 1 CHEST", "op Ada", "Ada look 1 64 1", "Ada /dailyrewards add", "Steve look 1 64 1", "Steve click", "tick 15", "Tom look 1 64 1", "Tom click", "tick 125");
		String title = server.player("Steve").getOpenInventory().getTopInventory().getTitle();
		assertTrue(out.contains(ADDED + "\n[Steve] opens '"));
		
		for(String name : new String[] {"Steve", "Tom"}) {
			
			Inventory crate = server.player(name).getOpenInventory().getTopInventory();
			String given = "[" + name + "] hears LEVEL_UP\n";
			
			for(int slot : new int[] {11, 13, 15}) {
				given += "[server] console ran: " + String.format(commands.get(crate.getItem(slot).getItemMeta().getDisplayName()), name) + "\n";
			}
			
			assertTrue(out.contains(given), out);
			
		}
		
		// After 70 more ticks, Steve's crate ends with a firework sound and closes. Steve is now
		// on cooldown, yet the unstored chest at 9 64 9 still opens normally.
		assertTrue(run("tick 70").contains("[Steve] hears FIREWORK_BLAST\n[Steve] closes '" + title + "'\n"));
		assertEquals("[Steve] opens chest 9 64 9\n", run("place 9 64 9 CHEST", "Steve look 9 64 9", "Steve click"));
		
	}
	
	@Test
	public void cooldownMakesPlayersWaitAcrossRestarts() {
		
		long before = System.currentTimeMillis();
		run("place 2 64 2 CHEST", "op Ada", "Ada look 2 64 2", "Ada /dailyrewards add", "Bob look 2 64 2", "Bob click", "tick 200");
		
		assertTrue(run("Bob click", "tick 5").matches(WAIT));
		// Ada clicks twice in a row and gets the crate both times, while Bob gets the wait
		// message; the difference is that Ada is op and Bob is not.
		assertTrue(run("Ada click", "tick 200", "Ada click", "tick 200").matches("(?s)\\[Ada\\] opens.*\\[Ada\\] opens.*"));
		
		// players.yml stores the time of Bob's open in milliseconds under his UUID, so it must
		// fall within the span of this test.
		long opened = YamlConfiguration.loadConfiguration(new File(data, "players.yml")).getLong(server.player("Bob").getUniqueId().toString());
		assertTrue(opened >= before && opened <= System.currentTimeMillis());
		
		// A restart must reload that time from players.yml, so Bob still has to wait.
		server.stop();
		server.start();
		assertTrue(run("Bob click", "tick 5").matches(WAIT));
		
	}
	
	@Test
	public void broadcastReachesEveryOnlinePlayer() throws ReflectiveOperationException {
		
		run("Ann look 0 0 0", "Ben look 0 0 0");
		
		// The plugin's classes are loaded by its own plugin class loader, so LanguageManager is
		// reached through reflection and its static broadcastMessage is called with the message
		// key.
		Class<?> language = Bukkit.getPluginManager().getPlugin("DailyRewards").getClass().getClassLoader().loadClass("cz.cyritec.daily.Language.LanguageManager");
		OUT.reset();
		language.getMethod("broadcastMessage", String.class).invoke(null, "Cleared");
		String out = new String(OUT.toByteArray(), UTF_8);
		
		assertTrue(out.contains("[Ann] " + PREFIX + "§aAll chests were removed.\n[Ben] " + PREFIX + "§aAll chests were removed.\n"));
		
	}
	
}
