package com.zebra.sdk.weblink;

/**
 * Which of the printer's two Weblink connections receives the server address: the configurator's choice, or always
 * connection 1 or 2.
 */
public enum WeblinkAddressStrategy {
    AUTO_SELECT,
    FORCE_CONNECTION_1,
    FORCE_CONNECTION_2
}
