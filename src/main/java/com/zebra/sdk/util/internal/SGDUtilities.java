package com.zebra.sdk.util.internal;

public class SGDUtilities {

    private SGDUtilities() {
    }

    /**
     * "appl.name" gives ! U1 getvar "appl.name" followed by CR LF.
     */
    public static String decorateWithGetCommand(String name) {
        return "! U1 getvar \"" + name + "\"\r\n";
    }
}
