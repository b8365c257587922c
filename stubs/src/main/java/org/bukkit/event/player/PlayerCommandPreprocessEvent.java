// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A command line that a player typed, slash included, before it runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
