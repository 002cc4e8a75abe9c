/* Replacement for the printer SDK's bundled SNMP stack (packages o3 and p3, not served): hands on to snmp4j. */
package p3;

import org.snmp4j.smi.OctetString;

/**
 * An OCTET STRING value.
 */
public class h_2 extends f_2 {

    public h_2(String text) {
        super(new OctetString(text));
    }
}
