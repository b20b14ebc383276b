package com.prilavia.emx;

/**
 * The event raised by a user and dispatched once to its handler.
 */
public interface IEmxUserEvent {
}
