// Stand-in for the Minecraft server's API (org.bukkit): not the real one. Prints each change.
package org.bukkit;

public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTime(long time) {
        System.out.println("World " + name + ": time set to " + time);
    }

    public void setStorm(boolean storm) {
        System.out.println("World " + name + ": storm " + storm);
    }

    public void setThundering(boolean thundering) {
        System.out.println("World " + name + ": thundering " + thundering);
    }
}
