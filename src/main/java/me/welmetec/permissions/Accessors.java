package me.welmetec.permissions;

import java.lang.reflect.Field;

public final class Accessors {

    private Accessors() {
    }

    /**
     * The index-th field declared on the class whose type is fieldType, counted from 0; with a
     * name, only fields of that name count.
     */
    public static <T> FieldAccessor<T> getField(Class<?> target, String name, int index, Class<T> fieldType) {
        for (Field field : target.getDeclaredFields()) {
            if ((name == null || field.getName().equals(name)) && fieldType.isAssignableFrom(field.getType()) && index-- == 0) {
                field.setAccessible(true);
                return new FieldAccessor<T>() {

                    @Override
                    public T get(Object instance) {
                        try {
                            return fieldType.cast(field.get(instance));
                        } catch (IllegalAccessException ex) {
                            throw new IllegalStateException("Cannot read field " + field, ex);
                        }
                    }

                    @Override
                    public void set(Object instance, T value) {
                        try {
                            field.set(instance, value);
                        } catch (IllegalAccessException ex) {
                            throw new IllegalStateException("Cannot write field " + field, ex);
                        }
                    }
                };
            }
        }
        throw new IllegalArgumentException("Cannot find field " + index + " of type " + fieldType.getName() + " in " + target.getName());
    }
}
