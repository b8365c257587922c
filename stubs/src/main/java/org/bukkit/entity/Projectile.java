// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.entity;

/** An arrow in flight, with the entity that shot it. */
public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Entity shooter) {
        super("arrow");
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
