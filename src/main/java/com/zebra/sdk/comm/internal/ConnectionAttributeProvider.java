package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.Connection;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hands out the attributes of a connection. The same connection object always gets the same
 * attributes object, so values stored in it are seen by later users; an entry goes away with its
 * connection.
 */
public class ConnectionAttributeProvider {

    private static final Map<Connection, ConnectionAttributes> ATTRIBUTES = new WeakHashMap<Connection, ConnectionAttributes>();

    /**
     * @param connection the connection
     * @return its attributes, created with default values on first request
     */
    public ConnectionAttributes getAttributes(Connection connection) {
        synchronized (ATTRIBUTES) {
            ConnectionAttributes attributes = ATTRIBUTES.get(connection);
            if (attributes == null) {
                attributes = new ConnectionAttributes();
                ATTRIBUTES.put(connection, attributes);
            }
            return attributes;
        }
    }
}
