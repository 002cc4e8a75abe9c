package com.zebra.sdk.comm.internal;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.BluetoothStatusConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelBluetoothConnection;
import com.zebra.sdk.comm.MultichannelTcpConnection;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.comm.TcpStatusConnection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds an unopened connection from a description string. A string with a prefix goes to that
 * type: "TCP:", "TCP_MULTI:", "TCP_STATUS:", "BT:", "BT_MULTI:", "BT_STATUS:" (any case). Without
 * one, NFC link data holding "mB=" makes a MultichannelBluetoothConnection; anything else is
 * offered to TcpConnection ("ip[:port]" or a host name) and then to BluetoothConnection (a MAC
 * address). Each type's ConnectionInfo constructor decides whether it understands the string.
 */
public class ConnectionBuilderInternal {

    private ConnectionBuilderInternal() {
    }

    /**
     * @param description the description string
     * @return the connection, not yet open
     * @throws ConnectionException if no connection type understands the string
     */
    public static Connection build(String description) throws ConnectionException {
        ConnectionInfo info = new ConnectionInfo(description);
        for (Class<? extends Connection> type : candidates(description)) {
            try {
                Constructor<? extends Connection> constructor = type.getDeclaredConstructor(ConnectionInfo.class);
                constructor.setAccessible(true);
                return constructor.newInstance(info);
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof NotMyConnectionDataException)) {
                    throw new ConnectionException("Could not build a connection from " + description, e.getCause());
                }
            } catch (ReflectiveOperationException e) {
                throw new ConnectionException("Could not build a connection from " + description, e);
            }
        }
        throw new ConnectionException(description + " is not a valid connection string");
    }

    private static List<Class<? extends Connection>> candidates(String description) {
        String upper = description.trim().toUpperCase(Locale.US);
        if (upper.startsWith("TCP:")) {
            return Arrays.<Class<? extends Connection>>asList(TcpConnection.class);
        } else if (upper.startsWith("TCP_MULTI:")) {
            return Arrays.<Class<? extends Connection>>asList(MultichannelTcpConnection.class);
        } else if (upper.startsWith("TCP_STATUS:")) {
            return Arrays.<Class<? extends Connection>>asList(TcpStatusConnection.class);
        } else if (upper.startsWith("BT:")) {
            return Arrays.<Class<? extends Connection>>asList(BluetoothConnection.class);
        } else if (upper.startsWith("BT_MULTI:")) {
            return Arrays.<Class<? extends Connection>>asList(MultichannelBluetoothConnection.class);
        } else if (upper.startsWith("BT_STATUS:")) {
            return Arrays.<Class<? extends Connection>>asList(BluetoothStatusConnection.class);
        } else if (description.contains("mB=")) {
            return Arrays.<Class<? extends Connection>>asList(MultichannelBluetoothConnection.class);
        }
        return Arrays.<Class<? extends Connection>>asList(TcpConnection.class, BluetoothConnection.class);
    }
}
