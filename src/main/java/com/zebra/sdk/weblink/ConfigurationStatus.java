package com.zebra.sdk.weblink;

/**
 * The overall status of a Weblink configuration.
 */
public enum ConfigurationStatus {
    NOT_STARTED,
    IN_PROCESS,
    SUCCESSFULLY_COMPLETED,
    CONFIGURATION_FAILED
}
