package com.prilavia.link;

/**
 * Thrown when a user joins a link that already holds its maximum number of users.
 */
public class ELnkMaxUsersReachedException extends ELnkException {
    public ELnkMaxUsersReachedException() {
        super("max users reached");
    }
}
