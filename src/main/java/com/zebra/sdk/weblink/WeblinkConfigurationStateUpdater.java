package com.zebra.sdk.weblink;

/**
 * Receives the progress of a Weblink configuration.
 */
public interface WeblinkConfigurationStateUpdater {

    /**
     * Called as each step begins, and once more with the last step when the configuration ends.
     */
    void updateState(WeblinkConfigurationState state);

    /**
     * Called with a description of what the configuration is doing.
     */
    void progressUpdate(String message);
}
