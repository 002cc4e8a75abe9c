package com.zebra.sdk.comm;

/**
 * A status channel connection that can log what is written to it.
 */
public interface StatusConnectionWithWriteLogging extends StatusConnection, ConnectionWithWriteLogging {
}
