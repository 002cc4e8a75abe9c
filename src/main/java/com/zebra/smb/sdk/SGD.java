package com.zebra.smb.sdk;

import com.zebra.sdk.util.internal.SGDUtilities;

/**
 * SGD over the smb Connection.
 */
public class SGD {

    private SGD() {
    }

    /**
     * Sends ! U1 getvar "name" (CR LF) and returns the reply without its surrounding double quotes.
     * No reply gives "".
     */
    public static String GET(String name, Connection connection) {
        byte[] reply = connection.sendAndWaitForResponse(SGDUtilities.decorateWithGetCommand(name).getBytes(),
                connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), null);
        if (reply == null) {
            return "";
        }
        return new String(reply).trim().replaceAll("^\"|\"$", "");
    }
}
