/*
 * Builds a ZebraPrinterLinkOsImpl around an existing ZebraPrinter, supplying the printer language
 * and Link-OS version either from the constructor or by asking the printer. create picks a path by
 * connection type, and both paths call obtainLanguage before obtainVersion because the version
 * query chooses JSON or SGD partly by the language found. A field is queried only while it is
 * unknown: language null, or linkosInfo with a major value below zero. Query results are written
 * back into the two fields, so a later create on the same instance reuses them instead of querying
 * again.
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.MultichannelConnection;
import com.zebra.sdk.comm.StatusConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryPacketDecodeException;
import com.zebra.sdk.printer.discovery.internal.DiscoveredPrinterNetworkFactory;
import com.zebra.sdk.settings.internal.JsonHelper;
import com.zebra.sdk.settings.internal.JsonValidator;
import com.zebra.sdk.util.internal.Base64;
import com.zebra.sdk.util.internal.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for helping create ZebraPrinterLinkOs objects.
 */
public class LinkOsPrinterCreatorSgdOrJson {

    /**
     * Link-OS version to use; a major value below zero means it must be read from the printer's
     * discovery packet. Replaced by the value create obtains.
     */
    private LinkOsInformation  linkosInfo;
    /**
     * Printer language to use; null means it is queried from the printer. Replaced by the value
     * create obtains.
     */
    private PrinterLanguage    language;

    /**
     * Creates a LinkOsPrinterCreatorSgdOrJson with the given values
     * for the printer's linkos version and printer language.
     *
     * @param linkOsInformation The information regarding the system version of the printer being used.
     * @param language   The language of the printer being used.
     */
    protected LinkOsPrinterCreatorSgdOrJson(LinkOsInformation linkOsInformation, PrinterLanguage language) {
        this.linkosInfo = linkOsInformation;
        this.language = language;
    }

    protected LinkOsPrinterCreatorSgdOrJson(LinkOsInformation linkOsInformation) {
        // A null language makes shouldQueryLanguage true, so create asks the printer for it.
        this(linkOsInformation, null);
    }

    protected LinkOsPrinterCreatorSgdOrJson(PrinterLanguage language) {
        // Major and minor of -1 make shouldQueryPrinter true, so the version is read from the
        // printer during create.
        this(new LinkOsInformation(-1, -1), language);
    }

    private ZebraPrinterLinkOs createLinkOsPrinterFromMultiChannelConnection(ZebraPrinter zebraPrinter) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        ZebraPrinterLinkOs linkOsPrinter = null;

        // The multichannel connection is passed whole so the query methods can prefer its status
        // channel when that channel is connected.
        MultichannelConnection multiChannel = (MultichannelConnection) zebraPrinter.getConnection();

        // Language comes first because queryVersionInfoOverSingleChannel reads the language field
        // to choose between JSON and SGD.
        language = obtainLanguage(multiChannel);
        linkosInfo = obtainVersion(multiChannel);

        linkOsPrinter = new ZebraPrinterLinkOsImpl(zebraPrinter, linkosInfo, language);

        return linkOsPrinter;
    }

    private ZebraPrinterLinkOs createLinkOsPrinterFromStandardConnection(ZebraPrinter zebraPrinter) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        ZebraPrinterLinkOs linkOsPrinter = null;

        // Same order as the multichannel path, so the language field is set before the version
        // query consults it.
        language = obtainLanguage(zebraPrinter.getConnection());
        linkosInfo = obtainVersion(zebraPrinter.getConnection());

        linkOsPrinter = new ZebraPrinterLinkOsImpl(zebraPrinter, linkosInfo, language);

        return linkOsPrinter;
    }

    /**
     * Requests ip.discovery_packet in a JSON query and turns the reply into a discovery data map.
     * Returns null when a DiscoveryPacketDecodeException or ZebraIllegalArgumentException is
     * raised; parseDiscoPacket also returns null for a packet that is not from a Link-OS printer.
     */
    private Map<String, String> getDiscoMapViaJson(Connection connection) throws ConnectionException {
        List<String> keys = new ArrayList<String>();

        keys.add("ip.discovery_packet");

        byte[] json = JsonHelper.buildQuery(keys);

        try {
            byte[] response = connection.sendAndWaitForValidResponse(json, connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), new JsonValidator());

            String discoveryPacket = JsonHelper.parseGetResponse(response).get("ip.discovery_packet");

            // Only the part before the first colon is Base64-decoded, so a value of the form A:B
            // decodes just A.
            byte[] discoPacket = Base64.decode(discoveryPacket.split(":")[0]);
            return parseDiscoPacket(discoPacket);
        } catch (DiscoveryPacketDecodeException e) {
            return null;
        } catch (ZebraIllegalArgumentException e) {
            return null;
        }
    }

    /**
     * SGD counterpart of getDiscoMapViaJson with the same colon split, decode and parse, returning
     * null only on a discovery packet decode error.
     */
    private Map<String, String> getDiscoMapViaSgd(Connection connection) throws ConnectionException {
        try {
            String sgdResponse = SGD.GET("ip.discovery_packet", connection);
            byte[] discoveryData = Base64.decode(sgdResponse.split(":")[0]);
            return parseDiscoPacket(discoveryData);
        } catch (DiscoveryPacketDecodeException e) {
            return null;
        }
    }

    /**
     * Sends a fixed JSON request for device.languages, waits for a reply that JsonValidator
     * accepts, then maps that reply's device.languages value to a PrinterLanguage.
     */
    private PrinterLanguage getLanguageViaJson(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        byte[] data = connection.sendAndWaitForValidResponse("{}{\"device.languages\":null}".getBytes(), connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), new JsonValidator());

        try {
            return PrinterLanguage.getLanguage(StringUtilities.convertKeyValueJsonToMap(data).get("device.languages"));
        } catch (IOException e) {
            // A reply that cannot be converted to a key/value map is reported as an unknown
            // language rather than as an IOException.
            throw new ZebraPrinterLanguageUnknownException("Zebra printer language could not be determined for " + connection.toString());
        }
    }

    private PrinterLanguage getLanguageViaSgd(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        return PrinterLanguage.getLanguage(SGD.GET("device.languages", connection));
    }

    /**
     * Reads the LINK_OS_MAJOR_VER and LINK_OS_MINOR_VER entries; a null map from the helpers above
     * is passed through as is.
     */
    private LinkOsInformation getLinkOsVersionFromDiscoMap(Map<String, String> map) {
        return new LinkOsInformation(StringUtilities.getIntValueForKey(map, "LINK_OS_MAJOR_VER"), StringUtilities.getIntValueForKey(map, "LINK_OS_MINOR_VER"));
    }

    private PrinterLanguage obtainLanguage(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        return shouldQueryLanguage() ? queryPrinterLanguage(connection) : language;
    }

    private LinkOsInformation obtainVersion(Connection connection) throws ConnectionException {
        return shouldQueryPrinter() ? queryVersionNumber(connection) : linkosInfo;
    }

    private Map<String, String> parseDiscoPacket(byte[] discoPacket) throws DiscoveryPacketDecodeException {
        // Decodes the packet into a DiscoveredPrinter and keeps its data map only when the factory
        // recognises it as Link-OS; otherwise returns null.
        DiscoveredPrinter printer = DiscoveredPrinterNetworkFactory.getDiscoveredPrinterNetwork(discoPacket);
        return DiscoveredPrinterNetworkFactory.isLinkOsPrinter(printer) ? printer.getDiscoveryDataMap() : null;
    }

    private PrinterLanguage queryPrinterLanguage(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        // JSON is used on a connected status channel of a multichannel connection or on any
        // StatusConnection; every other case, including a multichannel connection whose status
        // channel is closed, falls through to SGD on the connection as given.
        if (connection instanceof MultichannelConnection) {
            MultichannelConnection multiChannelConnection = (MultichannelConnection) connection;

            if (multiChannelConnection.getStatusChannel().isConnected())
                return getLanguageViaJson(multiChannelConnection.getStatusChannel());
        } else if (connection instanceof StatusConnection) {
            return getLanguageViaJson(connection);
        }

        return getLanguageViaSgd(connection);
    }

    private Map<String, String> queryVersionInfoOverSingleChannel(Connection connection) throws ConnectionException {
        // JSON is chosen when the language already known is ZPL or the connection is a
        // StatusConnection; otherwise SGD is used.
        return language == PrinterLanguage.ZPL || connection instanceof StatusConnection ? getDiscoMapViaJson(connection) : getDiscoMapViaSgd(connection);
    }

    private LinkOsInformation queryVersionNumber(Connection connection) throws ConnectionException {
        Map<String, String> map;

        if (connection instanceof MultichannelConnection) {
            MultichannelConnection multiChannel = (MultichannelConnection) connection;

            // A connected status channel is queried over JSON; otherwise the printing channel goes
            // through the single-channel choice.
            if (multiChannel.getStatusChannel().isConnected())
                map = getDiscoMapViaJson(multiChannel.getStatusChannel());
            else
                map = queryVersionInfoOverSingleChannel(multiChannel.getPrintingChannel());

        } else {
            map = queryVersionInfoOverSingleChannel(connection);
        }

        return getLinkOsVersionFromDiscoMap(map);
    }

    private boolean shouldQueryLanguage() {
        return language == null;
    }

    private boolean shouldQueryPrinter() {
        // Only the major number is checked: LinkOsInformation(-1, -1) triggers a query, while (4,
        // 0) does not.
        return linkosInfo.getMajor() < 0;
    }

    /**
     * Creates a ZebraPrinterLinkOs with the given value for the connection.
     * <br>
     * This method will handle ZebraPrinterZpl conversion for you.
     * @param connection	The connection to be used
     *
     */
    public ZebraPrinterLinkOs create(Connection connection) throws ConnectionException {
        // The raw connection is wrapped in a ZebraPrinterZpl and passed to the overload below; the
        // stored language field, not the wrapper, still decides whether the language is queried.
        return create(new ZebraPrinterZpl(connection));
    }

    /**
     * Creates a ZebraPrinterLinkOs using the given ZebraPrinter.
     * @param zebraPrinter      The ZebraPrinter used to create the new ZebraPrinterLinkOs
     * @return                  the new ZebraPrinterLinkOs, or null if it could not be created
     */
    public ZebraPrinterLinkOs create(ZebraPrinter zebraPrinter) throws ConnectionException {
        ZebraPrinterLinkOs linkOsPrinter = null;

        try {

            // A MultichannelConnection takes the multichannel path; any other connection type
            // takes the standard path.
            linkOsPrinter = zebraPrinter.getConnection() instanceof MultichannelConnection ? createLinkOsPrinterFromMultiChannelConnection(zebraPrinter) : createLinkOsPrinterFromStandardConnection(zebraPrinter);

        } catch (ConnectionException e) {
            // ConnectionException reaches the caller unchanged, while RuntimeException and
            // ZebraPrinterLanguageUnknownException are absorbed and leave the result null.
            throw e;
        } catch (RuntimeException e) {
            // Failures while querying or parsing leave the result null
        } catch (ZebraPrinterLanguageUnknownException e) {
            // An unknown language leaves the result null
        }

        return linkOsPrinter;
    }
}
