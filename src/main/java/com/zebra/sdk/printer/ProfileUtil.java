package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Profiles (settings, alerts and files to clone onto other printers) and backups (the same, to
 * restore onto the same printer), kept as zip files.
 */
public interface ProfileUtil {

    void createBackup(String pathToOutputFile) throws ConnectionException, ZebraIllegalArgumentException, IOException;

    void createProfile(OutputStream profileDestinationStream) throws ConnectionException, ZebraIllegalArgumentException, IOException;

    void createProfile(String pathToOutputFile) throws ConnectionException, ZebraIllegalArgumentException, IOException;

    void loadBackup(String pathToBackup) throws ConnectionException, IOException;

    /**
     * @param geometryOverride also restores the label geometry settings
     */
    void loadBackup(String pathToBackup, boolean geometryOverride) throws ConnectionException, IOException;

    void loadProfile(String pathToProfile) throws ConnectionException, IOException;

    /**
     * @param filesToDelete which files are deleted from the printer before the profile's files are stored
     * @param geometryOverride also sets the label geometry settings
     */
    void loadProfile(String pathToProfile, FileDeletionOption filesToDelete, boolean geometryOverride) throws ConnectionException, IOException;
}
