// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
