package com.prilavia.link;

import com.prilavia.emx.IEmxDispatcher;

/**
 * Receives the events raised by a core peer endpoint.
 */
public interface ILnkEventHandlerCore {
    /**
     * Handles one event of the core endpoint.
     *
     * @param dispatcher The dispatcher associated with the receiving thread.
     * @param type The event type: 5 for a packet, 7 for flush completion, 8 for failure
     *             and 9 for closure.
     * @param data The event data. The type is specific to the type of the event.
     */
    void onEvent(IEmxDispatcher dispatcher, int type, Object data);
}
