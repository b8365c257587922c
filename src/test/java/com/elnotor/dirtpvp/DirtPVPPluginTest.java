/*
 * Drives the DirtPVP plug-in end to end through the console-driven org.bukkit.Server. Each test
 * calls start, which can rewrite config.yml in a JUnit temporary plugins folder, builds a new
 * Server and loads the plug-in from the test class path. The test then feeds console lines through
 * run and reads results back from the server's shared lists: the messages each Player was sent,
 * consoleMessages, and ranCommands, which holds command lines that reached dispatch with no
 * plug-in command to handle them. The tagged helper is itself a console command, so it needs a
 * started server and adds to consoleMessages. Calling start again within one test replaces the
 * server, so players must join again.
 */
package com.elnotor.dirtpvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test loads the plug-in into the stand-in server, as the start command does, and types console lines. */
class DirtPVPPluginTest {
    /**
     * Only a substring of the expiry message, because got matches with contains and so ignores the
     * colour codes around it.
     */
    private static final String ENDED = "combat timer ended";

    /**
     * JUnit gives each test a new empty folder, so the plug-in writes its default config.yml
     * unless writeConfig puts a file there first.
     */
    @TempDir
    File plugins;
    private Server server;

    private File configFile() {
        return new File(plugins, "DirtPVP/config.yml");
    }

    /** Replaces config.yml with these lines; missing keys take the code's defaults. */
    private void writeConfig(String... config) throws Exception {
        // The DirtPVP folder does not exist until the plug-in first enables, so writing before
        // start must create it.
        configFile().getParentFile().mkdirs();
        Files.writeString(configFile().toPath(), String.join("\n", config));
    }

    /** Starts a new server with the plug-in; config lines, when given, replace config.yml first. */
    private void start(String... config) throws Exception {
        if (config.length > 0) {
            writeConfig(config);
        }
        server = new Server();
        // load finds plugin.yml and the main class through the test class loader and also enables
        // the plug-in, so config.yml is read at this point.
        server.load(getClass().getClassLoader(), plugins);
    }

    /**
     * Only the last line's result comes back; for example, run("join Steve", "fly Steve") gives
     * the PlayerToggleFlightEvent.
     */
    private Object run(String... lines) throws InterruptedException {
        Object result = null;
        for (String line : lines) {
            result = server.handle(line);
        }
        return result;
    }

    /**
     * The line must fire an event (fly, cmd, damage and so on); a line such as wait returns null,
     * and the call then fails with a NullPointerException.
     */
    private boolean cancelled(String line) throws InterruptedException {
        return ((Event) run(line)).isCancelled();
    }

    private Player player(String name) {
        return server.players.get(name);
    }

    private boolean got(String name, String text) {
        return player(name).messages.stream().anyMatch(message -> message.contains(text));
    }

    /**
     * Throws IndexOutOfBoundsException while the console has received nothing.
     */
    private String lastConsoleMessage() {
        return server.consoleMessages.get(server.consoleMessages.size() - 1);
    }

    /**
     * Relies on the status reply being the newest console message.
     */
    private boolean tagged(String name) throws InterruptedException {
        run("dirtpvp status " + name);
        return lastConsoleMessage().contains("IN_COMBAT");
    }

    @Test
    void job01EnableWritesConfigAndDisableClearsTagsAndTasks() throws Exception {
        start();
        // 300 seconds is the default duration that the messages in the later tests expect.
        assertTrue(Files.readString(configFile().toPath()).contains("duration-seconds: 300"));
        writeConfig("combat: {duration-seconds: 1}");
        // reload reads the rewritten file, so the tag made here lasts 1 second.
        run("dirtpvp reload", "join Steve", "damage Steve");
        assertTrue(tagged("Steve"));
        server.stop();
        assertFalse(tagged("Steve"));
        // 1.2 seconds is 24 ticks, past the 1-second tag, so an expiry task still scheduled would
        // have sent the end message.
        run("wait 1.2");
        assertFalse(got("Steve", ENDED));
    }

    @Test
    void job02DamageTagsAndTakesFlight() throws Exception {
        start();
        // Steve is flying when hit, so the damage must clear both the flying state and the
        // permission to fly.
        run("join Steve", "allowfly Steve", "fly Steve", "damage Steve");
        assertFalse(player("Steve").isFlying());
        assertFalse(player("Steve").getAllowFlight());
        assertTrue(got("Steve", "you were damaged and are now in combat for §e300§c seconds"));
    }

    @Test
    void damageTriggerSettings() throws Exception {
        // Plain damage, mob damage and a projectile all fail to tag here; only melee from another
        // player tags.
        start("tag-triggers: {player-vs-player-only: true, projectile-counts: false}");
        run("join Steve", "join Alex", "damage Steve", "hit zombie Steve", "shoot Alex Steve");
        assertFalse(tagged("Steve"));
        run("hit Alex Steve");
        assertTrue(tagged("Steve"));

        // With any-damage off, plain and mob damage no longer tag, but a player's projectile still
        // does.
        start("tag-triggers: {any-damage: false}");
        run("join Steve", "join Alex", "damage Steve", "hit zombie Steve");
        assertFalse(tagged("Steve"));
        run("shoot Alex Steve");
        assertTrue(tagged("Steve"));

        // The victim is left alone when disable-on-damage is off, while the attack rule still tags
        // the attacker.
        start("flight: {disable-on-damage: false}");
        run("join Steve", "join Alex", "hit Alex Steve");
        assertFalse(tagged("Steve"));
        assertTrue(tagged("Alex"));
    }

    @Test
    void job03AttackTagsAndASecondTagSendsNoSecondMessage() throws Exception {
        start();
        // Steve hits a mob and then shoots another one; the second tag must add no message, so
        // exactly one line arrives.
        run("join Steve", "hit Steve zombie", "shoot Steve skeleton");
        assertEquals(List.of("§8[§6DirtPVP§8] §r§cFlight disabled: you attacked something and are now in combat for §e300§c seconds."),
                player("Steve").messages);
    }

    @Test
    void attackTriggerSettings() throws Exception {
        // Hitting a mob and shooting a player do not tag; melee on a player still does.
        start("tag-triggers: {attack-any-entity: false, projectile-counts: false}");
        run("join Steve", "join Alex", "hit Steve zombie", "shoot Steve Alex");
        assertFalse(tagged("Steve"));
        run("hit Steve Alex");
        assertTrue(tagged("Steve"));

        start("flight: {disable-on-attack: false}");
        run("join Steve", "hit Steve zombie");
        assertFalse(tagged("Steve"));
    }

    @Test
    void job04FlightToggleIsBlockedInCombat() throws Exception {
        start();
        // allowfly after the tag grants flight again, so the blocked toggle itself must take it
        // away.
        run("join Steve", "damage Steve", "allowfly Steve");
        assertTrue(cancelled("fly Steve"));
        assertFalse(player("Steve").isFlying());
        assertFalse(player("Steve").getAllowFlight());
        assertTrue(got("Steve", "You cannot fly while in combat. Time left: §e300§c"));
    }

    @Test
    void job05RejoinWhileTaggedTakesFlight() throws Exception {
        start();
        // Player objects outlive quit, so allowfly reaches the offline player, and the join
        // handler must take flight away again.
        run("join Steve", "damage Steve", "quit Steve", "allowfly Steve", "join Steve");
        assertFalse(player("Steve").getAllowFlight());
    }

    @Test
    void job06BlockedCommandsAreCancelledOnlyInCombat() throws Exception {
        start();
        // Before the tag, /spawn goes through and is recorded without its slash; once Steve is
        // tagged, the same line is cancelled and never dispatched.
        run("join Steve", "cmd Steve /spawn", "damage Steve");
        assertEquals(List.of("spawn"), server.ranCommands);
        assertTrue(cancelled("cmd Steve /spawn"));
        assertTrue(got("Steve", "You cannot use §e/spawn §cwhile in combat. Time left: §e300§c"));
    }

    @Test
    void blockedCommandMatching() throws Exception {
        // Config entries are given with and without a slash and in mixed case.
        start("blocked-commands: {commands: [/Spawn, home]}");
        run("join Steve", "damage Steve");
        // Upper case, trailing arguments and either side of a colon-prefixed label must all still
        // be blocked.
        for (String line : List.of("/SPAWN", "/spawn here", "/essentials:home", "/home:set")) {
            assertTrue(cancelled("cmd Steve " + line), line);
        }
        assertFalse(cancelled("cmd Steve /msg Alex hi"));
        // Only /msg reached dispatch, because every cancelled line stops at the event.
        assertEquals(List.of("msg Alex hi"), server.ranCommands);

        start("blocked-commands: {enabled: false}");
        run("join Steve", "damage Steve");
        assertFalse(cancelled("cmd Steve /spawn"));
    }

    @Test
    void job07TagExpiresAndRestoresFlightThatWasThere() throws Exception {
        start("combat: {duration-seconds: 1}", "flight: {restore-flight-after-combat: true}");
        // Steve may fly before the hit and Alex may not; restoring returns each player to their
        // own earlier state, so Alex stays grounded.
        run("join Steve", "join Alex", "allowfly Steve", "hit Alex Steve", "wait 1");
        assertTrue(got("Steve", ENDED));
        assertTrue(got("Alex", ENDED));
        assertTrue(player("Steve").getAllowFlight());
        assertFalse(player("Alex").getAllowFlight());

        // Catch-up ticks run the expiry task before the wall-clock deadline; the tag still ends.
        run("allowfly Steve", "damage Steve");
        for (int tick = 0; tick < 20; tick++) {
            Bukkit.getScheduler().tick();
        }
        assertFalse(tagged("Steve"));
        // Two end messages: one from the first expiry above and one from this catch-up run.
        assertEquals(2, player("Steve").messages.stream().filter(message -> message.contains(ENDED)).count());
        assertTrue(player("Steve").getAllowFlight());
    }

    @Test
    void expiryRules() throws Exception {
        // A zero duration is not used as it stands; the message still shows the 300-second
        // default.
        start("combat: {duration-seconds: 0}");
        run("join Steve", "damage Steve");
        assertTrue(got("Steve", "in combat for §e300§c seconds"));

        start("combat: {duration-seconds: 1}");
        // The second damage at 0.6 s resets the 1-second timer to end at 1.6 s, so the tag still
        // holds at 1.2 s and has ended by 1.7 s.
        run("join Steve", "allowfly Steve", "damage Steve", "wait 0.6", "damage Steve", "wait 0.6");
        assertFalse(got("Steve", ENDED));
        run("wait 0.5");
        assertTrue(got("Steve", ENDED));
        // restore-flight-after-combat is not set here, so the flight taken by the damage stays off
        // after expiry.
        assertFalse(player("Steve").getAllowFlight());
    }

    @Test
    void job08KillRewardsRunEnabledRulesAsConsole() throws Exception {
        start("kill-rewards: {enabled: true, rewards: {"
                + "gift: {commands: ['give %killer% diamond']},"
                + "disabled-rule: {enabled: false, commands: ['say no']},"
                + "fair: {ip-check: true, commands: ['say %killer% beat %victim%']}}}");
        // gift runs, disabled-rule is skipped, and fair passes its ip-check because the addresses
        // differ. The zombie kill has no player killer and runs nothing, and the expected list
        // follows the rules' order in the file.
        run("join Steve 10.0.0.1", "join Alex 10.0.0.2", "kill Steve Alex", "kill zombie Alex");
        assertEquals(List.of("give Steve diamond", "say Steve beat Alex"), server.ranCommands);
    }

    @Test
    void killRewardIpCheckSkipsSameAddress() throws Exception {
        start("kill-rewards: {enabled: true, rewards: {fair: {ip-check: true, commands: ['say %victim%']}}}",
                "notifications: {notify-console: true, send-on-kill-reward-blocked-by-ip: true}");
        // Both players join from the same address, so the ip-check rule is skipped and the console
        // is told.
        run("join Steve 10.0.0.1", "join Alex 10.0.0.1", "kill Steve Alex");
        assertEquals(List.of(), server.ranCommands);
        assertTrue(lastConsoleMessage().contains("Skipped kill reward '§ffair§c' for §fSteve"));

        // Without enabled: true the kill-rewards section stays off, so even a matching rule runs
        // nothing.
        start("kill-rewards: {rewards: {gift: {commands: ['say %victim%']}}}");
        run("join Steve 10.0.0.1", "join Alex 10.0.0.2", "kill Steve Alex");
        assertEquals(List.of(), server.ranCommands);
    }

    @Test
    void job09StaffNotificationsReachConsoleAndPermittedPlayers() throws Exception {
        start("notifications: {notify-console: true, send-on-combat-tag: true}");
        // Only Mod holds dirtpvp.notify, so Alex, who is also online, gets nothing.
        run("join Steve", "join Mod", "perm Mod dirtpvp.notify", "join Alex", "damage Steve");
        assertTrue(got("Mod", "Steve §7was combat tagged"));
        assertFalse(got("Alex", "was combat tagged"));
        // After Mod turns notifications off, Alex's tag still reaches the console but not Mod.
        run("cmd Mod /dirtpvp notify", "damage Alex");
        assertFalse(got("Mod", "Alex §7was combat tagged"));
        assertTrue(lastConsoleMessage().contains("Alex §7was combat tagged"));
    }

    @Test
    void notificationSettings() throws Exception {
        // With require-permission false, every online player, here Alex, receives staff alerts.
        start("notifications: {require-permission: false}", "blocked-commands: {commands: [spawn]}");
        run("join Steve", "join Alex", "damage Steve", "cmd Steve /spawn");
        assertTrue(got("Alex", "Steve §7tried to use §f/spawn"));

        // enabled false silences every target, the console included, despite notify-console; no
        // tagged call runs here, so the console list stays empty.
        start("notifications: {enabled: false, notify-console: true, require-permission: false}",
                "blocked-commands: {commands: [spawn]}");
        run("join Steve", "join Alex", "damage Steve", "cmd Steve /spawn");
        assertFalse(got("Alex", "tried to use"));
        assertTrue(server.consoleMessages.isEmpty());
    }

    @Test
    void job10ReloadReplacesSettingsAndRulesAndKeepsTags() throws Exception {
        start();
        // Alex is neither op nor given any permission, so reload is refused.
        run("join Steve", "join Alex", "damage Steve", "cmd Alex /dirtpvp reload");
        assertTrue(got("Alex", "You do not have permission."));
        writeConfig("kill-rewards: {enabled: true, rewards: {gift: {commands: ['say %killer%']}}}");
        // A second reload in a row must also succeed, and Steve's tag must survive both.
        run("dirtpvp reload", "dirtpvp reload");
        assertTrue(lastConsoleMessage().contains("DirtPVP config reloaded."));
        assertTrue(tagged("Steve"));
        // The kill runs only the reward rule from the new file.
        run("kill Alex Steve");
        assertEquals(List.of("say Alex"), server.ranCommands);
    }

    @Test
    void job11NotifyTogglesForPermittedPlayersOnly() throws Exception {
        start();
        run("join Mod", "perm Mod dirtpvp.notify", "join Steve", "cmd Mod /dirtpvp notify");
        assertTrue(got("Mod", "You will no longer receive DirtPVP notifications."));
        // The second toggle turns Mod's notifications back on; Steve lacks the permission, and the
        // console is not a player.
        run("cmd Mod /dirtpvp notify", "cmd Steve /dirtpvp notify", "dirtpvp notify");
        assertTrue(got("Mod", "You will now receive DirtPVP notifications."));
        assertTrue(got("Steve", "You do not have permission."));
        assertTrue(lastConsoleMessage().contains("Only players can use this command."));
    }

    @Test
    void job12StatusOfSelfAndOthers() throws Exception {
        start();
        run("join Steve", "damage Steve", "cmd Steve /dirtpvp status");
        assertTrue(got("Steve", "Combat status: §fIN_COMBAT §7| Time left: §f300s"));
        run("dirtpvp status Steve");
        assertTrue(lastConsoleMessage().contains("Steve's combat status: §fIN_COMBAT"));
        // Player lookup is exact, so lower-case steve matches nobody.
        run("dirtpvp status steve");
        assertTrue(lastConsoleMessage().contains("Player not found."));
        run("dirtpvp status");
        assertTrue(lastConsoleMessage().contains("Only players can use this command."));
    }

    @Test
    void job13UsageAndTabCompletion() throws Exception {
        start();
        run("dirtpvp");
        assertTrue(lastConsoleMessage().contains("Usage: /dirtpvp reload"));
        run("dirtpvp what");
        assertTrue(lastConsoleMessage().contains("Usage: /dirtpvp reload"));
        run("join Steve", "join Alex");
        // The trailing space yields an empty last word, which every subcommand matches, in this
        // order.
        assertEquals(List.of("reload", "notify", "status"), run("tab Steve /dirtpvp "));
        // Prefixes match ignoring case, for subcommands and for player names alike, so a finds
        // Alex.
        assertEquals(List.of("status"), run("tab Steve /dirtpvp ST"));
        assertEquals(List.of("Alex"), run("tab Steve /dirtpvp status a"));
    }

    @Test
    void job14ExemptGameModesBypassesAndWorlds() throws Exception {
        start();
        // C and S are in exempt game modes, O is op and P holds dirtpvp.bypass. Steve is tagged
        // first and then switches to creative, which must also lift the command block.
        run("join C", "gamemode C creative", "join S", "gamemode S spectator", "join O", "op O", "join P",
                "perm P dirtpvp.bypass", "damage C", "damage S", "damage O", "damage P", "join Steve", "damage Steve",
                "gamemode Steve creative");
        for (String name : List.of("C", "S", "O", "P")) {
            assertFalse(tagged(name), name);
        }
        assertFalse(cancelled("cmd Steve /spawn"));

        // With both bypass switches off, op status and the permission no longer protect.
        start("bypass: {op-bypass: false, permission-bypass: false}");
        run("join O", "op O", "join P", "perm P dirtpvp.bypass", "damage O", "damage P");
        assertTrue(tagged("O"));
        assertTrue(tagged("P"));

        // Mode and world names match ignoring case; players start in world, which this whitelist
        // leaves out.
        start("worlds: {mode: WhiteList, list: [Arena]}");
        run("join Steve", "damage Steve");
        assertFalse(tagged("Steve"));
        run("world Steve arena", "damage Steve");
        assertTrue(tagged("Steve"));

        // Blacklisting WORLD excludes the default world, named world.
        start("worlds: {mode: blacklist, list: [WORLD]}");
        run("join Steve", "damage Steve");
        assertFalse(tagged("Steve"));
    }
}
