/* Replacement for the printer SDK's bundled SNMP stack (packages o3 and p3, not served): hands on to snmp4j. */
package p3;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

import java.io.IOException;
import java.util.Observable;

import uk.co.westhawk.snmp.stack.PduException;

/**
 * An SNMP request (PDU) sent through a context. {@link #l()} sends it, one attempt per retry
 * interval, until a reply comes; a reply is handed to the observers as its first variable binding
 * (a {@link u_2}, or null when the reply has none) before l() returns.
 */
public abstract class p_2 extends Observable {

    private final r_2 context;
    private final PDU request = new PDU();
    private int[] intervals;
    private PDU response;

    /**
     * @param context the context to send through
     * @param type the PDU type (PDU.GET, PDU.GETNEXT, PDU.SET)
     */
    protected p_2(r_2 context, int type) {
        this.context = context;
        request.setType(type);
    }

    /**
     * Sets the timeout of each attempt, in ms; the number of attempts is the array's length.
     */
    public void s(int[] retryIntervals) {
        this.intervals = retryIntervals;
    }

    /**
     * Adds an OID whose value is requested.
     */
    public void a(String oid) {
        request.add(new VariableBinding(new OID(oid)));
    }

    /**
     * Adds an OID with the value to set.
     */
    public void b(String oid, f_2 value) {
        request.add(new VariableBinding(new OID(oid), value.value));
    }

    /**
     * Sends the request and waits for the reply or the end of the last attempt.
     *
     * @throws IOException if the agent cannot be reached
     * @throws PduException if the request holds no OID
     */
    public void l() throws IOException, PduException {
        if (request.size() == 0) {
            throw new PduException("The request holds no variable binding");
        }
        response = null;
        for (int interval : intervals) {
            response = context.send(request, interval);
            if (response != null) {
                break;
            }
        }
        if (response != null) {
            setChanged();
            notifyObservers(response.size() > 0 ? new u_2(response.get(0)) : null);
        }
    }

    /**
     * Waits for the request's outcome. l() already waits, so this only reports it.
     *
     * @return true if a reply came
     */
    public boolean y() throws IOException {
        return response != null;
    }

    /**
     * @return true if no reply came (the request timed out or was never sent)
     */
    public boolean j() {
        return response == null;
    }

    /**
     * @return the reply's error status (0 = no error); asked only by the observers of a reply
     */
    public int e() {
        return response.getErrorStatus();
    }

    /**
     * Makes sure the reply has been handled.
     *
     * @throws IOException if no reply came
     */
    public void processResponse() throws IOException {
        if (response == null) {
            throw new IOException("No SNMP response from " + context);
        }
    }
}
