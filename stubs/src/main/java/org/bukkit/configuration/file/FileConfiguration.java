// A stand-in for the Bukkit server API: a plug-in's settings, read from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads only a file's top-level keys, so a dotted path does not reach a nested value as it does in
 * Bukkit.
 */
public class FileConfiguration {
    private final Map<String, Object> values = new HashMap<>();

    // a missing file gives no values
    public static FileConfiguration load(File file) {
        FileConfiguration config = new FileConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Map<String, Object> read = new Yaml().load(reader);
                if (read != null) {
                    config.values.putAll(read);
                }
            } catch (IOException e) {
                // Throws here, unlike Bukkit's YamlConfiguration.loadConfiguration, which logs a
                // read error and keeps going.
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return config;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }
}
