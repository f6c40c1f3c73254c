/*
 * Lazy holder: the single instance is created when InstanceHolder is first accessed.
 */
package com.welreria.developer;

public final class Singleton {

    static final class InstanceHolder {
        public static final Singleton instance = new Singleton();
    }

    private Singleton() {
    }
}
