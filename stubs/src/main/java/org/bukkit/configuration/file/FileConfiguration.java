// Stand-in for the game server's plugin API, written from what DirtPVP calls; not the real server.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<?, ?> map) {
        super(map);
    }

    /** Reads a YAML document; an empty one gives an empty configuration. */
    public static FileConfiguration load(InputStream in) {
        return new FileConfiguration(new Yaml().load(in));
    }
}
