/* Replacement for the printer SDK's bundled SNMP stack (packages o3 and p3, not served): hands on to snmp4j. */
package p3;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.net.InetAddress;

/**
 * SNMP context: an SNMPv1 session with one agent (host and UDP port) and a community name. The
 * transport is opened with the first request and released by {@link #h()}.
 */
public class r_2 {

    private final String host;
    private final int port;
    private final String socketType;
    private String community = "public";
    private Snmp session;

    /**
     * @param host the agent's host name or IP address
     * @param port the agent's UDP port
     * @param socketType the socket type; "Standard" (plain UDP) is the one used
     */
    public r_2(String host, int port, String socketType) {
        this.host = host;
        this.port = port;
        this.socketType = socketType;
    }

    /**
     * Sets the community name.
     */
    public void n(String community) {
        this.community = community;
    }

    /**
     * Releases the transport. Calling it again does nothing.
     */
    public synchronized void h() {
        if (session != null) {
            try {
                session.close();
            } catch (IOException e) {
                // The session is dropped either way.
            }
            session = null;
        }
    }

    /**
     * Sends one request and waits for its reply.
     *
     * @return the reply, or null when none came within timeoutMillis
     */
    synchronized PDU send(PDU request, long timeoutMillis) throws IOException {
        if (session == null) {
            session = new Snmp(new DefaultUdpTransportMapping());
            session.listen();
        }
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress(InetAddress.getByName(host), port), new OctetString(community));
        target.setVersion(SnmpConstants.version1);
        target.setTimeout(timeoutMillis);
        target.setRetries(0);
        ResponseEvent<UdpAddress> event = session.send(request, target);
        return event == null ? null : event.getResponse();
    }

    @Override
    public String toString() {
        return socketType + ":" + host + "/" + port;
    }
}
