// Stand-in for the Minecraft server's API (org.bukkit): not the real one.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/** Values under '.'-separated paths, each key kept in the order it was set. */
public class ConfigurationSection {

    private static final String LOCATION = "org.bukkit.Location";

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The section that holds the path's last key, or null; with create, missing sections are made. */
    private ConfigurationSection holder(String[] keys, boolean create) {
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1 && section != null; i++) {
            if (create && !(section.values.get(keys[i]) instanceof ConfigurationSection)) {
                section.values.put(keys[i], new ConfigurationSection());
            }
            section = section.getConfigurationSection(keys[i]);
        }
        return section;
    }

    public Object get(String path) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = holder(keys, false);
        return section == null ? null : section.values.get(keys[keys.length - 1]);
    }

    /** Stores value at path; null removes the key. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = holder(keys, value != null);
        if (value != null) {
            section.values.put(keys[keys.length - 1], value);
        } else if (section != null) {
            section.values.remove(keys[keys.length - 1]);
        }
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    /** The section at path; a path that ends in '.' names that section itself. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }

    /** The direct keys in the order they were set; with deep, also every path below them. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    /** Adds a read mapping: nested mappings become sections, and stored places Locations again. */
    protected void load(Map<?, ?> map) {
        map.forEach((key, value) -> values.put(String.valueOf(key), fromMap(value)));
    }

    private static Object fromMap(Object value) {
        if (!(value instanceof Map<?, ?> map)) return value;
        ConfigurationSection s = new ConfigurationSection();
        s.load(map);
        return !LOCATION.equals(s.get("==")) ? s : new Location(Bukkit.getWorld(s.getString("world")),
                s.getDouble("x"), s.getDouble("y"), s.getDouble("z"), (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
    }

    /** Plain maps to write, each Location stored by world name and x, y, z, yaw, pitch. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (value instanceof ConfigurationSection section) {
                value = section.toMap();
            } else if (value instanceof Location l) {
                value = Map.of("==", LOCATION, "world", l.getWorld().getName(), "x", l.getX(), "y", l.getY(), "z", l.getZ(), "yaw", l.getYaw(), "pitch", l.getPitch());
            }
            map.put(key, value);
        });
        return map;
    }
}
