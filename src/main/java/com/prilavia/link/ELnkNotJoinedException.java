package com.prilavia.link;

/**
 * Thrown when the user of an LTP has not joined the link.
 */
public class ELnkNotJoinedException extends ELnkException {
    /**
     * @param ltp The LTP that has not joined.
     */
    public ELnkNotJoinedException(short ltp) {
        super("user not joined [ltp=" + ltp + "]");
    }
}
