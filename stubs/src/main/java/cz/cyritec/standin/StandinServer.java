/*
 * Bukkit's real plugin manager, command map and scheduler run against proxy objects. Ticks run
 * only when a tick line asks for them, and a player exists from the first line that names it.
 */
package cz.cyritec.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.implementation.InvocationHandlerAdapter;

import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.StandardMessenger;

/**
 * A stand-in for a Minecraft 1.8.8 server, which is not started here. Bukkit's own plugin manager,
 * command map and scheduler load and run the plugins of FOLDER/plugins; the server, console, players,
 * blocks, world, inventories and item meta are plain objects built with byte-buddy, which answer
 * the methods that are called and give null, false or 0 for the rest. It takes console lines:
 * op NAME, place X Y Z MATERIAL, NAME look X Y Z, NAME click, NAME /LABEL ARGS, tick N, stop.
 */
public class StandinServer {

	private static final Map<Class<?>, Class<?>> TYPES = new HashMap<>();

	private final File folder;
	private final PrintStream out;
	private final Logger logger = Logger.getLogger("Minecraft");
	private final CraftScheduler scheduler = new CraftScheduler();
	private final SimpleServicesManager services = new SimpleServicesManager();
	private final StandardMessenger messenger = new StandardMessenger();
	private final Map<String, Map<String, Object>> players = new LinkedHashMap<>();
	private final Map<String, Material> blocks = new HashMap<>();
	private World world = make(World.class, (w, m, a) -> m.getReturnType() == String.class ? "world" : null);
	private ConsoleCommandSender console = make(ConsoleCommandSender.class, sender("console", Collections.singletonMap("op", true)));
	private ItemFactory items = make(ItemFactory.class, (f, m, a) -> {
		switch(m.getName()) {
		case "getItemMeta": return meta(new HashMap<>());
		case "isApplicable": return true;
		case "asMetaFor": return a[0];
		case "equals": return state(a[0]).equals(state(a[1]));
		}
		return null;
	});
	private SimpleCommandMap commands;
	private SimplePluginManager plugins;
	private int tick;

	/**
	 * Creates the server of this JVM, whose plugins are in folder/plugins, and prints to out
	 */
	public StandinServer(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			private final SimpleFormatter formatter = new SimpleFormatter();
			public void publish(LogRecord r) {
				out.println(formatter.formatMessage(r));
				if(r.getThrown() != null) r.getThrown().printStackTrace(out);
			}
			public void flush() {}
			public void close() {}
		});
		Bukkit.setServer(make(Server.class, (s, m, a) -> {
			switch(m.getName()) {
			case "getLogger": return logger;
			case "getPluginManager": return plugins;
			case "getScheduler": return scheduler;
			case "getServicesManager": return services;
			case "getMessenger": return messenger;
			case "getItemFactory": return items;
			case "getConsoleSender": return console;
			case "getUpdateFolder": return "update";
			case "getPluginCommand":
				Command c = commands.getCommand((String) a[0]);
				return c instanceof PluginCommand ? c : null;
			case "createInventory": return inventory((int) a[1], (String) a[2]);
			case "dispatchCommand": return command((CommandSender) a[0], (String) a[1]);
			// Only players receive the broadcast here, whereas CraftBukkit also sends it to the
			// console and to every other subscriber of the users broadcast channel.
			case "broadcastMessage":
				players.keySet().forEach(n -> player(n).sendMessage((String) a[0]));
				return players.size();
			}
			return null;
		}));
	}

	/**
	 * Loads and enables every plugins/*.jar
	 */
	public void start() {
		commands = new SimpleCommandMap(Bukkit.getServer());
		plugins = new SimplePluginManager(Bukkit.getServer(), commands);
		plugins.registerInterface(JavaPluginLoader.class);
		for(Plugin p : plugins.loadPlugins(new File(folder, "plugins"))) plugins.enablePlugin(p);
	}

	/**
	 * Disables the plugins
	 */
	public void stop() {
		plugins.disablePlugins();
	}

	/**
	 * Runs one console line
	 */
	public void line(String line) {
		String[] w = line.trim().split(" +");
		try {
			if(w[0].equals("op")) {
				playerState(w[1]).put("op", true);
			}else if(w[0].equals("place")) {
				blocks.put(w[1] + " " + w[2] + " " + w[3], Material.valueOf(w[4]));
			}else if(w[0].equals("tick")) {
				for(int i = 0; i < Integer.parseInt(w[1]); i++) scheduler.mainThreadHeartbeat(++tick);
			}else if(w[1].equals("look")) {
				playerState(w[0]).put("look", w[2] + " " + w[3] + " " + w[4]);
			}else if(w[1].equals("click")) {
				Block b = player(w[0]).getTargetBlock((HashSet<Byte>) null, 100);
				PlayerInteractEvent e = new PlayerInteractEvent(player(w[0]), Action.RIGHT_CLICK_BLOCK, null, b, BlockFace.UP);
				plugins.callEvent(e);
				if(!e.isCancelled() && b.getType() == Material.CHEST) out.println("[" + w[0] + "] opens chest " + b);
			}else if(w[1].startsWith("/")) {
				command(w[0].equals("console") ? console : player(w[0]), line.substring(line.indexOf('/') + 1));
			}else {
				out.println("[server] unknown line: " + line);
			}
		}catch(RuntimeException e) {
			e.printStackTrace(out);
		}
	}

	/**
	 * The player of that name, online from its first mention
	 */
	public Player player(String name) {
		return (Player) playerState(name).get("self");
	}

	/**
	 * What the stand-in keeps of that player: itself, op, the block it looks at and its open inventory
	 */
	private Map<String, Object> playerState(String name) {
		return players.computeIfAbsent(name, n -> {
			Map<String, Object> s = new HashMap<>();
			s.put("self", make(Player.class, sender(n, s)));
			return s;
		});
	}

	private InvocationHandler sender(String name, Map<String, Object> s) {
		return (p, m, a) -> {
			switch(m.getName()) {
			case "toString": case "getName": return name;
			case "getUniqueId": return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
			// Every permission check returns only whether the player is op, unlike Bukkit, where
			// permissions that default to true are also granted to non-ops.
			case "isOp": case "hasPermission": return s.containsKey("op");
			case "sendMessage":
				for(Object text : a[0] instanceof String ? a : (Object[]) a[0]) out.println("[" + name + "] " + text);
				return null;
			case "playSound":
				out.println("[" + name + "] hears " + a[1]);
				return null;
			// Both arguments are ignored and the block set by "look" is returned, unlike Bukkit,
			// which traces the line of sight up to the given distance.
			case "getTargetBlock": return block((String) s.getOrDefault("look", "0 0 0"));
			case "openInventory": case "closeInventory":
				Inventory now = a == null || a.length == 0 ? null : (Inventory) a[0];
				Inventory old = (Inventory) s.put("open", now);
				// No InventoryOpenEvent or InventoryCloseEvent is fired, as CraftBukkit does; only
				// a line is printed.
				if(old != null && old != now) out.println("[" + name + "] closes '" + old.getTitle() + "'");
				if(now != null && old != now) out.println("[" + name + "] opens '" + now.getTitle() + "'");
				// and returns the view, as getOpenInventory
			case "getOpenInventory":
				return make(InventoryView.class, (v, vm, va) -> vm.getName().equals("getPlayer") ? p : vm.getName().equals("getTopInventory") ? s.get("open") : null);
			}
			return null;
		};
	}

	private Block block(String xyz) {
		String[] c = xyz.split(" ");
		return make(Block.class, (b, m, a) -> {
			switch(m.getName()) {
			case "toString": return xyz;
			case "getType": return blocks.getOrDefault(xyz, Material.AIR);
			case "getLocation": return new Location(world, Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
			}
			return null;
		});
	}

	private Inventory inventory(int size, String title) {
		ItemStack[] items = new ItemStack[size];
		return make(Inventory.class, (i, m, a) -> {
			switch(m.getName()) {
			case "toString": case "getTitle": case "getName": return title;
			case "getSize": return size;
			case "getItem": return items[(int) a[0]];
			case "setItem": items[(int) a[0]] = (ItemStack) a[1];
			}
			return null;
		});
	}

	/**
	 * Item meta keeping its values in s, which serialize() returns
	 */
	private ItemMeta meta(Map<String, Object> s) {
		return make(ItemMeta.class, (i, m, a) -> {
			String n = m.getName();
			switch(n) {
			case "serialize": return s;
			case "clone": return meta(new HashMap<>(s));
			case "addEnchant": return s.put("Enchant" + ((Enchantment) a[0]).getId(), a[1]) == null;
			case "addItemFlags":
				Arrays.stream((Object[]) a[0]).forEach(flag -> s.put("Flag" + flag, true));
				return null;
			}
			if(n.startsWith("set")) s.put(n.substring(3), a[0]);
			return s.get(n.substring(3));
		});
	}

	private static Object state(Object meta) {
		return meta == null ? Collections.emptyMap() : ((ItemMeta) meta).serialize();
	}

	private boolean command(CommandSender sender, String line) {
		// An unknown command is only printed and true is still returned, unlike CraftBukkit, which
		// tells the sender the command is unknown and returns false.
		if(!commands.dispatch(sender, line)) out.println("[server] " + sender.getName() + " ran: " + line);
		return true;
	}

	/**
	 * Builds an object of type whose abstract methods, toString and clone go to h
	 */
	@SuppressWarnings("unchecked")
	private static <T> T make(Class<T> type, InvocationHandler h) {
		try {
			Class<?> c = TYPES.computeIfAbsent(type, t -> new ByteBuddy().subclass(t).defineField("h", InvocationHandler.class, Visibility.PUBLIC)
					.method(isAbstract().or(namedOneOf("toString", "clone"))).intercept(InvocationHandlerAdapter.toField("h")).make().load(t.getClassLoader()).getLoaded());
			T t = (T) c.getDeclaredConstructor().newInstance();
			c.getField("h").set(t, (InvocationHandler) (p, m, a) -> {
				Object r = h.invoke(p, m, a);
				return r != null || !m.getReturnType().isPrimitive() || m.getReturnType() == void.class ? r : Array.get(Array.newInstance(m.getReturnType(), 1), 0);
			});
			return t;
		}catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the server in the folder of the first argument and reads console lines until stop
	 */
	public static void main(String[] args) throws IOException {
		StandinServer server = new StandinServer(new File(args.length > 0 ? args[0] : "."), System.out);
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null && !line.trim().equals("stop")) server.line(line);
		server.stop();
	}

}
