package com.prilavia.link;

import java.util.HashMap;
import java.util.Objects;

/**
 * A named container of links, which holds its links by name. All the links in a
 * container are of one type.
 */
public final class LnkContainer {
    private final String name;
    private final HashMap<String,ILnkPeerEndpoint> links;

    /**
     * Creates an empty container; {@link LnkRegistry#createContainer} does it.
     */
    LnkContainer(String name) {
        this.name = name;
        this.links = new HashMap<String,ILnkPeerEndpoint>();
    }

    /**
     * Adds a link under its name.
     *
     * @param link The link.
     *
     * @throws ELnkAlreadyPresentException If a link of that name is in the container.
     * @throws ELnkReadOperationalException If the link's read is operational.
     * @throws ELnkNotCompatibleException If the container holds links of another type.
     */
    public synchronized void addLink(ILnkPeerEndpoint link) throws ELnkAlreadyPresentException, ELnkReadOperationalException, ELnkNotCompatibleException {
        if (links.containsKey(link.getName()))
            throw new ELnkAlreadyPresentException();
        if (link.isReadOperational())
            throw new ELnkReadOperationalException();
        if (!links.isEmpty() && !Objects.equals(links.values().iterator().next().getType(), link.getType()))
            throw new ELnkNotCompatibleException();
        links.put(link.getName(), link);
    }

    /**
     * Removes the link of the name.
     *
     * @param name The link's name.
     * @param flags 1 says the link is closed, and so may be removed while its read is operational.
     *
     * @return The removed link, or null when none has that name.
     *
     * @throws ELnkReadOperationalException If the link's read is operational and flag 1 is not set.
     */
    public synchronized ILnkPeerEndpoint removeLink(String name, int flags) throws ELnkReadOperationalException {
        ILnkPeerEndpoint link = links.get(name);
        if (link == null)
            return null;
        if ((flags & 1) == 0 && link.isReadOperational())
            throw new ELnkReadOperationalException();
        return links.remove(name);
    }

    /**
     * Returns a printable string naming the container.
     */
    @Override
    public String toString() {
        return "[container '" + name + "']";
    }
}
