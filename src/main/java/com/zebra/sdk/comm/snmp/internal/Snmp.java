package com.zebra.sdk.comm.snmp.internal;

import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.internal.SettingType;

import java.io.IOException;

import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.Pdu;

/**
 * The Main class of the SNMP library.  All methods must be invoked on
 * this SNMP instance after it has been initialized with a community
 * string.
 */
public class Snmp {

    private SnmpPreferences snmpPreferences;
    private SettingType type;

    /**
     * Create a new instance of the SNMP, setting preferences for communication,
     * the community get name, community set name, and setting type for setting
     * variables within the printer.
     *
     * @param communityNameGet Community name used for getting variables
     * @param communityNameSet Community name used for setting variables
     * @param type SNMP Setting type (see com.zebra.sdk.settings.internal.SettingType)
     */
    public Snmp(String communityNameGet, String communityNameSet, SettingType type) {
        // Only the community names come from the caller; retries and timeouts are whatever
        // SnmpPreferences holds by default.
        this.snmpPreferences = new SnmpPreferences();
        this.snmpPreferences.setCommunityNameGet(communityNameGet);
        this.snmpPreferences.setCommunityNameSet(communityNameSet);
        this.type = type;
    }

    /**
     * Gets a OID from SNMP for the given IP address
     *
     * @param ipAddress IP address of the printer
     * @param oid OID Tag to query
     * @return Value of the given OID
     * @throws OidNotFoundException if OID is not found
     * @throws SnmpTimeoutException if operation times out
     */
    public String get(String ipAddress, String oid) throws OidNotFoundException, SnmpTimeoutException {
        // Declared outside the try so that finally can release the context even when init or
        // sendRequest throws.
        SnmpGet command = null;

        try {
            command = new SnmpGet(ipAddress, snmpPreferences);
            command.init(oid);

            command.sendRequest();
            Pdu pdu = command.getPdu();

            //Block until response is received
            pdu.waitForSelf();

            // The timeout flag is checked after the blocking wait, and the value is read only when
            // it is false.
            if (pdu.isTimedOut()) {
                throw new SnmpTimeoutException();
            } else {
                // getReturnValue throws OidNotFoundException when no successful response was bound
                // by update().
                return command.getReturnValue().toString();
            }
        } catch (IOException e) {
            // I/O failures are reported to callers as OidNotFoundException, carrying the original
            // message.
            throw new OidNotFoundException(e.getLocalizedMessage());
        } finally {
            if (command != null) {
                command.destroy();
            }
        }
    }

    /**
     * Sets an OID from SNMP for a given IP address.  Note: Value must match
     * the expected format after the integer is parsed
     *
     * @param ipAddress IP address of the printer
     * @param oid OID Tag to query
     * @param value Value to set the OID to
     * @throws OidNotFoundException if OID is not found
     * @throws SnmpTimeoutException if operation times out
     * @throws ZebraIllegalArgumentException if the given value is not in the correct format
     */
    public void set(String ipAddress, String oid, String value) throws OidNotFoundException, SnmpTimeoutException, ZebraIllegalArgumentException {
        SnmpSet command = null;

        try {
            command = new SnmpSet(ipAddress, snmpPreferences);

            AsnObject valueToSet = null;
            // The setting type picks the encoding. STRING sends the text as is; ENUM and INTEGER
            // parse it as an int, so text like "12a" is refused as an illegal argument.
            if (type == SettingType.STRING) {
                valueToSet = new AsnOctets(value);
            } else if (type == SettingType.ENUM || type == SettingType.INTEGER) {
                valueToSet = new AsnInteger(Integer.parseInt(value));
            } else {
                // Any other type, including null, is rejected before a request is sent.
                throw new ZebraIllegalArgumentException("Invalid setting type");
            }

            command.init(oid, valueToSet);
            command.sendRequest();

            Pdu pdu = command.getPdu();
            pdu.waitForSelf();

            // The timeout flag is captured before the context is released.
            boolean timedOut = pdu.isTimedOut();
            command.destroy();

            if (timedOut) {
                throw new SnmpTimeoutException();
            }
        } catch (IOException e) {
            throw new OidNotFoundException(e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            throw new ZebraIllegalArgumentException("Invalid value for a numeric setting: " + value);
        } finally {
            if (command != null) {
                command.destroy();
            }
        }
    }
}
