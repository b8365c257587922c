package com.elnotor.dirtpvp;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class DirtPVPPlugin extends JavaPlugin implements Listener, TabExecutor {

    /**
     * Maps player UUID to the wall-clock millisecond time at which the tag ends.
     */
    private final Map<UUID, Long> combatUntil = new HashMap<>();
    private final Map<UUID, BukkitTask> expiryTasks = new HashMap<>();
    /**
     * Holds each tagged player's allowFlight value from before the first tag of the current
     * combat, used by the expiry task for restore-flight-after-combat.
     */
    private final Map<UUID, Boolean> previousAllowFlight = new HashMap<>();
    /**
     * Players who turned notifications off with /dirtpvp notify. This is kept only in memory.
     */
    private final Set<UUID> notifyToggledOff = new HashSet<>();
    private final List<KillRewardRule> killRewardRules = new ArrayList<>();

    private long combatDurationTicks;
    private long combatDurationMillis;

    private boolean disableFlightOnDamage;
    private boolean disableFlightOnAttack;
    private boolean disableFlightOnJoinIfTagged;
    private boolean restoreFlightAfterCombat;

    private boolean opBypass;
    private boolean permissionBypass;
    private String bypassPermission;

    private boolean anyDamage;
    private boolean playerVsPlayerOnly;
    private boolean attackAnyEntity;
    private boolean projectileCounts;

    private String worldsMode;
    private Set<String> configuredWorlds;

    private boolean blockedCommandsEnabled;
    private Set<String> blockedCommands;

    private boolean killRewardsEnabled;

    private boolean notificationsEnabled;
    private boolean notifyConsole;
    private boolean requireNotifyPermission;
    private String notifyPermission;
    private boolean notifyOnCombatTag;
    private boolean notifyOnCommandBlock;
    private boolean notifyOnFlightBlock;
    private boolean notifyOnKillReward;
    private boolean notifyOnKillRewardBlockedByIp;

    private String prefix;
    private String msgCombatStartDamaged;
    private String msgCombatStartAttack;
    private String msgCombatFlyBlocked;
    private String msgCombatEnded;
    private String msgCommandBlocked;

    private String msgNotifyCommandBlocked;
    private String msgNotifyCombatTagged;
    private String msgNotifyFlightBlocked;
    private String msgNotifyKillReward;
    private String msgNotifyKillRewardBlockedByIp;

    private String msgReloadSuccess;
    private String msgNoPermission;
    private String msgNotifyEnabled;
    private String msgNotifyDisabled;
    private String msgUsage;
    private String msgStatusSelf;
    private String msgStatusOther;
    private String msgPlayerNotFound;
    private String msgOnlyPlayers;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadPluginSettings();

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null when the command is not declared in plugin.yml. In that case the
        // plugin runs without its command.
        if (getCommand("dirtpvp") != null) {
            getCommand("dirtpvp").setExecutor(this);
            getCommand("dirtpvp").setTabCompleter(this);
        }

        getLogger().info("DirtPVP enabled.");
    }

    @Override
    public void onDisable() {
        // Cancelling the tasks here means no expiry callback runs after shutdown. All combat and
        // toggle state is held only in memory and is lost.
        for (BukkitTask task : expiryTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        expiryTasks.clear();
        combatUntil.clear();
        previousAllowFlight.clear();
        notifyToggledOff.clear();
        killRewardRules.clear();
    }

    private void loadPluginSettings() {
        reloadConfig();
        FileConfiguration config = getConfig();

        int seconds = config.getInt("combat.duration-seconds", 300);
        // Zero or negative durations fall back to 300 seconds, so a tag always lasts at least one
        // second.
        if (seconds < 1) {
            seconds = 300;
        }
        // The 1000L and 20L literals do the multiplication in long arithmetic. The default of 300
        // s becomes 300000 ms and 6000 ticks.
        this.combatDurationMillis = seconds * 1000L;
        this.combatDurationTicks = seconds * 20L;

        this.disableFlightOnDamage = config.getBoolean("flight.disable-on-damage", true);
        this.disableFlightOnAttack = config.getBoolean("flight.disable-on-attack", true);
        this.disableFlightOnJoinIfTagged = config.getBoolean("flight.disable-on-join-if-tagged", true);
        this.restoreFlightAfterCombat = config.getBoolean("flight.restore-flight-after-combat", false);

        this.opBypass = config.getBoolean("bypass.op-bypass", true);
        this.permissionBypass = config.getBoolean("bypass.permission-bypass", true);
        this.bypassPermission = config.getString("bypass.permission", "dirtpvp.bypass");

        this.anyDamage = config.getBoolean("tag-triggers.any-damage", true);
        this.playerVsPlayerOnly = config.getBoolean("tag-triggers.player-vs-player-only", false);
        this.attackAnyEntity = config.getBoolean("tag-triggers.attack-any-entity", true);
        this.projectileCounts = config.getBoolean("tag-triggers.projectile-counts", true);

        // Any mode other than "whitelist" or "blacklist" makes isWorldEnabled accept every world.
        this.worldsMode = config.getString("worlds.mode", "blacklist").toLowerCase(Locale.ROOT);
        this.configuredWorlds = new HashSet<>();
        for (String worldName : config.getStringList("worlds.list")) {
            if (worldName != null && !worldName.isBlank()) {
                // World names are stored lowercased so that matching in isWorldEnabled ignores
                // case.
                configuredWorlds.add(worldName.toLowerCase(Locale.ROOT));
            }
        }

        this.blockedCommandsEnabled = config.getBoolean("blocked-commands.enabled", true);
        this.blockedCommands = new HashSet<>();
        for (String command : config.getStringList("blocked-commands.commands")) {
            if (command == null) {
                continue;
            }
            String cleaned = normalizeCommand(command);
            if (!cleaned.isEmpty()) {
                blockedCommands.add(cleaned);
            }
        }

        this.killRewardsEnabled = config.getBoolean("kill-rewards.enabled", false);
        // Rules are cleared before refilling so that a reload replaces them rather than appending
        // duplicates. Combat state is not touched by a reload.
        this.killRewardRules.clear();
        ConfigurationSection rewardsSection = config.getConfigurationSection("kill-rewards.rewards");
        if (rewardsSection != null) {
            for (String key : rewardsSection.getKeys(false)) {
                ConfigurationSection rewardSection = rewardsSection.getConfigurationSection(key);
                if (rewardSection == null) {
                    continue;
                }

                boolean enabled = rewardSection.getBoolean("enabled", true);
                boolean ipCheck = rewardSection.getBoolean("ip-check", false);
                List<String> commands = new ArrayList<>();
                for (String command : rewardSection.getStringList("commands")) {
                    if (command != null && !command.isBlank()) {
                        commands.add(command);
                    }
                }

                killRewardRules.add(new KillRewardRule(key, enabled, ipCheck, commands));
            }
        }

        this.notificationsEnabled = config.getBoolean("notifications.enabled", true);
        this.notifyConsole = config.getBoolean("notifications.notify-console", false);
        this.requireNotifyPermission = config.getBoolean("notifications.require-permission", true);
        this.notifyPermission = config.getString("notifications.permission", "dirtpvp.notify");
        this.notifyOnCombatTag = config.getBoolean("notifications.send-on-combat-tag", false);
        this.notifyOnCommandBlock = config.getBoolean("notifications.send-on-command-block", true);
        this.notifyOnFlightBlock = config.getBoolean("notifications.send-on-flight-block", false);
        this.notifyOnKillReward = config.getBoolean("notifications.send-on-kill-reward", false);
        this.notifyOnKillRewardBlockedByIp = config.getBoolean("notifications.send-on-kill-reward-blocked-by-ip", false);

        this.prefix = color(config.getString("messages.prefix", "&8[&6DirtPVP&8] &r"));
        this.msgCombatStartDamaged = color(config.getString("messages.combat-start-damaged", "&cFlight disabled: you were damaged and are now in combat for &e%time%&c seconds."));
        this.msgCombatStartAttack = color(config.getString("messages.combat-start-attack", "&cFlight disabled: you attacked something and are now in combat for &e%time%&c seconds."));
        this.msgCombatFlyBlocked = color(config.getString("messages.combat-fly-blocked", "&cYou cannot fly while in combat. Time left: &e%time%&c seconds."));
        this.msgCombatEnded = color(config.getString("messages.combat-ended", "&aYour combat timer ended. You may fly again if you still have permission."));
        this.msgCommandBlocked = color(config.getString("messages.command-blocked", "&cYou cannot use &e/%command% &cwhile in combat. Time left: &e%time%&c seconds."));

        this.msgNotifyCommandBlocked = color(config.getString("messages.notify-command-blocked", "&e%player% &7tried to use &f/%command% &7while in combat."));
        this.msgNotifyCombatTagged = color(config.getString("messages.notify-combat-tagged", "&e%player% &7was combat tagged."));
        this.msgNotifyFlightBlocked = color(config.getString("messages.notify-flight-blocked", "&e%player% &7tried to fly while in combat."));
        this.msgNotifyKillReward = color(config.getString("messages.notify-kill-reward", "&eExecuted kill reward '&f%reward%&e' for &f%killer% &7after killing &f%victim%&7."));
        this.msgNotifyKillRewardBlockedByIp = color(config.getString("messages.notify-kill-reward-blocked-by-ip", "&cSkipped kill reward '&f%reward%&c' for &f%killer% &7because killer/victim IP matched."));

        this.msgReloadSuccess = color(config.getString("messages.reload-success", "&aDirtPVP config reloaded."));
        this.msgNoPermission = color(config.getString("messages.no-permission", "&cYou do not have permission."));
        this.msgNotifyEnabled = color(config.getString("messages.notify-enabled", "&aYou will now receive DirtPVP notifications."));
        this.msgNotifyDisabled = color(config.getString("messages.notify-disabled", "&cYou will no longer receive DirtPVP notifications."));
        this.msgUsage = color(config.getString("messages.usage", "&eUsage: /dirtpvp reload &7| &e/dirtpvp notify &7| &e/dirtpvp status [player]"));
        this.msgStatusSelf = color(config.getString("messages.status-self", "&eCombat status: &f%status% &7| Time left: &f%time%s"));
        this.msgStatusOther = color(config.getString("messages.status-other", "&e%player%'s combat status: &f%status% &7| Time left: &f%time%s"));
        this.msgPlayerNotFound = color(config.getString("messages.player-not-found", "&cPlayer not found."));
        this.msgOnlyPlayers = color(config.getString("messages.only-players", "&cOnly players can use this command."));
    }

    /**
     * MONITOR with ignoreCancelled means damage that another plugin cancelled never starts a tag.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamaged(EntityDamageEvent event) {
        if (!disableFlightOnDamage) {
            return;
        }
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();
        if (!isWorldEnabled(player.getWorld())) {
            return;
        }
        if (shouldIgnore(player)) {
            return;
        }

        // With player-vs-player-only set, this handler tags nobody, and victims are tagged only by
        // onEntityDamagedByEntity when a player is responsible.
        if (playerVsPlayerOnly) {
            return;
        }

        if (!anyDamage) {
            return;
        }

        enterCombat(player, msgCombatStartDamaged, notifyOnCombatTag);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamagedByEntity(EntityDamageByEntityEvent event) {
        Player attacker = getResponsiblePlayer(event.getDamager());
        boolean projectileHit = event.getDamager() instanceof Projectile;

        // The attacker is tagged whether or not flight.disable-on-damage is set. A projectile
        // counts only when projectile-counts is on.
        if (attacker != null
                && disableFlightOnAttack
                && isWorldEnabled(attacker.getWorld())
                && !shouldIgnore(attacker)
                && (!projectileHit || projectileCounts)) {
            // With attack-any-entity off, only hits on players tag the attacker.
            if (attackAnyEntity || event.getEntity() instanceof Player) {
                enterCombat(attacker, msgCombatStartAttack, notifyOnCombatTag);
            }
        }

        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        // The victim half of this handler is governed by flight.disable-on-damage, separately from
        // the attacker half above.
        if (!disableFlightOnDamage) {
            return;
        }

        Player victim = (Player) event.getEntity();
        if (!isWorldEnabled(victim.getWorld())) {
            return;
        }
        if (shouldIgnore(victim)) {
            return;
        }

        if (playerVsPlayerOnly) {
            if (attacker == null) {
                return;
            }
            if (projectileHit && !projectileCounts) {
                return;
            }
            enterCombat(victim, msgCombatStartDamaged, notifyOnCombatTag);
            return;
        }

        if (attacker != null) {
            if (projectileHit && !projectileCounts) {
                return;
            }
            enterCombat(victim, msgCombatStartDamaged, notifyOnCombatTag);
            return;
        }

        // This branch covers victims hit by an entity that no player is responsible for, such as a
        // mob.
        if (anyDamage) {
            enterCombat(victim, msgCombatStartDamaged, notifyOnCombatTag);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!killRewardsEnabled) {
            return;
        }

        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        if (killer == null) {
            return;
        }
        if (!isWorldEnabled(victim.getWorld())) {
            return;
        }

        // This is computed once for the death and shared by every rule. Missing addresses count as
        // different, so ip-check rules still run.
        boolean sameIp = hasSameIp(killer, victim);

        // Rules run in the order getKeys returned them at load time. Disabled rules and rules with
        // no commands are skipped silently.
        for (KillRewardRule rule : killRewardRules) {
            if (!rule.enabled() || rule.commands().isEmpty()) {
                continue;
            }

            if (rule.ipCheck() && sameIp) {
                if (notifyOnKillRewardBlockedByIp) {
                    notifyStaff(msgNotifyKillRewardBlockedByIp
                            .replace("%reward%", rule.name())
                            .replace("%killer%", killer.getName())
                            .replace("%victim%", victim.getName()));
                }
                continue;
            }

            for (String rawCommand : rule.commands()) {
                String finalCommand = rawCommand
                        .replace("%killer%", killer.getName())
                        .replace("%victim%", victim.getName());
                // Commands run as the console, with %killer% and %victim% replaced by the raw
                // player names.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
            }

            if (notifyOnKillReward) {
                notifyStaff(msgNotifyKillReward
                        .replace("%reward%", rule.name())
                        .replace("%killer%", killer.getName())
                        .replace("%victim%", victim.getName()));
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlightToggle(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        if (!isWorldEnabled(player.getWorld())) {
            return;
        }
        if (shouldIgnore(player)) {
            return;
        }
        if (!isInCombat(player.getUniqueId())) {
            return;
        }

        // Besides cancelling the toggle, flight permission is stripped again in case it was
        // granted back during the tag.
        event.setCancelled(true);
        disableFlightNow(player);
        player.sendMessage(withPrefix(replaceTime(msgCombatFlyBlocked, getRemainingSeconds(player.getUniqueId()))));

        if (notifyOnFlightBlock) {
            notifyStaff(replacePlayerAndCommand(msgNotifyFlightBlocked, player.getName(), ""));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!disableFlightOnJoinIfTagged) {
            return;
        }
        if (!isWorldEnabled(player.getWorld())) {
            return;
        }
        if (shouldIgnore(player)) {
            return;
        }
        // Tags survive logout because nothing removes them on quit. A player who rejoins before
        // expiry loses flight again here.
        if (isInCombat(player.getUniqueId())) {
            disableFlightNow(player);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!blockedCommandsEnabled) {
            return;
        }
        if (!isWorldEnabled(player.getWorld())) {
            return;
        }
        if (shouldIgnore(player)) {
            return;
        }
        if (!isInCombat(player.getUniqueId())) {
            return;
        }

        String message = event.getMessage();
        if (message == null || message.isBlank() || !message.startsWith("/")) {
            return;
        }

        // The leading slash and surrounding spaces are dropped before the first token is taken.
        // For example, "/Spawn home" gives the label "spawn", and "//wand" gives "wand" because
        // normalizeCommand strips one more slash.
        String raw = message.substring(1).trim();
        if (raw.isEmpty()) {
            return;
        }

        String[] split = raw.split("\\s+");
        String label = normalizeCommand(split[0]);
        if (!isBlockedCommand(label)) {
            return;
        }

        event.setCancelled(true);
        player.sendMessage(withPrefix(replaceTime(replaceCommand(msgCommandBlocked, label), getRemainingSeconds(player.getUniqueId()))));

        if (notifyOnCommandBlock) {
            notifyStaff(replacePlayerAndCommand(msgNotifyCommandBlocked, player.getName(), label));
        }
    }

    private void enterCombat(Player player, String startMessage, boolean sendNotify) {
        UUID uuid = player.getUniqueId();
        boolean alreadyInCombat = isInCombat(uuid);

        // Only the first tag records allowFlight, because disableFlightNow below sets it to false;
        // recording on a re-tag would store that false and lose the value to restore. This check
        // must stay before disableFlightNow.
        if (!previousAllowFlight.containsKey(uuid)) {
            previousAllowFlight.put(uuid, player.getAllowFlight());
        }

        disableFlightNow(player);

        long expiresAt = System.currentTimeMillis() + combatDurationMillis;
        combatUntil.put(uuid, expiresAt);

        BukkitTask oldTask = expiryTasks.remove(uuid);
        if (oldTask != null) {
            oldTask.cancel();
        }

        // Each tag cancels the previous task and schedules a new one, so at most one expiry task
        // per player is pending, and it ends the tag when its ticks have passed, even if that is
        // a little before the wall-clock expiry. It returns only if the tag is already gone.
        BukkitTask newTask = Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!combatUntil.containsKey(uuid)) {
                return;
            }

            combatUntil.remove(uuid);
            expiryTasks.remove(uuid);

            Player online = Bukkit.getPlayer(uuid);
            // The saved allowFlight is removed even for offline players, so someone whose tag ends
            // while they are logged out never gets flight restored.
            Boolean hadAllowFlight = previousAllowFlight.remove(uuid);

            if (online != null && online.isOnline()) {
                if (restoreFlightAfterCombat && Boolean.TRUE.equals(hadAllowFlight)) {
                    online.setAllowFlight(true);
                }
                online.sendMessage(withPrefix(msgCombatEnded));
            }
        }, combatDurationTicks);

        expiryTasks.put(uuid, newTask);

        // Start messages and staff notifications go out only when a tag begins, not when it is
        // extended. This also keeps a single hit that reaches both damage handlers from messaging
        // twice.
        if (!alreadyInCombat) {
            // %time% is the full configured duration, e.g. 300000 ms / 1000 = 300, not the time
            // left.
            player.sendMessage(withPrefix(replaceTime(startMessage, combatDurationMillis / 1000L)));

            if (sendNotify) {
                notifyStaff(replacePlayerAndCommand(msgNotifyCombatTagged, player.getName(), ""));
            }
        }
    }

    /**
     * Flying is switched off before allowFlight is removed. Each setter is called only when the
     * value would change.
     */
    private void disableFlightNow(Player player) {
        if (player.isFlying()) {
            player.setFlying(false);
        }
        if (player.getAllowFlight()) {
            player.setAllowFlight(false);
        }
    }

    /**
     * A label is blocked if it equals a configured entry, starts with that entry followed by ':',
     * or ends with ':' and that entry. For example, "essentials" and "home" block "essentials:home".
     */
    private boolean isBlockedCommand(String label) {
        if (blockedCommands.contains(label)) {
            return true;
        }

        // Also match namespaced labels such as "plugin:command"
        for (String blocked : blockedCommands) {
            if (label.endsWith(":" + blocked) || label.startsWith(blocked + ":")) {
                return true;
            }
        }
        return false;
    }

    private Player getResponsiblePlayer(Entity damager) {
        if (damager instanceof Player) {
            return (Player) damager;
        }

        if (damager instanceof Projectile) {
            if (!projectileCounts) {
                return null;
            }
            Object shooter = ((Projectile) damager).getShooter();
            if (shooter instanceof Player) {
                return (Player) shooter;
            }
        }

        return null;
    }

    private boolean hasSameIp(Player first, Player second) {
        // Only the host part is compared, so two connections from one address match even on
        // different ports.
        InetSocketAddress firstAddress = first.getAddress();
        InetSocketAddress secondAddress = second.getAddress();
        if (firstAddress == null || secondAddress == null) {
            return false;
        }
        if (firstAddress.getAddress() == null || secondAddress.getAddress() == null) {
            return false;
        }

        return firstAddress.getAddress().getHostAddress().equals(secondAddress.getAddress().getHostAddress());
    }

    private boolean shouldIgnore(Player player) {
        // Creative and spectator players are always exempt, whatever the bypass settings say.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return true;
        }

        if (opBypass && player.isOp()) {
            return true;
        }

        // A blank bypass permission turns permission bypass off instead of matching everyone.
        return permissionBypass && bypassPermission != null && !bypassPermission.isBlank() && player.hasPermission(bypassPermission);
    }

    private boolean isWorldEnabled(World world) {
        String worldName = world.getName().toLowerCase(Locale.ROOT);

        if (worldsMode.equals("whitelist")) {
            return configuredWorlds.contains(worldName);
        }

        if (worldsMode.equals("blacklist")) {
            return !configuredWorlds.contains(worldName);
        }

        return true;
    }

    private boolean isInCombat(UUID uuid) {
        Long expiresAt = combatUntil.get(uuid);
        if (expiresAt == null) {
            return false;
        }

        // An entry past its deadline counts as over here, but it stays with its task and saved
        // allowFlight until that task ends it with the end message and the flight restore.
        if (expiresAt <= System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    private long getRemainingSeconds(UUID uuid) {
        Long expiresAt = combatUntil.get(uuid);
        if (expiresAt == null) {
            return 0L;
        }

        long remaining = expiresAt - System.currentTimeMillis();
        if (remaining <= 0L) {
            return 0L;
        }

        // Round up to whole seconds
        return (remaining + 999L) / 1000L;
    }

    private void notifyStaff(String message) {
        if (!notificationsEnabled) {
            return;
        }

        String formatted = withPrefix(message);

        if (notifyConsole) {
            Bukkit.getConsoleSender().sendMessage(formatted);
        }

        // Console delivery above does not depend on per-player toggles. Players who toggled off
        // are skipped even when they hold the permission.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (notifyToggledOff.contains(online.getUniqueId())) {
                continue;
            }

            // With require-permission on and a blank permission set, no player receives
            // notifications.
            if (requireNotifyPermission && (notifyPermission == null || notifyPermission.isBlank() || !online.hasPermission(notifyPermission))) {
                continue;
            }

            online.sendMessage(formatted);
        }
    }

    private String normalizeCommand(String command) {
        String cleaned = command.toLowerCase(Locale.ROOT).trim();
        if (cleaned.startsWith("/")) {
            cleaned = cleaned.substring(1);
        }
        return cleaned;
    }

    private String replaceTime(String message, long seconds) {
        return message.replace("%time%", String.valueOf(seconds));
    }

    private String replaceCommand(String message, String command) {
        return message.replace("%command%", command);
    }

    private String replacePlayerAndCommand(String message, String player, String command) {
        return message.replace("%player%", player).replace("%command%", command);
    }

    private String withPrefix(String message) {
        return prefix + message;
    }

    /**
     * Every '&' becomes '§', including literal ampersands in message text. A missing message
     * becomes an empty string.
     */
    private String color(String input) {
        if (input == null) {
            return "";
        }
        return input.replace("&", "§");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(withPrefix(msgUsage));
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("dirtpvp.reload")) {
                sender.sendMessage(withPrefix(msgNoPermission));
                return true;
            }

            loadPluginSettings();
            sender.sendMessage(withPrefix(msgReloadSuccess));
            return true;
        }

        if (args[0].equalsIgnoreCase("notify")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(withPrefix(msgOnlyPlayers));
                return true;
            }

            Player player = (Player) sender;
            if (requireNotifyPermission && (notifyPermission == null || notifyPermission.isBlank() || !player.hasPermission(notifyPermission))) {
                player.sendMessage(withPrefix(msgNoPermission));
                return true;
            }

            UUID uuid = player.getUniqueId();
            if (notifyToggledOff.contains(uuid)) {
                notifyToggledOff.remove(uuid);
                player.sendMessage(withPrefix(msgNotifyEnabled));
            } else {
                notifyToggledOff.add(uuid);
                player.sendMessage(withPrefix(msgNotifyDisabled));
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("status")) {
            if (args.length == 1) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(withPrefix(msgOnlyPlayers));
                    return true;
                }

                Player player = (Player) sender;
                boolean inCombat = isInCombat(player.getUniqueId());
                long time = getRemainingSeconds(player.getUniqueId());
                String status = inCombat ? "IN_COMBAT" : "SAFE";
                player.sendMessage(withPrefix(msgStatusSelf.replace("%status%", status).replace("%time%", String.valueOf(time))));
                return true;
            }

            // The name must match an online player exactly.
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(withPrefix(msgPlayerNotFound));
                return true;
            }

            boolean inCombat = isInCombat(target.getUniqueId());
            long time = getRemainingSeconds(target.getUniqueId());
            String status = inCombat ? "IN_COMBAT" : "SAFE";
            sender.sendMessage(withPrefix(msgStatusOther
                    .replace("%player%", target.getName())
                    .replace("%status%", status)
                    .replace("%time%", String.valueOf(time))));
            return true;
        }

        sender.sendMessage(withPrefix(msgUsage));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Subcommands are offered by case-insensitive prefix. An empty argument lists all three.
        if (args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            if ("reload".startsWith(input)) {
                completions.add("reload");
            }
            if ("notify".startsWith(input)) {
                completions.add("notify");
            }
            if ("status".startsWith(input)) {
                completions.add("status");
            }
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("status")) {
            String input = args[1].toLowerCase(Locale.ROOT);
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getName().toLowerCase(Locale.ROOT).startsWith(input)) {
                    completions.add(online.getName());
                }
            }
        }

        return completions;
    }

    /**
     * One entry under kill-rewards.rewards. name is the config key, and commands holds only the
     * non-blank lines.
     */
    private record KillRewardRule(String name, boolean enabled, boolean ipCheck, List<String> commands) {
    }
}
