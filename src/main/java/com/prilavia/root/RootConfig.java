package com.prilavia.root;

/**
 * Configuration of the objects of the runtime.
 */
public final class RootConfig {
    /**
     * The configuration of one object.
     */
    public static final class ObjectConfig {
        /**
         * The object's name. It also names the object's tracer.
         */
        public final String name;

        /**
         * Creates the configuration of the named object.
         *
         * @param name The object's name.
         */
        public ObjectConfig(String name) {
            this.name = name;
        }
    }
}
