/*
 * Wraps a reflective Constructor so that callers can create instances without checked reflection
 * exceptions and can test objects for an exact class match. It also carries checkUpdates, a static
 * entry point that runs an UpdateChecker with the plugin's own version.
 */
package me.welmetec.permissions;

import java.lang.reflect.Constructor;

import me.welmetec.permissions.core.BukkitPlugin;

@SuppressWarnings("unused")
public class ConstructorHelper {
    
    Constructor<?> constructor;
    
    public ConstructorHelper() {
        
    }

    public static void checkUpdates() {
        // Runs synchronously on the calling thread, network request included.
        new UpdateChecker("TPerms", BukkitPlugin.getInstance().getDescription().getVersion()).run();

    }

    private ConstructorHelper(Constructor<?> constructor) {
        this(constructor, false);
    }

    public ConstructorHelper(Constructor<?> constructor, boolean forceAccess) {
        this.constructor = constructor;
        if (forceAccess) {
            // setAccessible(true) lets newInstance call a private or otherwise inaccessible
            // constructor.
            constructor.setAccessible(true);
        }
    }
    
    public Object newInstance(Object... initargs) {
        try {
            return constructor.newInstance(initargs);
        } catch (ReflectiveOperationException ex) {
            // Any reflective failure, including an exception thrown by the constructor itself,
            // surfaces as an unchecked RuntimeException with the cause attached.
            throw new RuntimeException("Cannot invoke constructor.", ex);
        }
    }

    public boolean isOfType(Object target) {
        // This is exact class equality, so a subclass instance returns false, and so does null.
        if ((target != null) && (constructor.getDeclaringClass().equals(target.getClass()))) {
            return true;
        }
        return false;
    }
}
