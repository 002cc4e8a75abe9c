/*
 * Implements the Link-OS printer interface by holding a generic ZebraPrinter, which owns the
 * connection, together with the printer language and Link-OS information given at construction.
 * init builds helper utilities for alerts, profiles, files, formats, tools, firmware and settings,
 * and most public methods delegate to them. Other methods build a one-shot operation object from
 * the current connection and language and execute it. Before delegating, many methods run guard
 * checks that reject line print mode, or a connection on which only the status channel is usable.
 * Changing the connection must go through setConnection, which passes it to the wrapped printer
 * and to the helpers that keep their own reference.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.device.FileUtilLinkOs;
import com.zebra.sdk.device.ProgressMonitor;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.FieldDescriptionData;
import com.zebra.sdk.printer.FileDeletionOption;
import com.zebra.sdk.printer.FirmwareUpdateHandler;
import com.zebra.sdk.printer.FirmwareUpdaterLinkOs;
import com.zebra.sdk.printer.FormatUtilLinkOs;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterAlert;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterObjectProperties;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ProfileUtil;
import com.zebra.sdk.printer.StorageInfo;
import com.zebra.sdk.printer.TcpPortStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.operations.internal.ConfigurationLabelPrinter;
import com.zebra.sdk.printer.operations.internal.FileStorer;
import com.zebra.sdk.printer.operations.internal.HostStatusOperation;
import com.zebra.sdk.printer.operations.internal.ImageStorer;
import com.zebra.sdk.printer.operations.internal.NetworkConfigurationLabelPrinter;
import com.zebra.sdk.printer.operations.internal.NetworkDefaulter;
import com.zebra.sdk.printer.operations.internal.NetworkResetter;
import com.zebra.sdk.printer.operations.internal.ObjectGrabberOperation;
import com.zebra.sdk.printer.operations.internal.ObjectsListingOperation;
import com.zebra.sdk.printer.operations.internal.PrinterCalibrator;
import com.zebra.sdk.printer.operations.internal.PrinterDefaulter;
import com.zebra.sdk.printer.operations.internal.PrinterResetter;
import com.zebra.sdk.printer.operations.internal.SettingsUpdaterOperation;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.settings.internal.AlertsUtilLinkOs;
import com.zebra.sdk.settings.internal.ZebraSettingsListFromConnection;
import com.zebra.sdk.util.fileConversion.internal.DZ_UnwrapperStream;
import com.zebra.sdk.util.fileConversion.internal.HzoToDzConverterStream;
import com.zebra.sdk.util.fileConversion.internal.MPF_UnwrapperStream;
import com.zebra.sdk.util.internal.FileUtilities;
import com.zebra.sdk.util.internal.PrinterFileDescriptor;
import com.zebra.sdk.util.internal.PrinterFileMetadata;
import com.zebra.sdk.util.internal.ReflectionUtil;
import com.zebra.sdk.util.internal.ZPLUtilities;
import com.zebra.sdk.util.internal.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;

public class ZebraPrinterLinkOsImpl implements ZebraPrinterLinkOs {
   /**
    * Name handed to PortStatus.getPortStatus by getPortStatus. Because the field shares its
    * getter's prefix, this.getCommunityName here is a String, not a call.
    */
   private String getCommunityName;

   /**
    * Wrapped printer that owns the current connection. getConnection() reads it on each call, and
    * plain work such as stored formats, images, commands and file listings is forwarded to it.
    */
   private ZebraPrinter genericPrinter;
   /**
    * Only assigned in the constructors, so it stays fixed even if setConnection points this object
    * at another printer. The guards compare it with LINE_PRINT.
    */
   private PrinterLanguage language;
   /**
    * Passed to the operations that need Link-OS details: file storing, configuration labels,
    * object listing, format retrieval and image storing.
    */
   private LinkOsInformation linkOsInformation;

   // Utilities
   public ZebraSettingsListFromConnection settings = null;
   /**
    * The helpers are null until init runs. Both constructors call init, so the helpers are set
    * before any public method can be reached. The profile, alerts, file and format helpers receive
    * this object rather than a connection.
    */
   protected ProfileUtil profile = null;
   protected AlertsUtilLinkOs alerts = null;
   protected FileUtilLinkOs fileUtil = null;
   protected FormatUtilLinkOs formatUtil = null;
   protected ToolsUtilLinkOsHelper toolsUtilHelper = null;
   /**
    * Built by the overridable getFirmwareDownloader, and replaced on each setConnection rather
    * than updated in place.
    */
   protected FirmwareUpdaterLinkOs fwDownloader = null;

   /**
    * Constructs new instances of this class.
    */
   public ZebraPrinterLinkOsImpl(Connection connection, LinkOsInformation linkOsInformation, PrinterLanguage language) {
      // language is stored before init because init hands it to the tools helper.
      this.linkOsInformation = linkOsInformation;
      this.language = language;
      // A raw connection is wrapped in a ZebraPrinterZpl whatever language was passed; language
      // only drives the guards and operations in this class.
      init(new ZebraPrinterZpl(connection));
   }

   /**
    * Reuses an existing printer object, whose current connection becomes this object's connection.
    */
   public ZebraPrinterLinkOsImpl(ZebraPrinter printer, LinkOsInformation linkOsInformation, PrinterLanguage language) {
      this.linkOsInformation = linkOsInformation;
      this.language = language;
      init(printer);
   }

   /**
    * Uploads a font as a single-file FileStorer job under formatName. The metadata needs the data
    * before the upload starts, so one of three routes is taken. A file stream reports its size
    * from its channel, a markable stream is read and then rewound, and any other stream is
    * buffered in memory first. IO failures, including a missing file, come back as
    * ConnectionException with the same message.
    */
   private void downloadFont(InputStream input, String formatName)
      throws ConnectionException {
      try {
         List<PrinterFileDescriptor> descriptorList = new ArrayList<PrinterFileDescriptor>();
         if (input instanceof FileInputStream) {
            FileChannel channel = ((FileInputStream)input).getChannel();
            // The size comes from the channel without reading the stream, so the stream's position
            // stays at the start for the upload.
            PrinterFileMetadata pfmd = new PrinterFileMetadata(channel.size(), "0000", "0000");
            PrinterFileDescriptor descriptor = new PrinterFileDescriptor(input, formatName, pfmd);
            descriptorList.add(descriptor);
            new FileStorer(descriptorList, getConnection(), getPrinterControlLanguage(), linkOsInformation).execute();
            channel.close();
         } else {
            FileStorer fstr;
            if (input.markSupported()) {
               // Integer.MAX_VALUE as the read limit asks the stream to keep the mark valid
               // however many bytes the metadata pass consumes.
               input.mark(Integer.MAX_VALUE);
               PrinterFileMetadata pfmd = new PrinterFileMetadata(input);
               // Rewinds so that the upload sends the whole font, not only the bytes after those
               // the metadata pass read.
               input.reset();
               PrinterFileDescriptor descriptor = new PrinterFileDescriptor(input, formatName, pfmd);
               descriptorList.add(descriptor);
               fstr = new FileStorer(descriptorList, getConnection(), getPrinterControlLanguage(), linkOsInformation);
            } else {
               // This path is for streams that cannot be rewound. The bytes are copied once into
               // memory so two independent streams can be made: one for the metadata pass and one
               // for the upload. The loop reads to the end of the stream, waiting for data that has
               // not arrived yet.
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               IOUtils.copy(input, baos);
               // Each toByteArray call makes its own copy, so the metadata pass and the upload
               // read from independent positions. The whole font is held in memory several times
               // over at this point.
               PrinterFileMetadata pfmd = new PrinterFileMetadata(new ByteArrayInputStream(baos.toByteArray()));
               PrinterFileDescriptor descriptor = new PrinterFileDescriptor(new ByteArrayInputStream(baos.toByteArray()), formatName, pfmd);
               descriptorList.add(descriptor);
               fstr = new FileStorer(descriptorList, getConnection(), getPrinterControlLanguage(), linkOsInformation);
            }
            fstr.execute();
         }
      } catch (FileNotFoundException fe) {
         // FileNotFoundException is an IOException, so this clause only picks it off before the
         // general one. Both map to the same ConnectionException message.
         throw(new ConnectionException(fe.getLocalizedMessage()));
      } catch (IOException e) {
         throw(new ConnectionException(e.getLocalizedMessage()));
      }
   }

   /**
    * Opens the file, uploads it through the stream overload, and closes it in every case. A
    * failure on close is swallowed so that it cannot replace an exception thrown by the upload.
    */
   private void downloadFont(String filename, String formatName)
      throws ConnectionException {
      FileInputStream fi = null;
      try {
         fi = new FileInputStream(filename);
         downloadFont(fi, formatName);
      } catch (FileNotFoundException fe) {
         throw(new ConnectionException(fe.getLocalizedMessage()));
      } finally {
         try {
            if (fi != null) {
               fi.close();
            }
         } catch (IOException e) {
            // ignore
         }
      }
   }

   /**
    * Reports whether the zip at filepath has a non-empty profileSupplement.txt entry. Opening or
    * reading the archive can throw IOException, which reaches the callers of loadBackup and
    * loadProfile.
    */
   private boolean hasSupplementalData(String filepath) throws IOException {
      ZipUtil zipUtil = new ZipUtil(filepath);
      byte[] data = zipUtil.extractEntry("profileSupplement.txt");
      return data.length > 0;
   }

   /**
    * Wires in the wrapped printer and builds every helper. genericPrinter is assigned first, so
    * helpers that take this receive an object whose getConnection() already answers.
    */
   private void init(ZebraPrinter printer) {
      genericPrinter = printer;
      alerts = new AlertsUtilLinkOs(this);
      profile = new ProfileUtilLinkOsImpl(this);
      fileUtil = new FileUtilLinkOsImpl(this);
      formatUtil = new FormatUtilLinkOsImpl(this);
      // The tools helper is bound to the connection current at construction. setConnection() later
      // gives it the new one, as it does genericPrinter and settings.
      toolsUtilHelper = new ToolsUtilLinkOsHelper(printer.getConnection(), language);
      // Goes through the overridable factory, so a subclass's updater is used from construction
      // on.
      fwDownloader = getFirmwareDownloader(this);
      // Built from the connection itself rather than from this object.
      settings = new ZebraSettingsListFromConnection(printer.getConnection());
      // Default value handed to getPortStatus until setGetCommunityName changes it.
      getCommunityName = "public";
   }

   /**
    * True only when the status channel is connected and the printing channel is not. With both
    * channels open, or both closed, it is false.
    */
   private boolean isOnlySettingsChannelOpen(MultichannelConnection connection) {
      return connection.getStatusChannel().isConnected() && !connection.getPrintingChannel().isConnected();
   }

   /**
    * Rejects line print mode whatever the connection type. It runs before stored formats, images
    * and the directory label.
    */
   private void throwExceptionInLinePrintMode() throws ConnectionException {
      if (getPrinterControlLanguage() == PrinterLanguage.LINE_PRINT) {
         throw new ConnectionException("Operation cannot be performed with a printer set to line print mode");
      }
   }

   /**
    * Line print mode is rejected only when the call would go over the raw printing channel; in any
    * other language this never throws. Example: LINE_PRINT over a multichannel connection with
    * both channels open passes, because the status channel is open. With only the printing channel
    * open, the same call throws.
    */
   private void throwExceptionInLinePrintModeRawOnly() throws ConnectionException {
      Connection connection = getConnection();
      if (getPrinterControlLanguage() == PrinterLanguage.LINE_PRINT) {
         if (connection instanceof MultichannelConnection) {
            MultichannelConnection multiChannel = (MultichannelConnection) connection;
            if (multiChannel.getPrintingChannel().isConnected() && !multiChannel.getStatusChannel().isConnected()) {
               throw new ConnectionException("Operation cannot be performed on raw channel with a printer set to line print mode");
            }
         } else if (!(connection instanceof StatusConnection)) {
            throw new ConnectionException("Operation cannot be performed on raw channel with a printer set to line print mode");
         }
      }
   }

   /**
    * Rejects calls that need the printing channel. A StatusConnection always fails, and so does a
    * multichannel connection whose status channel is its only open one. Other connections pass,
    * and the printer language is not checked here.
    */
   private void throwExceptionStatusOnly() throws ConnectionException {
      Connection connection = getConnection();
      if (connection instanceof MultichannelConnection) {
         if (isOnlySettingsChannelOpen((MultichannelConnection) connection)) {
            throw new ConnectionException("Operation cannot be performed with only the status channel open");
         }
      } else if (connection instanceof StatusConnection) {
         throw new ConnectionException("Operation cannot be performed over the status channel");
      }
   }

   /**
    * Applies the same channel rule as throwExceptionStatusOnly, but only when the archive carries
    * supplemental data. An archive without such data may be loaded over the status channel alone.
    */
   private void throwExceptionSupplementalDataStatusOnly(String filepath) throws ConnectionException, IOException {
      if (hasSupplementalData(filepath)) {
         Connection connection = getConnection();
         if (connection instanceof MultichannelConnection) {
            if (isOnlySettingsChannelOpen((MultichannelConnection) connection)) {
               throw new ConnectionException("Supplemental data cannot be sent with only the status channel open");
            }
         } else if (connection instanceof StatusConnection) {
            throw new ConnectionException("Supplemental data cannot be sent over the status channel");
         }
      }
   }

   /**
    * Calibration, reset, defaults and both configuration labels run a one-shot operation built
    * from the current connection and language, with no guard checks in this class.
    */
   @Override
   public void calibrate() throws ConnectionException {
      new PrinterCalibrator(getConnection(), getPrinterControlLanguage()).execute();
   }

   /**
    * Wraps the alert in a one-element list for configureAlerts, which repeats the same line-print
    * check.
    */
   @Override
   public void configureAlert(PrinterAlert alert) throws ConnectionException {
      throwExceptionInLinePrintModeRawOnly();
      configureAlerts(Arrays.asList(alert));
   }

   /**
    * The guard runs before anything is sent, and then the whole list goes to the alerts helper in
    * one call.
    */
   @Override
   public void configureAlerts(List<PrinterAlert> alerts) throws ConnectionException {
      throwExceptionInLinePrintModeRawOnly();
      this.alerts.setAlerts(alerts);
   }

   /**
    * Each profile and backup method runs the raw-channel line-print check first, and then hands
    * the work to the profile helper built in init.
    */
   @Override
   public void createBackup(String backupFilepath) throws ConnectionException, ZebraIllegalArgumentException,
   IOException {
      throwExceptionInLinePrintModeRawOnly();
      profile.createBackup(backupFilepath);
   }

   @Override
   public void createProfile(OutputStream output) throws ConnectionException, ZebraIllegalArgumentException,
      IOException {
      throwExceptionInLinePrintModeRawOnly();
      profile.createProfile(output);
   }

   @Override
   public void createProfile(String profileOutputFilePath) throws ConnectionException, ZebraIllegalArgumentException,
      IOException {
      throwExceptionInLinePrintModeRawOnly();
      profile.createProfile(profileOutputFilePath);
   }

   /**
    * File deletion and object retrieval go straight to the file helper, without guards.
    */
   @Override
   public void deleteFile(String filename) throws ConnectionException {
      fileUtil.deleteFile(filename);
   }

   /**
    * The TTE and TTF downloads differ only in the extension passed to
    * FileUtilities.changeExtension for the stored name. All of them then share the same
    * downloadFont path.
    */
   @Override
   public void downloadTteFont(InputStream fontFile, String formatName)
      throws ConnectionException {
      downloadFont(fontFile, FileUtilities.changeExtension(formatName, ".TTE"));
   }

   @Override
   public void downloadTteFont(String fontFilePath, String formatName)
      throws ConnectionException {
      downloadFont(fontFilePath, FileUtilities.changeExtension(formatName, ".TTE"));
   }

   @Override
   public void downloadTtfFont(InputStream fontFile, String formatName)
      throws ConnectionException {
      downloadFont(fontFile, FileUtilities.changeExtension(formatName, ".TTF"));
   }

   @Override
   public void downloadTtfFont(String fontFilePath, String formatName)
      throws ConnectionException {
      downloadFont(fontFilePath, FileUtilities.changeExtension(formatName, ".TTF"));
   }

   /**
    * Settings methods declared to throw only SettingsException convert the guard's
    * ConnectionException into one. The message is kept, but the original exception is not attached
    * as a cause.
    */
   @Override
   public Map<String, String> getAllSettingValues() throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      return settings.getAllSettingValues();
   }

   @Override
   public Map<String, Setting> getAllSettings() throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      return settings.getAllSettings();
   }

   @Override
   public Set<String> getAvailableSettings() throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      return settings.getAllSettingIds();
   }

   @Override
   public List<PrinterAlert> getConfiguredAlerts() throws ConnectionException, ZebraIllegalArgumentException {
      throwExceptionInLinePrintModeRawOnly();
      return alerts.getAlerts();
   }

   /**
    * Read through the wrapped printer on each call, so it follows setConnection without a separate
    * field.
    */
   @Override
   public Connection getConnection() {
      return genericPrinter.getConnection();
   }

   /**
    * No guard runs before the status query.
    */
   @Override
   public PrinterStatus getCurrentStatus() throws ConnectionException {
      return new HostStatusOperation(getConnection(), getPrinterControlLanguage()).execute();
   }

   /**
    * Returns the firmware updater used by this Link-OS printer.
    */
   protected FirmwareUpdaterLinkOs getFirmwareDownloader(ZebraPrinterLinkOs linkOsPrinter) {
      // Called by init and again by each setConnection, so an override changes the updater in both
      // places.
      return new FirmwareUpdaterLinkOsBase(linkOsPrinter);
   }

   @Override
   public String getGetCommunityName() {
      return getCommunityName;
   }

   @Override
   public LinkOsInformation getLinkOsInformation() {
      return linkOsInformation;
   }

   @Override
   public void getObjectFromPrinter(OutputStream output, String objectPath) throws ConnectionException,
   ZebraIllegalArgumentException {
      fileUtil.getObjectFromPrinter(output, objectPath);
   }

   @Override
   public byte[] getObjectFromPrinter(String objectPath) throws ConnectionException, ZebraIllegalArgumentException {
      return fileUtil.getObjectFromPrinter(objectPath);
   }

   @Override
   public void getObjectFromPrinterViaFtp(OutputStream output, String objectPath, String ftpServer)
      throws ConnectionException, ZebraIllegalArgumentException {
      fileUtil.getObjectFromPrinterViaFtp(output, objectPath, ftpServer);
   }

   @Override
   public byte[] getObjectFromPrinterViaFtp(String objectPath, String ftpServer) throws ConnectionException,
   ZebraIllegalArgumentException {
      return fileUtil.getObjectFromPrinterViaFtp(objectPath, ftpServer);
   }

   @Override
   public List<TcpPortStatus> getPortStatus() throws ConnectionException {
      // Passes the current connection and the community name held in this object to PortStatus,
      // with no guard.
      return PortStatus.getPortStatus(genericPrinter.getConnection(), getGetCommunityName());
   }

   @Override
   public PrinterLanguage getPrinterControlLanguage() {
      return language;
   }

   @Override
   public byte[] getPrinterDownloadableObjectFromPrinter(String objectPath) throws ConnectionException,
   ZebraIllegalArgumentException {
      return fileUtil.getPrinterDownloadableObjectFromPrinter(objectPath);
   }

   @Override
   public String getSettingRange(String settingName) throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      return settings.getSettingRange(settingName);
   }

   @Override
   public String getSettingType(String settingName) throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      return settings.getSettingType(settingName);
   }

   /**
    * Unlike the settings queries that convert exceptions, this method and getSettingsValues let
    * the guard's ConnectionException propagate unchanged, as their signatures allow.
    */
   @Override
   public String getSettingValue(String settingName) throws ConnectionException, ZebraIllegalArgumentException,
   SettingsException {
      throwExceptionInLinePrintModeRawOnly();
      return settings.getValue(settingName);
   }

   @Override
   public Map<String, String> getSettingsValues(List<String> settingsNames) throws ConnectionException,
   ZebraIllegalArgumentException, SettingsException {
      throwExceptionInLinePrintModeRawOnly();
      return settings.getValues(settingsNames);
   }

   @Override
   public List<StorageInfo> getStorageInfo() throws ConnectionException {
      return fileUtil.getStorageInfo();
   }

   /**
    * Delegates to the wrapped printer without any line-print or channel check.
    */
   @Override
   public FieldDescriptionData[] getVariableFields(String formatName) {
      return genericPrinter.getVariableFields(formatName);
   }
   @Override
   public boolean isSettingReadOnly(String setting) throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      return settings.isSettingReadOnly(setting);
   }

   @Override
   public boolean isSettingValid(String setting, String value) throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      return settings.isSettingValid(setting, value);
   }

   @Override
   public boolean isSettingWriteOnly(String setting) throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      return settings.isSettingWriteOnly(setting);
   }

   /**
    * The line-print check runs before the archive is opened, so a call it rejects never reads the
    * file.
    */
   @Override
   public void loadBackup(String backupFilepath) throws ConnectionException, IOException {
      throwExceptionInLinePrintModeRawOnly();
      throwExceptionSupplementalDataStatusOnly(backupFilepath);
      profile.loadBackup(backupFilepath);
   }

   @Override
   public void loadBackup(String backupFilepath, boolean geometryOverride) throws ConnectionException, IOException {
      throwExceptionInLinePrintModeRawOnly();
      throwExceptionSupplementalDataStatusOnly(backupFilepath);
      profile.loadBackup(backupFilepath, geometryOverride);
   }

   @Override
   public void loadProfile(String profileFilePath) throws ConnectionException, IOException {
      throwExceptionInLinePrintModeRawOnly();
      throwExceptionSupplementalDataStatusOnly(profileFilePath);
      profile.loadProfile(profileFilePath);
   }

   @Override
   public void loadProfile(String profileFilePath, FileDeletionOption filesToDelete, boolean geometryOverride)
      throws ConnectionException, IOException {
      throwExceptionInLinePrintModeRawOnly();
      throwExceptionSupplementalDataStatusOnly(profileFilePath);
      profile.loadProfile(profileFilePath, filesToDelete, geometryOverride);
   }

   @Override
   public void printConfigurationLabel() throws ConnectionException {
      new ConfigurationLabelPrinter(getConnection(), getPrinterControlLanguage(), linkOsInformation).execute();
   }

   /**
    * Only the language is checked here. The tools helper sends over the connection it holds, which
    * setConnection keeps current.
    */
   @Override
   public void printDirectoryLabel() throws ConnectionException {
      throwExceptionInLinePrintMode();
      toolsUtilHelper.printDirectoryLabel();
   }

   /**
    * Line print mode is checked before the channel. On a status-only connection in line print
    * mode, the line-print message is therefore the one reported.
    */
   @Override
   public void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat)
      throws ConnectionException {
      throwExceptionInLinePrintMode();
      throwExceptionStatusOnly();
      genericPrinter.printImage(image, x, y, width, height, insideFormat);
   }

   @Override
   public void printImage(String imagePath, int x, int y) throws ConnectionException, IOException {
      throwExceptionInLinePrintMode();
      throwExceptionStatusOnly();
      genericPrinter.printImage(imagePath, x, y);
   }

   @Override
   public void printImage(String imagePath, int x, int y, int width, int height, boolean insideFormat)
      throws ConnectionException, IOException {
      throwExceptionInLinePrintMode();
      throwExceptionStatusOnly();
      genericPrinter.printImage(imagePath, x, y, width, height, insideFormat);
   }

   @Override
   public void printNetworkConfigurationLabel() throws ConnectionException {
      new NetworkConfigurationLabelPrinter(getConnection(), getPrinterControlLanguage(), linkOsInformation).execute();
   }

   /**
    * Stored formats with plain text variables only reject line print mode. Unlike the
    * variable-graphics forms below, they are not stopped on a status-only connection.
    */
   @Override
   public void printStoredFormat(String formatName, Map<Integer, String> vars) throws ConnectionException {
      throwExceptionInLinePrintMode();
      genericPrinter.printStoredFormat(formatName, vars);
   }

   @Override
   public void printStoredFormat(String formatName, Map<Integer, String> vars, String encoding)
      throws ConnectionException, UnsupportedEncodingException {
      throwExceptionInLinePrintMode();
      genericPrinter.printStoredFormat(formatName, vars, encoding);
   }

   @Override
   public void printStoredFormat(String formatName, String[] vars) throws ConnectionException {
      throwExceptionInLinePrintMode();
      genericPrinter.printStoredFormat(formatName, vars);
   }

   @Override
   public void printStoredFormat(String formatName, String[] vars, String encoding)
      throws ConnectionException, UnsupportedEncodingException {
      throwExceptionInLinePrintMode();
      genericPrinter.printStoredFormat(formatName, vars, encoding);
   }

   /**
    * Variable-graphics printing goes through the format helper, and only after both guards pass.
    */
   @Override
   public void printStoredFormatWithVarGraphics(String formatName, Map<Integer, String> vars)
      throws ConnectionException {
      throwExceptionInLinePrintMode();
      throwExceptionStatusOnly();
      formatUtil.printStoredFormatWithVarGraphics(formatName, vars);
   }

   @Override
   public void printStoredFormatWithVarGraphics(String formatName, Map<Integer, String> vars, String encoding)
      throws ConnectionException {
      throwExceptionInLinePrintMode();
      throwExceptionStatusOnly();
      formatUtil.printStoredFormatWithVarGraphics(formatName, vars, encoding);
   }

   @Override
   public void printStoredFormatWithVarGraphics(String formatName, Map<Integer, ZebraImageI> imageMap, Map<Integer, String> vars)
      throws ConnectionException {
      throwExceptionInLinePrintMode();
      throwExceptionStatusOnly();
      formatUtil.printStoredFormatWithVarGraphics(formatName, imageMap, vars);
   }

   @Override
   public void printStoredFormatWithVarGraphics(String formatName, Map<Integer, ZebraImageI> imageMap, Map<Integer, String> vars, String encoding)
      throws ConnectionException {
      throwExceptionInLinePrintMode();
      throwExceptionStatusOnly();
      formatUtil.printStoredFormatWithVarGraphics(formatName, imageMap, vars, encoding);
   }

   /**
    * Settings given as a map go to a one-shot updater, whose result is returned, with no guard.
    * Inside this method the parameter shadows the settings field.
    */
   @Override
   public Map<String, String> processSettingsViaMap(Map<String, String> settings) throws ConnectionException {
      return new SettingsUpdaterOperation(getConnection(), settings, getPrinterControlLanguage()).process();
   }

   /**
    * Removal is done by reconfiguring the alert. Only its condition and destination are kept, the
    * other arguments take the fixed values below, and configureAlert sends the result.
    */
   @Override
   public void removeAlert(PrinterAlert alert) throws ConnectionException {
      // instanceof is false for null, so a null alert does nothing instead of throwing.
      if (alert instanceof PrinterAlert) {
         PrinterAlert newAlert = new PrinterAlert(alert.getCondition(), alert.getDestination(), false, false, "", 0,
               false);
         configureAlert(newAlert);
      }
   }

   @Override
   public void removeAllAlerts() throws ConnectionException {
      throwExceptionInLinePrintModeRawOnly();
      alerts.removeAllAlerts();
   }

   @Override
   public void reset() throws ConnectionException {
      new PrinterResetter(getConnection(), getPrinterControlLanguage()).execute();
   }

   @Override
   public void resetNetwork() throws ConnectionException {
      new NetworkResetter(getConnection(), getPrinterControlLanguage()).execute();
   }

   @Override
   public void restoreDefaults() throws ConnectionException {
      new PrinterDefaulter(getConnection(), getPrinterControlLanguage()).execute();
   }

   @Override
   public void restoreNetworkDefaults() throws ConnectionException {
      new NetworkDefaulter(getConnection(), getPrinterControlLanguage()).execute();
   }

   @Override
   public String[] retrieveFileNames() throws ConnectionException, ZebraIllegalArgumentException {
      return genericPrinter.retrieveFileNames();
   }

   @Override
   public String[] retrieveFileNames(String[] fileExtensions) throws ConnectionException, ZebraIllegalArgumentException {
      return genericPrinter.retrieveFileNames(fileExtensions);
   }

   /**
    * Fetches a stored format and writes it to output as one ZPL format: a start command, the
    * unwrapped body byte by byte, then an end command. A multipart reply is unwrapped directly;
    * any other reply is first passed through HzoToDzConverterStream and then unwrapped. output is
    * written to but not closed here.
    */
   @Override
   public void retrieveFormatFromPrinter(OutputStream output, String formatName) throws ConnectionException {

      InputStream fileContentsOrig = null;
      HzoToDzConverterStream decompressedConvertedFileContents = null;
      InputStream fileContents = null;
      try {
         // From here on, IO and argument errors are rethrown as ConnectionException with the same
         // message.
         fileContentsOrig = new ObjectGrabberOperation(formatName, getConnection(), getPrinterControlLanguage(), getLinkOsInformation()).execute();
         if(fileContentsOrig instanceof MultipartFormReceiverStream) {
            fileContents = new MPF_UnwrapperStream(fileContentsOrig);
         } else {
            decompressedConvertedFileContents = new HzoToDzConverterStream(fileContentsOrig);
            fileContents = new DZ_UnwrapperStream(decompressedConvertedFileContents);
         }
         // ^XA opens the ZPL format around the retrieved body. getBytes without a charset uses the
         // platform default.
         output.write(ZPLUtilities.replaceAllWithInternalCharacters("^XA").getBytes());
         // Copies one byte at a time until read returns -1, so an unbuffered output sees one write
         // call per byte.
         for(int chr;(chr = fileContents.read()) != -1;) {
            output.write(chr);
         }
         // ^XZ closes the format. It is written only if the whole body was copied without an
         // exception.
         output.write(ZPLUtilities.replaceAllWithInternalCharacters("^XZ").getBytes());

      } catch (IOException e) {
         throw new ConnectionException(e.getLocalizedMessage());
      } catch (ZebraIllegalArgumentException e) {
         throw new ConnectionException(e.getLocalizedMessage());
      } finally{
         // closeQuietly ignores null streams and close errors, so streams never created before a
         // failure are skipped and nothing is thrown from here.
         IOUtils.closeQuietly(fileContentsOrig);
         IOUtils.closeQuietly(decompressedConvertedFileContents);
         IOUtils.closeQuietly(fileContents);
      }
   }

   @Override
   public byte[] retrieveFormatFromPrinter(String formatName) throws ConnectionException {
      // Buffers the whole rebuilt format in memory before returning it.
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      retrieveFormatFromPrinter(output, formatName);
      return output.toByteArray();
   }

   @Override
   public List<PrinterObjectProperties> retrieveObjectsProperties() throws ConnectionException {
      return new ObjectsListingOperation(getConnection(), getPrinterControlLanguage(), linkOsInformation).execute();
   }

   /**
    * Commands and raw file contents are forwarded to the wrapped printer with no guards.
    */
   @Override
   public void sendCommand(String command) {
      genericPrinter.sendCommand(command);
   }

   @Override
   public void sendCommand(String command, String encoding) throws UnsupportedEncodingException {
      genericPrinter.sendCommand(command, encoding);
   }

   @Override
   public void sendFileContents(String filepath) throws ConnectionException {
      genericPrinter.sendFileContents(filepath);
   }

   @Override
   public void sendFileContents(String filepath, ProgressMonitor monitor) throws ConnectionException {
      genericPrinter.sendFileContents(filepath, monitor);
   }

   @Override
   public void setClock(String strDateTime) throws ConnectionException, ZebraIllegalArgumentException {
      // The clock is set through the tools helper, with no guard.
      toolsUtilHelper.setClock(strDateTime);
   }

   @Override
   public void setConnection(Connection connection) {
      // settings, toolsUtilHelper and fwDownloader hold their own connection references, so they
      // must be updated alongside the printer.
      genericPrinter.setConnection(connection);
      // language and linkOsInformation are left as they were, even if the new connection reaches a
      // different printer.
      settings.setConnection(connection);
      // Assigned directly on the helper's field, without calling any method of the helper.
      toolsUtilHelper.connection = connection;
      // Rebuilt through the factory rather than updated, so any state held by the old updater is
      // dropped.
      fwDownloader = getFirmwareDownloader(this);
   }

   @Override
   public void setGetCommunityName(String getCommunityName) {
      // Takes effect on the next getPortStatus call. The value is stored as given, without checks.
      this.getCommunityName = getCommunityName;
   }

   /**
    * setSetting and setSettings follow the same guard-then-convert pattern as the settings
    * queries.
    */
   @Override
   public void setSetting(String settingName, String settingValue) throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      settings.setSetting(settingName, settingValue);
   }

   @Override
   public void setSettings(Map<String, String> settings) throws SettingsException {
      try {
         throwExceptionInLinePrintModeRawOnly();
      } catch (ConnectionException e) {
         throw new SettingsException(e.getMessage());
      }
      // this.settings names the helper, because the parameter shadows the field.
      this.settings.setSettings(settings);
   }

   @Override
   public void storeFileOnPrinter(String filepath) throws ConnectionException, ZebraIllegalArgumentException {
      // Storing files goes straight to the file helper, with no guard.
      fileUtil.storeFileOnPrinter(filepath);
   }

   @Override
   public void storeFileOnPrinter(String filepath, String objectName) throws ConnectionException,
   ZebraIllegalArgumentException {
      fileUtil.storeFileOnPrinter(filepath, objectName);
   }

   @Override
   public void storeFileOnPrinter(byte[] fileContents, String objectName) throws ConnectionException,
   ZebraIllegalArgumentException {
      fileUtil.storeFileOnPrinter(fileContents, objectName);
   }

   @Override
   public void storeImage(String objectPath, ZebraImageI image, int width, int height) throws ConnectionException,
   ZebraIllegalArgumentException {
      // A one-shot ImageStorer stores the image under objectPath at the given size, with no guard.
      new ImageStorer(getConnection(), getPrinterControlLanguage(), getLinkOsInformation()).execute(objectPath, image,
            width, height);
   }

   @Override
   public void storeImage(String objectPath, String sourceImagePath, int width, int height) throws ConnectionException,
   ZebraIllegalArgumentException, IOException {
      // The source image is loaded from sourceImagePath before execute is called, so a read
      // failure surfaces as IOException at that point.
      new ImageStorer(getConnection(), getPrinterControlLanguage(), getLinkOsInformation()).execute(objectPath,
            ReflectionUtil.invokeZebraImageFactory_getImage(sourceImagePath), width, height);
   }

   @Override
   public void updateFirmware(String firmwareFilename, long allowableTimeOutDuration,
      FirmwareUpdateHandler firmwareUpdateHandler) throws ConnectionException, ZebraIllegalArgumentException,
      ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException {
      // Firmware updates go to the updater built for the latest connection, since setConnection
      // rebuilds it.
      fwDownloader.updateFirmware(firmwareFilename, allowableTimeOutDuration, firmwareUpdateHandler);
   }

   @Override
   public void updateFirmware(String firmwareFilename, FirmwareUpdateHandler firmwareUpdateHandler)
      throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException,
      DiscoveryException, FileNotFoundException, TimeoutException {
      fwDownloader.updateFirmware(firmwareFilename, firmwareUpdateHandler);
   }

   @Override
   public void updateFirmwareUnconditionally(String firmwareFilename, long allowableTimeOutDuration,
      FirmwareUpdateHandler firmwareUpdateHandler) throws ConnectionException, ZebraIllegalArgumentException,
      ZebraPrinterLanguageUnknownException, DiscoveryException, FileNotFoundException, TimeoutException {
      // The unconditional variants delegate the same way, and no firmware call runs a guard in
      // this class.
      fwDownloader.updateFirmwareUnconditionally(firmwareFilename, allowableTimeOutDuration, firmwareUpdateHandler);
   }

   @Override
   public void updateFirmwareUnconditionally(String firmwareFilename,  FirmwareUpdateHandler firmwareUpdateHandler)
      throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException,
      DiscoveryException, FileNotFoundException, TimeoutException {
      fwDownloader.updateFirmwareUnconditionally(firmwareFilename, firmwareUpdateHandler);
   }
}
