package com.prilavia.link;

import com.prilavia.emx.IEmxDispatcher;

/**
 * Receives the events of a link on behalf of one of its users.
 */
public interface ILnkEventHandler {
    /**
     * Handles one event of the link.
     *
     * @param dispatcher The dispatcher associated with the receiving thread.
     * @param pep The link the event comes from.
     * @param type The event type: 5 for a packet, 7 for flush completion and 8 for failure.
     * @param data The event data: the packet, the user's flush context or the failure.
     */
    void onEvent(IEmxDispatcher dispatcher, ILnkPeerEndpoint pep, int type, Object data);
}
