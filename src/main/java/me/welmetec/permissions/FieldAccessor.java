package me.welmetec.permissions;

/**
 * Reads and writes one field of an object, whatever its access.
 */
public interface FieldAccessor<T> {

    T get(Object target);

    void set(Object target, T value);
}
