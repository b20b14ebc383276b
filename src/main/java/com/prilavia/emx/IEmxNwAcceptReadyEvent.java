package com.prilavia.emx;

/**
 * The event raised when a network link server endpoint is ready to accept.
 */
public interface IEmxNwAcceptReadyEvent {
}
