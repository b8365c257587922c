// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
