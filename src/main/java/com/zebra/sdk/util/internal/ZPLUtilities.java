package com.zebra.sdk.util.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.DriveType;
import com.zebra.sdk.printer.StorageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ZPL commands and reply parsers. The callers fix none of the formats, so standard ZPL is used:
 * <ul>
 * <li>Tools: ~JC calibrate, ~WC configuration label, ~JR reset, ^JUF restore factory defaults, ^WD
 * directory label of all drives, ~WL network configuration label.</li>
 * <li>Storage info: ^HW lists every drive. For each drive the reply holds a line
 * "-&lt;free bytes&gt; bytes free &lt;drive&gt;:&lt;type&gt;", the type being RAM, ONBOARD FLASH or
 * READ ONLY, such as "-794292 bytes free R:RAM"; all other lines (the file lines "*E:LOGO.GRF 1234",
 * STX, ETX) are skipped.</li>
 * <li>file.drive_info (JSON, chosen here): an object keyed by drive letter, each drive an object with
 * "type" (the same words as ^HW) and "bytes_free", such as
 * {"file.drive_info":{"E":{"type":"ONBOARD FLASH","bytes_free":1048576}}}. A missing type gives
 * UNKNOWN, a missing size 0.</li>
 * <li>Object retrieval: ^HZO,&lt;d:name.ext&gt; inside ^XA...^XZ.</li>
 * </ul>
 * A RAM or unknown drive counts as not persistent.
 */
public class ZPLUtilities {

    public static final String PRINTER_CALIBRATE = "~JC";

    public static final String PRINTER_CONFIG_LABEL = "~WC";

    public static final String PRINTER_RESET = "~JR";

    public static final String PRINTER_RESTORE_DEFAULTS = "^XA^JUF^XZ";

    public static final String PRINTER_DIRECTORY_LABEL = "^XA^WD*:*.*^XZ";

    public static final String PRINTER_NETWORK_CONFIG_LABEL = "~WL";

    public static final String PRINTER_GET_STORAGE_INFO_COMMAND = "^XA^HW*:*.*^XZ";

    private static final Pattern BYTES_FREE_LINE = Pattern.compile("-\\s*(\\d+) bytes free ([A-Za-z]):(.*)");

    private ZPLUtilities() {
    }

    public static List<StorageInfo> parseHWCommand(String reply) {
        List<StorageInfo> drives = new ArrayList<>();
        for (String line : reply.split("\r?\n")) {
            Matcher matcher = BYTES_FREE_LINE.matcher(line);
            if (matcher.find()) {
                long bytesFree = Long.parseLong(matcher.group(1));
                drives.add(newStorageInfo(matcher.group(2).charAt(0), matcher.group(3).trim(), bytesFree));
            }
        }
        return drives;
    }

    /**
     * @param json {"file.drive_info": ...}; anything other than an object of drives gives an empty
     *            list, and text that is not JSON throws IOException
     */
    public static List<StorageInfo> parseFileDriveInfoJson(String json) throws IOException {
        List<StorageInfo> drives = new ArrayList<>();
        JsonNode driveInfo = JacksonObjectMapperFactory.getInstance().readTree(json).path("file.drive_info");
        for (Iterator<Map.Entry<String, JsonNode>> it = driveInfo.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> drive = it.next();
            if (drive.getKey().isEmpty()) {
                continue;
            }
            drives.add(newStorageInfo(drive.getKey().charAt(0), drive.getValue().path("type").asText(),
                    drive.getValue().path("bytes_free").asLong()));
        }
        return drives;
    }

    /**
     * "E:FORMAT.ZPL" gives ^XA^HZO,E:FORMAT.ZPL^XZ. The path needs a one-letter drive, a name and
     * an extension.
     */
    public static String getHZO(String fullObjectPath) throws ZebraIllegalArgumentException {
        PrinterFilePath path = FileUtilities.parseDriveAndExtension(fullObjectPath);
        if (path.getDrive().length() != 1 || path.getExtension() == null) {
            throw new ZebraIllegalArgumentException("Invalid object path: " + fullObjectPath);
        }
        return "^XA^HZO," + fullObjectPath + "^XZ";
    }

    /**
     * The unwrapped format body keeps the standard ZPL prefix characters (^ and ~), so the text is
     * returned as it is.
     */
    public static String replaceAllWithInternalCharacters(String zpl) {
        return zpl;
    }

    private static StorageInfo newStorageInfo(char driveLetter, String typeName, long bytesFree) {
        DriveType type;
        switch (typeName) {
            case "RAM":
                type = DriveType.RAM;
                break;
            case "ONBOARD FLASH":
                type = DriveType.ONBOARD_FLASH;
                break;
            case "READ ONLY":
                type = DriveType.READ_ONLY;
                break;
            default:
                type = DriveType.UNKNOWN;
        }
        return new StorageInfo(driveLetter, type, bytesFree, type != DriveType.RAM && type != DriveType.UNKNOWN);
    }
}
