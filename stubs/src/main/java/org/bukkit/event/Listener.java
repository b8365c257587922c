// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.event;

public interface Listener {
}
