/* Replacement for the printer SDK's bundled SNMP stack (packages o3 and p3, not served): hands on to snmp4j. */
package p3;

import org.snmp4j.smi.Variable;

/**
 * An SNMP value.
 */
public abstract class f_2 {

    final Variable value;

    protected f_2(Variable value) {
        this.value = value;
    }

    /**
     * @return the value as text: an OCTET STRING's text, an INTEGER in decimal, an IpAddress dotted
     */
    @Override
    public String toString() {
        return value.toString();
    }
}
