package com.prilavia.link;

import java.util.HashMap;

/**
 * The registry of link containers, by name.
 */
public final class LnkRegistry {
    private static final LnkRegistry instance = new LnkRegistry();

    private final HashMap<String,LnkContainer> containers;

    private LnkRegistry() {
        this.containers = new HashMap<String,LnkContainer>();
    }

    /**
     * Returns the registry.
     */
    public static LnkRegistry getInstance() {
        return instance;
    }

    /**
     * Returns the container registered under the name.
     *
     * @param name The container's name.
     *
     * @return The container, or null when none is registered under the name.
     */
    public synchronized LnkContainer getContainer(String name) {
        return containers.get(name);
    }

    /**
     * Returns the container registered under the name, made and registered when
     * there is none.
     *
     * @param name The container's name.
     *
     * @return The container.
     */
    public synchronized LnkContainer createContainer(String name) {
        LnkContainer container = containers.get(name);
        if (container == null) {
            container = new LnkContainer(name);
            containers.put(name, container);
        }
        return container;
    }
}
