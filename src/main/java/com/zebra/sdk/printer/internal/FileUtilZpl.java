package com.zebra.sdk.printer.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.comm.internal.PrinterCommand;
import com.zebra.sdk.comm.internal.PrinterCommandImpl;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.DriveType;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterObjectProperties;
import com.zebra.sdk.printer.StorageInfo;
import com.zebra.sdk.settings.internal.JsonHelper;
import com.zebra.sdk.util.internal.JacksonObjectMapperFactory;
import com.zebra.sdk.util.internal.ZPLUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * File utility for ZPL printers. A directory listing can arrive as HZL XML, as a
 * "file.drive_listing" JSON object, or in the form the base class parses.
 */
public class FileUtilZpl extends FileUtilA {
    private static final String RAM = "RAM";
    private static final String ONBOARD_FLASH = "ONBOARD FLASH";
    private static final String READ_ONLY = "READ ONLY";

    public FileUtilZpl(Connection connection){
        super(connection);
    }
    
    /**
     * Extract a list of printer file properties from a HZL response returned from printer "HZ" file listing command. 
     */
    @SuppressWarnings("resource")
    private PrinterFilePropertiesList extractFilePropertiesFromHZLResponse(String response) throws ZebraIllegalArgumentException {
        PrinterFilePropertiesList list = new PrinterFilePropertiesList();
        // Trimmed because whitespace before the XML declaration makes the parser reject the
        // document. The bytes use the platform default charset.
        InputStream inputStream = new ByteArrayInputStream(response.trim().getBytes());
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations so the response cannot pull in external entities
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Fallback for parsers that do not support the feature: entity references are left
                // unexpanded instead.
                dbFactory.setExpandEntityReferences(false);
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputStream);

            // Each OBJECT element becomes one file entry, in document order. Other elements are
            // ignored.
            NodeList nodeList = doc.getElementsByTagName("OBJECT");

            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                Node nNode = nodeList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    NamedNodeMap attributes = nNode.getAttributes();
                    // The element's text node is taken as the file name, so each OBJECT is
                    // expected to carry text content.
                    String fileName = nNode.getFirstChild().getNodeValue();
                    int fileSize = 0;
                    try {
                        // A SIZE that is missing (read as "") or not an integer leaves the size at 0
                        // rather than failing the whole listing.
                        fileSize = Integer.parseInt(((Element) nNode).getAttribute("SIZE"));
                    } catch (NumberFormatException e) {
                        // Size was not specified for this file due to the fact
                        // that it was not a part of the HZ command response.
                    }
                    // MEMORY-LOCATION and TYPE are read unconditionally and are expected on every
                    // OBJECT.
                    list.add(new PrinterFilePropertiesZpl(attributes.getNamedItem("MEMORY-LOCATION").getNodeValue(), fileName, attributes.getNamedItem("TYPE").getNodeValue(), fileSize));
                }
            }
        } catch (SAXException e) {
            // Parse failures are reported as argument errors because the response text is the
            // argument being parsed.
            throw new ZebraIllegalArgumentException(e.getMessage());
        } catch (IOException e) {
            throw new ZebraIllegalArgumentException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ZebraIllegalArgumentException(e.getMessage());
        }
        
        return list;
    }
    
    /**
     * Extract a list of printer file properties from the "file.drive_listing" response.
     */
    private PrinterFilePropertiesList extractFilePropertiesFromJsonFileDriveListingResponse(String response) {
        PrinterFilePropertiesList printerObjectProperties = new PrinterFilePropertiesList();
        ObjectMapper objectMapper = JacksonObjectMapperFactory.getInstance();
        // The three map types build the nested shape drive prefix -> file name -> attributes, for
        // example {"file.drive_listing":{"E":{"LOGO.GRF":{"size":1200,"crc32":...}}}}.
        // LinkedHashMap keeps the response order.
        MapType fileObjectWithCrc32Type = objectMapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, FileObjectWithCrc32Data.class);
        MapType fileTypeMapType = objectMapper.getTypeFactory().constructMapType(LinkedHashMap.class, objectMapper.getTypeFactory().constructType(String.class), fileObjectWithCrc32Type);
        MapType fileDriveListingType = objectMapper.getTypeFactory().constructMapType(LinkedHashMap.class, objectMapper.getTypeFactory().constructType(String.class), fileTypeMapType);
        try {
            // Only the "file.drive_listing" member is read; other top-level members are ignored.
            Map<String, Map<String, FileObjectWithCrc32Data>> parsedMap = ((Map<String, Map<String, Map<String, FileObjectWithCrc32Data>>>) objectMapper.readValue(response, fileDriveListingType)).get("file.drive_listing");
            for (Map.Entry<String, Map<String, FileObjectWithCrc32Data>> entry : parsedMap.entrySet()) {
                String fullDrivePrefix = entry.getKey();
                for (Map.Entry<String, FileObjectWithCrc32Data> fileData : entry.getValue().entrySet()) {
                    long size = fileData.getValue().size;
                    long crc32 = fileData.getValue().crc32;
                    // The name is split at the last dot, so "LOGO.GRF" gives "LOGO" and "GRF". A
                    // name with no dot gets an empty extension.
                    String filenameWithoutExtension = FilenameUtils.removeExtension(fileData.getKey());
                    String extension = FilenameUtils.getExtension(fileData.getKey());
                    // The drive key has no colon. One is appended so the prefix takes the "E:"
                    // form that retrieveObjectsProperties strips again.
                    PrinterFilePropertiesZpl fileProperties = new PrinterFilePropertiesZpl(fullDrivePrefix + ":", filenameWithoutExtension, extension, size, crc32);
                    printerObjectProperties.add(fileProperties);
                }
            }
        } catch (IOException exception) {
            throw new ConnectionException(exception.getLocalizedMessage());
        }
        return printerObjectProperties;
    }
    
    /**
     * Sends one listing request for each drive whose type is in the set. Results are concatenated
     * in drivesInfo order, and a drive letter that appears twice is queried twice.
     */
    private PrinterFilePropertiesList getObjectsListForDriveTypes(List<StorageInfo> drivesInfo, Set<DriveType> driveTypeSet, PrinterLanguage printerLanguage) throws ConnectionException {
    	PrinterFilePropertiesList pl = new PrinterFilePropertiesList();
    	for (StorageInfo driveInfo : drivesInfo) {
    		if (driveTypeSet.contains(driveInfo.driveType)) {
    			PrinterFilePropertiesList objectsListFromDrive = getObjectsListFromDrive(String.valueOf(driveInfo.driveLetter), printerLanguage);
				pl.addAll(objectsListFromDrive.getObjectsProperties());
    		}
    	}
		return pl;
    }
    
    /**
     * Gets the printer objects list with CRC32 data from all drives.
     */
    private PrinterFilePropertiesList getObjectsListFromAllDrives(PrinterLanguage printerLanguage) throws ConnectionException {
    	// An empty drive letter requests the listing for all drives at once.
    	return getObjectsListFromDrive("", printerLanguage);
    }
    
    private PrinterFilePropertiesList getObjectsListFromDrive(String driveLetter, PrinterLanguage printerLanguage) throws ConnectionException {
    	PrinterCommandImpl cmd;
		// In line-print mode over a non-status connection the drive is selected with setvar first.
		// The getvar that follows carries no drive letter, so the order must stay as it is.
		if (printerLanguage == PrinterLanguage.LINE_PRINT && !(this.printerConnection instanceof StatusConnection)) {
			String configCommand = "! U1 setvar \"file.drive_listing\" \"" + driveLetter + "\"\r\n";
    		this.printerConnection.write(configCommand.getBytes());
			cmd = new PrinterCommandImpl("! U1 getvar \"file.drive_listing\"\r\n");
    	}
		else {
			// On the JSON path the drive letter travels inside the request itself.
			cmd = new PrinterCommandImpl("{}{\"file.drive_listing\":\"" + driveLetter + "\"}");
    	}
    	byte[] httpResponseBytes = cmd.sendAndWaitForValidJsonResponse(printerConnection);
    	String response = new String(httpResponseBytes);
    	
    	if (printerLanguage == PrinterLanguage.LINE_PRINT && !(this.printerConnection instanceof StatusConnection)) {
    		// The getvar reply is a quoted string. One leading and one trailing quote are
    		// stripped, and the rest is wrapped under "file.drive_listing" so that the JSON parser
    		// below handles both paths.
    		response = "{\"file.drive_listing\":" + response.replaceAll("^\"|\"$", "") + "}";
    	}
    	
		return extractFilePropertiesFromJsonFileDriveListingResponse(response);
    }
    
    
    /*
     * (non-Javadoc)
     * @see
     * com.zebra.sdk.printer.internal.FileUtilA#extractFilePropertiesFromDirResult
     * (java.lang.String)
     */
    @Override
    public PrinterFilePropertiesList extractFilePropertiesFromDirResult(String rawDirResponse) throws ZebraIllegalArgumentException {

        // Only this exact prefix, including the single-quoted version and CRLF, selects the HZL
        // parser. Any other declaration falls through to the JSON check.
        if (rawDirResponse.trim().startsWith("<?xml version='1.0'?>\r\n<ZEBRA-ELTRON-PERSONALITY>")) {
             return extractFilePropertiesFromHZLResponse(rawDirResponse);
        }

		// JSON listings are checked before falling back to the base class format.
		if (JsonHelper.isValidJson(rawDirResponse.getBytes())) {
            return extractFilePropertiesFromJsonFileDriveListingResponse(rawDirResponse);
        }
        return super.extractFilePropertiesFromDirResult(rawDirResponse);
    }

    /**
     * Gets the list of all drives and their memory properties.
     * You can query the printer for its storage info in ZPL.
     *
     * @return The list of all drives and their memory properties.
     * @throws ConnectionException If an error occurs communicating with the printer.
     */
    public List<StorageInfo> getStorageInfo() throws ConnectionException {
        PrinterCommand driveLetterCommand = new PrinterCommandImpl(ZPLUtilities.PRINTER_GET_STORAGE_INFO_COMMAND);

        byte[] driveLetterBytes = driveLetterCommand.sendAndWaitForResponse(printerConnection, printerConnection.getMaxTimeoutForRead(), printerConnection.getTimeToWaitForMoreData());
        String storageInfoForAllDrives = new String(driveLetterBytes);

        return ZPLUtilities.parseHWCommand(storageInfoForAllDrives);
    }

    /**
     * Gets the list of all drives and their memory properties in JSON format.
     * You can query the printer for its drive info using the {@code file.drive_info} call.
     *
     * @return a list if file drive info objects
     */
    public List<StorageInfo> getStorageInfoViaJsonChannel() throws ConnectionException {
        PrinterCommandImpl driveInfoCommand;
        try {
            driveInfoCommand = new PrinterCommandImpl("{}{\"file.drive_info\":null}");
            byte[] driveInfoBytes = driveInfoCommand.sendAndWaitForValidJsonResponse(printerConnection);
            String storageInfoForAllDrivesInJson = new String(driveInfoBytes);

            return ZPLUtilities.parseFileDriveInfoJson(storageInfoForAllDrivesInJson);
        } catch (IOException exception) {
            throw new ConnectionException(exception.getLocalizedMessage());
        }
    }


    /**
     * Gets the list of all drives and their memory properties in JSON format via SGD.
     * You can query the printer for its drive info using the {@code file.drive_info} call.
     *
     * @return a list if file drive info objects
     */
    public List<StorageInfo> getStorageInfoViaSgd() throws ConnectionException {
        PrinterCommandImpl driveInfoCommand;
        try {
            driveInfoCommand = new PrinterCommandImpl("! U1 getvar \"file.drive_info\"\r\n");
            byte[] driveInfoBytes = driveInfoCommand.sendAndWaitForValidJsonResponse(printerConnection);
            // The SGD reply arrives as a quoted string. One quote is stripped from each end, and
            // the text is wrapped in a "file.drive_info" root member so that the same parser as
            // the JSON channel can read it.
            String storageInfoForAllDrivesInJson = new String(driveInfoBytes).replaceAll("^\"|\"$", "");
            String storageInfoForAllDrivesInJsonWithRootOMember = String.format("{ \"file.drive_info\" : %s }", storageInfoForAllDrivesInJson);
            return ZPLUtilities.parseFileDriveInfoJson(storageInfoForAllDrivesInJsonWithRootOMember);
        } catch (IOException exception) {
            throw new ConnectionException(exception.getLocalizedMessage());
        }
    }

    /**
     * Gets the names of the files on the printer in an array.
     * There are 3 steps to this process:
     * <ol>
     * <li>Query printer for directory contents.</li>
     * <li>Capture the directory filepaths to a string.</li>
     * <li>Parse the directory path string, retrieve the list of file names and return the list.</li>
     * </ol>
     * 
     * @return String array of filenames on default printer
     * @throws ConnectionException
     *             Error communicating with printer.
     * @throws ZebraIllegalArgumentException
     *             Error returned from printer on getdir command.
     */
    @Override
    public String[] retrieveFileNames() throws ConnectionException, ZebraIllegalArgumentException {
        return retrieveFilePropertiesFromPrinter().getFileNamesFromProperties();
    }
    
    /**
     * Gets the names of the files (for specified extensions) on the printer in an array.
     * There are 3 steps to this process:
     * <ol>
     * <li>Query printer for directory contents.</li>
     * <li>Capture the directory filepaths to a string.</li>
     * <li>Parse the directory path string, retrieve the list of file names and return the list.</li>
     * </ol>
     * 
     * @param acceptedExtensions
     *            A list of extensions desired. <code>acceptedExtensions</code> can be null or the array can be empty. If these are
     *            the case, no extensions will be omitted
     * @return String array of filenames on default printer filtered by extension
     * @throws ConnectionException
     *             Error communicating with printer.
     * @throws ZebraIllegalArgumentException
     *             Extension types is invalid.
     */
    @Override
    public String[] retrieveFileNames(String[] acceptedExtensions) throws ConnectionException, ZebraIllegalArgumentException {
        return retrieveFilePropertiesFromPrinter().filterByExtension(acceptedExtensions).getFileNamesFromProperties();
    }
    
    /* (non-Javadoc)
     * @see com.zebra.sdk.printer.internal.FileUtilA#retrieveObjectsProperties()
     */
    @Override
    public List<PrinterObjectProperties> retrieveObjectsProperties() throws ConnectionException, ZebraIllegalArgumentException {
        return retrieveFilePropertiesFromPrinter().getObjectsProperties();
    }

    /**
     * Gets the list of printer objects (resources) properties for drive types
     *
     * @param storageInfoList the list od printer storage properties
     * @param drivesTypes The set of drive types to get objects for. If null or empty, all printer objects information will be returned
     * @return A list of printer object with properties matching the drive types requested
     * @throws ConnectionException In an error occurs communicating with the printer
     * @throws ZebraIllegalArgumentException
     */
    public List<PrinterObjectProperties> retrieveObjectsProperties(List<StorageInfo> storageInfoList, Set<DriveType> drivesTypes) throws ConnectionException, ZebraIllegalArgumentException {
        // The whole listing is fetched first and filtered locally. A null or empty drivesTypes
        // returns everything unfiltered.
        PrinterFilePropertiesList propertiesList = retrieveFilePropertiesFromPrinter();
        if (drivesTypes != null && !drivesTypes.isEmpty()) {
            Map<String, DriveType> driveLetterToTypeMap = new HashMap<>();
            for (StorageInfo storageInfo : storageInfoList) {
                // If a drive letter appears twice, the later entry's type wins.
                driveLetterToTypeMap.put(String.valueOf(storageInfo.driveLetter), storageInfo.driveType);
            }

            List<PrinterObjectProperties> objects = propertiesList.getObjectsProperties();
            Iterator<PrinterObjectProperties> it = objects.iterator();
            while (it.hasNext()) {
            	PrinterObjectProperties printerObjectProperties = it.next();
            	String drivePrefix = printerObjectProperties.getDrivePrefix();
            	// "E:" becomes "E". The map lookup is case-sensitive, but the Z check below is
            	// not.
            	String driveLetter = drivePrefix.replaceAll(":", "");
            	DriveType driveType = driveLetterToTypeMap.get(driveLetter);
            	// Drive Z counts as read-only whatever the storage info says.
            	if (driveLetter.equalsIgnoreCase("Z"))
            		driveType = DriveType.READ_ONLY;
            	// Letters missing from storageInfoList count as UNKNOWN, so their files survive
            	// only when UNKNOWN is requested.
            	if (null == driveType)
            		driveType = DriveType.UNKNOWN;
            	if (!drivesTypes.contains(driveType))
            		it.remove();
            }
        }

        return propertiesList.getObjectsProperties();
    }
    
    /**
     * Gets the list of printer objects with CRC32 data
     * 
     * @param drivesInfo
     *            The list od printer storage properties
     * @param drivesTypes
     *            The set of printer drive types to get printer objects. If <CODE>null</CODE> or empty, all printer objects
     *            information will be returned
     * @return A list of printer object with properties matching the drive types requested
     * @throws ConnectionException
     *             In an error occurs communicating with the printer
     */
    public List<PrinterObjectProperties> retrieveObjectsPropertiesWithCrc32(List<StorageInfo> drivesInfo, Set<DriveType> drivesTypes, PrinterLanguage printerLanguage)
            throws ConnectionException {
        PrinterFilePropertiesList collectedPrinterObjects;
        // With no drive types, a single request covers all drives and drivesInfo is not consulted.
        if (drivesTypes == null || drivesTypes.isEmpty()) {
        	collectedPrinterObjects = getObjectsListFromAllDrives(printerLanguage);
        } else {
            collectedPrinterObjects = getObjectsListForDriveTypes(drivesInfo, drivesTypes, printerLanguage);
        }
    	return collectedPrinterObjects.getObjectsProperties();
    }

    // Attributes of a single file entry in the "file.drive_listing" response,
    // which maps drive prefixes to maps of file names to these attributes.
    private static class FileObjectWithCrc32Data {
        public String access;
        public String date;
        public String flags;
        public long size;
        public long crc32;
    }
}
