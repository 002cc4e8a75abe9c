/* Replacement for the printer SDK's bundled SNMP stack (packages o3 and p3, not served): hands on to snmp4j. */
package p3;

import org.snmp4j.smi.OID;

/**
 * An OBJECT IDENTIFIER value.
 */
public class g_2 extends f_2 {

    /**
     * @param oid the dotted OID text, for example "1.3.6.1.2.1.1.5.0"
     * @throws IllegalArgumentException if the text is empty
     * @throws RuntimeException if the text is not an OID
     */
    public g_2(String oid) {
        super(parse(oid));
    }

    g_2(OID oid) {
        super(oid);
    }

    private static OID parse(String oid) {
        if (oid.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty OID");
        }
        return new OID(oid);
    }

    /**
     * @return the dotted OID text
     */
    public String p() {
        return ((OID) value).toDottedString();
    }
}
