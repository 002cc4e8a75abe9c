/* Replacement for the printer SDK's bundled SNMP stack (packages o3 and p3, not served): hands on to snmp4j. */
package o3;

import org.snmp4j.PDU;

import p3.p_2;
import p3.r_2;

/**
 * A GETNEXT request.
 */
public class a_2 extends p_2 {

    public a_2(r_2 context) {
        super(context, PDU.GETNEXT);
    }
}
