package me.welmetec.permissions;

public final class CraftReflection {

    private CraftReflection() {
    }

    /**
     * The server implementation's class under org.bukkit.craftbukkit.&lt;version&gt;, e.g.
     * "entity.CraftHumanEntity".
     */
    public static Class<?> getCraftClass(String name) {
        String className = "org.bukkit.craftbukkit." + MinecraftVersion.getInstance().getVersion() + "." + name;
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("Cannot find " + className, ex);
        }
    }
}
