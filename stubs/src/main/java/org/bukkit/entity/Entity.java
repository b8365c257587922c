// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.entity;

/** Any entity; a plain Entity stands for a mob. */
public class Entity {
    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
