package com.zebra.sdk.printer;

/**
 * One drive of the printer.
 */
public class StorageInfo {

    public char driveLetter;
    public DriveType driveType;
    public long bytesAvailable;
    public boolean isPersistent;

    /**
     * @param driveLetter the drive letter, e.g. 'E'
     * @param driveType the kind of drive
     * @param bytesAvailable the free bytes on the drive
     * @param isPersistent whether the drive keeps its contents when the printer is switched off
     */
    public StorageInfo(char driveLetter, DriveType driveType, long bytesAvailable, boolean isPersistent) {
        this.driveLetter = driveLetter;
        this.driveType = driveType;
        this.bytesAvailable = bytesAvailable;
        this.isPersistent = isPersistent;
    }
}
