package com.prilavia.emx;

/**
 * The event raised when a network link client endpoint is ready to connect.
 */
public interface IEmxNwConnectReadyEvent {
}
