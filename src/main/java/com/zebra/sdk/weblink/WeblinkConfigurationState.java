package com.zebra.sdk.weblink;

/**
 * The steps of a Weblink configuration, in the order WeblinkConfigurator runs them.
 */
public enum WeblinkConfigurationState {
    ConnectToPrinter,
    GetSettings,
    ConfigureWeblink,
    RestartPrinter,
    ReconnectToPrinter,
    VerifyWeblinkConnection
}
