package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.IpAddressable;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.comm.internal.ConnectionAttributeProvider;
import com.zebra.sdk.comm.internal.ConnectionAttributes;
import com.zebra.sdk.comm.snmp.internal.OidNotFoundException;
import com.zebra.sdk.comm.snmp.internal.Snmp;
import com.zebra.sdk.comm.snmp.internal.SnmpTimeoutException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.internal.SettingType;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Enables SNMP printer features.
 *
 */
public class SnmpPrinter {

    /**
     * The connection is set once, in init. The community names are fixed at construction.
     */
    private Connection connection;
    private String setCommunityName;
    private String getCommunityName;

    /**
     * Create a new SnmpPrinter object.
     * 
     * You can look up the IP Addresses assigned to a printer by printing out a
     * Network Configuration Label using ToolsUtil.printConfigurationLabel()
     * 
     * {@link ToolsUtil#printConfigurationLabel()})
     * 
     * @param dnsName
     *            The Host name or IP Address
     * 
     * @throws SnmpException
     *             if we cannot resolve the dns name to an IP address or if the
     *             supplied IP address is not valid.
     */
    public SnmpPrinter(String dnsName) throws SnmpException {
        // Both the get and the set community names default to "public".
        this(dnsName, "public", "public");
    }

    /**
     * Create a new SnmpPrinter object.
     * 
     * Requires the printer's get and set community names, which are
     * used as a premise for access control.<br/>
     * 
     * You can look up the IP Addresses assigned to a printer by printing out a
     * Network Configuration Label using ToolsUtil.printConfigurationLabel()
     * 
     * {@link ToolsUtil#printConfigurationLabel()})
     * 
     * @param dnsName
     *            The Host name or IP Address
     * @param getCommunityName
     *            The SNMP Get community name
     * @param setCommunityName
     *            The SNMP Set community name
     * 
     * @throws SnmpException
     *             if we cannot resolve the dns name to an IP address or if the
     *             supplied IP address is not valid.
     */
    public SnmpPrinter(String dnsName, String getCommunityName, String setCommunityName) throws SnmpException {
        // These must be assigned before init, because initConnectionAttributes reads them through
        // the getters. Swapping the order would write null names into the connection attributes.
        this.getCommunityName = getCommunityName;
        this.setCommunityName = setCommunityName;

        try {
            init(dnsName);
        } catch (UnknownHostException e) {
            // The original exception and its message are dropped; only this fixed text reaches the
            // caller.
            throw new SnmpException("Could not resolve DNS name to IP Address.");
        } catch (ZebraIllegalArgumentException e) {
            // An invalid address is reported with the argument exception's own localized message.
            throw new SnmpException(e.getLocalizedMessage());
        }
    }

    /**
     * The default discovery timeout in milliseconds.
     */
    protected int getDiscoTimeoutInMSec() {
        // This is ten seconds, and subclasses may override it.
        return 10000;
    }

    /**
     * Initializes the supporting variables.
     * 
     * @param dnsName
     *            The Host name or IP Address
     * @throws UnknownHostException
     *             when host can not be resolved
     * @throws ZebraIllegalArgumentException
     *             when the supplied address is not valid
     */
    private void init(String dnsName) throws UnknownHostException, ZebraIllegalArgumentException {
        // The connection must exist before its attributes can be looked up.
        this.connection = getConnection(dnsName);
        initConnectionAttributes();
    }

    /**
     * Sets the community names in connection attributes.
     */
    private void initConnectionAttributes() {
        ConnectionAttributeProvider attrProvider = new ConnectionAttributeProvider();
        // The community names are written into the attributes object returned for this connection,
        // not into the connection itself.
        ConnectionAttributes connectionAttrs = attrProvider.getAttributes(this.connection);
        connectionAttrs.snmpGetCommunityName = getGetCommunityName();
        connectionAttrs.snmpSetCommunityName = getSetCommunityName();
    }

    /**
     * Get Connection
     * 
     * @param host
     *            Host name or IP address used to get the connection
     * @return TcpConnection used on SNMP calls
     * @throws UnknownHostException
     *             when host can not be resolved
     */
    protected Connection getConnection(String host) throws UnknownHostException
    {
        // Using "0" as the port number for the generic connection because SNMP doesn't need a port
        return new TcpConnection(InetAddress.getByName(host).getHostAddress(), 0);
    }

    /**
     * Retrieves the get community name.
     * 
     * @return The get community name connection attributes.
     */
    public String getGetCommunityName() {
        return getCommunityName;
    }

    /**
     * The method used to perform the SNMP GET operation using the assigned get community key.
     * 
     * @param tagId
     *            - The unique OID identifier of the printer setting.
     * @return The response from the SNMP query.
     * @throws SnmpException
     *             Can be thrown when there is an issue connecting to a printer
     *             over SNMP, or a bad OID is given.
     */
    public String getOidValue(String tagId) throws SnmpException {
        String response;
        try {
            // A GET always uses the STRING type, so the response comes back as text.
            Snmp snmpImpl = getSnmpImpl(getGetCommunityName(), getSetCommunityName(), SettingType.STRING);

            // The cast relies on the connection being IpAddressable, which the TcpConnection built
            // by getConnection is. An override of getConnection must keep that true.
            response = snmpImpl.get(((IpAddressable) connection).getAddress(), tagId);
        } catch (OidNotFoundException e) {
            throw new SnmpException("oid " + tagId + " not found.");
        } catch (SnmpTimeoutException e) {
            throw new SnmpException("Timed out retrieving " + tagId);
        }

        // Only a missing OID and a timeout are translated to SnmpException; each message names the
        // OID.
        return response;
    }

    /**
     * Retrieves the set community name.
     * 
     * @return The set community name connection attributes.
     */
    public String getSetCommunityName() {
        return setCommunityName;
    }

    /**
     * Returns the SnmpImpl used for communication.
     * 
     * @param readCommunityName
     *            - The read community name.
     * @param setCommunityName
     *            - The set community name.
     * @param snmpSettingType
     *            - The SettingType the SNMP application will return from a GET operation.  This will be INTEGER or STRING.
     *             
     * @return An {@link Snmp} instance using this printer's get and set community names.
     */
    protected Snmp getSnmpImpl(String readCommunityName, String setCommunityName, SettingType snmpSettingType) {
        return new Snmp(getGetCommunityName(), getSetCommunityName(), snmpSettingType);
    }

    /**
     * The method used to perform the SNMP SET operation using the assigned set community key.
     * This method sends an integer value.
     * 
     * @param tagId
     *            - The unique OID identifier of the printer setting.
     * @param intValue
     *            - The updated setting value for the printer.
     * @throws SnmpException
     *             Can be thrown when there is an issue connecting to a printer
     *             over SNMP, or a bad OID or set community key is given.
     */
    public void setOidValue(String tagId, int intValue) throws SnmpException {
        try {
            // The integer travels as decimal text, e.g. 42 becomes "42", and is paired with the
            // INTEGER type.
            String value = String.valueOf(intValue);
            Snmp snmpImpl = getSnmpImpl(getGetCommunityName(), getSetCommunityName(), SettingType.INTEGER);

            snmpImpl.set(((IpAddressable) connection).getAddress(), tagId, value);

        } catch (ZebraIllegalArgumentException e) {
            throw new SnmpException(e.getLocalizedMessage());
        } catch (OidNotFoundException e) {
            throw new SnmpException("oid " + tagId + " not found.");
        } catch (SnmpTimeoutException e) {
            throw new SnmpException("Timed out setting " + tagId);
        }
    }

    /**
     * The method used to perform the SNMP SET operation using the assigned set community key.
     * This method sends a string value.
     * 
     * @param tagId
     *            A unique OID identifier is what is used to change a setting
     *            for a printer.
     * @param stringValue
     *            The updated setting value for the printer.
     * @throws SnmpException
     *            Can be thrown when there is an issue connection to a printer
     *            over SNMP, or a bad OID or community key is given.
     */
    public void setOidValue(String tagId, String stringValue) throws SnmpException {
        try {
            // The STRING type is paired with the text as given, with no conversion.
            Snmp snmpImpl = getSnmpImpl(getGetCommunityName(), getSetCommunityName(), SettingType.STRING);

            snmpImpl.set(((IpAddressable) connection).getAddress(), tagId, stringValue);

        } catch (ZebraIllegalArgumentException e) {
            throw new SnmpException(e.getLocalizedMessage());
        } catch (OidNotFoundException e) {
            throw new SnmpException("oid " + tagId + " not found.");
        } catch (SnmpTimeoutException e) {
            throw new SnmpException("Timed out setting " + tagId);
        }
    }
}
