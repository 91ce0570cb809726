/*
 * Holds a static null-safe equality check; the private constructor prevents instances.
 */
package com.rennono.baby.crying.sounds;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
