package com.prilavia.emx;

/**
 * The event raised by a dispatcher every interval until cancelled.
 */
public interface IEmxAlarmEvent {
}
