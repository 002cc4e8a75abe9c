/* Replacement for the printer SDK's bundled SNMP stack (packages o3 and p3, not served): hands on to snmp4j. */
package p3;

import org.snmp4j.PDU;

/**
 * A SET request.
 */
public class q_2 extends p_2 {

    public q_2(r_2 context) {
        super(context, PDU.SET);
    }
}
