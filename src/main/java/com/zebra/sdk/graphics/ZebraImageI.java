package com.zebra.sdk.graphics;

/**
 * An image that can be printed or stored on a printer. ZebraImageFactory makes them.
 */
public interface ZebraImageI {

    /**
     * @return the width of the image in pixels
     */
    public int getWidth();

    /**
     * @return the height of the image in pixels
     */
    public int getHeight();
}
