/* Replacement for the printer SDK's bundled SNMP stack (packages o3 and p3, not served): hands on to snmp4j. */
package p3;

import org.snmp4j.smi.Integer32;

/**
 * An INTEGER value.
 */
public class d_2 extends f_2 {

    public d_2(int number) {
        super(new Integer32(number));
    }
}
