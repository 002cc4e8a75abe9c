package com.zebra.sdk.comm;

/**
 * Decides whether the bytes read so far form a complete reply, so a read can stop as soon as the
 * reply is whole instead of waiting for the printer to fall silent.
 */
public interface ResponseValidator {

    /**
     * @param response every byte received so far for this request
     * @return true if the reply is complete
     */
    public boolean isResponseComplete(byte[] response);
}
