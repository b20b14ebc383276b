package com.prilavia.emx;

/**
 * The wait condition of a network link operation. The endpoints here are given null.
 */
public final class EmxNwLnkOpWaitCond {
}
