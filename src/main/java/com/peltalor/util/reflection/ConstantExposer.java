package com.peltalor.util.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Looks up the names of a class's constants by value, for readable log output.
 */
public final class ConstantExposer {

    private ConstantExposer() {
    }

    /**
     * Returns the name of the first public static final int field of the class (or of the
     * interfaces and classes it inherits public fields from) whose value is the given one.
     *
     * @return the field name, or null if no such constant has that value.
     */
    public static String get_public_static_final_int_Name(Class<?> cls, int value) {
        // getFields returns fields in no set order. When two constants share a value, which name
        // comes back is not fixed.
        for (Field field : cls.getFields()) {
            int modifiers = field.getModifiers();
            // Only primitive int fields count; Integer or long constants are skipped. getInt(null)
            // below works because the field is static.
            if (field.getType() == int.class && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                try {
                    if (field.getInt(null) == value) {
                        return field.getName();
                    }
                } catch (IllegalAccessException e) {
                    // getFields returns public fields only, so this does not happen
                }
            }
        }
        return null;
    }
}
