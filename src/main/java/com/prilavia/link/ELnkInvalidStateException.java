package com.prilavia.link;

/**
 * Thrown when an operation is not allowed in the link's state. It is unchecked,
 * since the endpoint throws it from methods that do not declare it.
 */
public class ELnkInvalidStateException extends IllegalStateException {
    /**
     * @param op The operation refused.
     * @param state The state that refused it.
     */
    public ELnkInvalidStateException(String op, String state) {
        super("cannot " + op + " in state " + state);
    }
}
