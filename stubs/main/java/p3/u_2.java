/* Replacement for the printer SDK's bundled SNMP stack (packages o3 and p3, not served): hands on to snmp4j. */
package p3;

import org.snmp4j.smi.VariableBinding;

/**
 * A variable binding of a reply: an OID and its value.
 */
public class u_2 {

    private final VariableBinding binding;

    u_2(VariableBinding binding) {
        this.binding = binding;
    }

    /**
     * @return the OID
     */
    public g_2 a() {
        return new g_2(binding.getOid());
    }

    /**
     * @return the value
     */
    public f_2 b() {
        return new f_2(binding.getVariable()) {
        };
    }
}
