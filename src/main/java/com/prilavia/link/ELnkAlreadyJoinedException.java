package com.prilavia.link;

/**
 * Thrown when the user of an LTP has already joined the link.
 */
public class ELnkAlreadyJoinedException extends ELnkException {
    /**
     * @param ltp The LTP that has already joined.
     */
    public ELnkAlreadyJoinedException(short ltp) {
        super("user already joined [ltp=" + ltp + "]");
    }
}
