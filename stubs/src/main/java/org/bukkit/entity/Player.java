// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** A player; the server keeps it across quit and join, as it keeps player data. */
public class Player extends Entity implements CommandSender {
    /** What the player was sent, in order. */
    public final List<String> messages = new ArrayList<>();
    public final Set<String> permissions = new HashSet<>();
    public World world = new World("world");
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean op;
    public boolean online;
    public InetSocketAddress address;
    public Player killer;
    private final Set<String> notForOps;
    private boolean flying;
    private boolean allowFlight;

    /** notForOps: the permissions that plugin.yml declares with default false. */
    public Player(String name, Set<String> notForOps) {
        super(name);
        this.notForOps = notForOps;
    }

    /** The offline-mode id, made from the name. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || op && !notForOps.contains(permission);
    }

    public World getWorld() {
        return world;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public boolean isOp() {
        return op;
    }

    public boolean isOnline() {
        return online;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public Player getKiller() {
        return killer;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
        System.out.println("[" + getName() + "] flying: " + flying);
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        System.out.println("[" + getName() + "] allowFlight: " + allowFlight);
    }
}
