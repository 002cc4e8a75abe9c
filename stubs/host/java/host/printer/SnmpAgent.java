/*
 * Part of the printer stand-in (a device, not rebuilt; see PrinterStandIn): its SNMP v1 agent on a
 * loopback UDP port, through snmp4j.
 */
package host.printer;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves GET, GETNEXT and SET. The MIB is built at each request: the settings of the settings
 * file's OID table (an integer setting with an integer value as INTEGER, anything else as OCTET
 * STRING), and the TCP connection table: tcpConnState {@code 1.3.6.1.2.1.6.13.1.1.<index>} (an
 * INTEGER, 2 listening, 5 established) followed by tcpConnLocalAddress {@code 1.3.6.1.2.1.6.13.1.2.<index>}
 * (an IpAddress), so a walk of the state column ends on a value that is not a state. A GET takes the
 * community snmp.get_community_name and a SET snmp.set_community_name; another community gets no
 * answer. A missing OID gets noSuchName.
 */
final class SnmpAgent implements CommandResponder {

    private static final String TCP_CONN_STATE = "1.3.6.1.2.1.6.13.1.1.";
    private static final String TCP_CONN_LOCAL_ADDRESS = "1.3.6.1.2.1.6.13.1.2.";

    private final PrinterStandIn printer;
    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;

    SnmpAgent(PrinterStandIn printer, int port) throws IOException {
        this.printer = printer;
        transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(PrinterStandIn.ADDRESS), port));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    int port() {
        return transport.getListenAddress().getPort();
    }

    void close() {
        try {
            snmp.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null || event.getMessageProcessingModel() != MessageProcessingModel.MPv1) {
            return;
        }
        String community = new String(event.getSecurityName(), StandardCharsets.UTF_8);
        String wanted = request.getType() == PDU.SET ? "snmp.set_community_name" : "snmp.get_community_name";
        if (!community.equals(printer.get(wanted))) {
            return;
        }
        event.setProcessed(true);
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        try {
            TreeMap<OID, Variable> mib = request.getType() == PDU.SET ? null : mib();
            for (int i = 0; i < response.size(); i++) {
                VariableBinding binding = response.get(i);
                Map.Entry<OID, Variable> found = answer(request.getType(), binding, mib);
                if (found == null) {
                    response = (PDU) request.clone();
                    response.setType(PDU.RESPONSE);
                    response.setErrorStatus(PDU.noSuchName);
                    response.setErrorIndex(i + 1);
                    break;
                }
                binding.setOid(found.getKey());
                binding.setVariable(found.getValue());
            }
        } catch (IOException e) {
            response = (PDU) request.clone();
            response.setType(PDU.RESPONSE);
            response.setErrorStatus(PDU.genErr);
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** @return the OID and value to answer with, or null for noSuchName */
    private Map.Entry<OID, Variable> answer(int type, VariableBinding binding, TreeMap<OID, Variable> mib) throws IOException {
        switch (type) {
            case PDU.GET:
                Variable stored = mib.get(binding.getOid());
                return stored == null ? null : Map.entry(binding.getOid(), stored);
            case PDU.GETNEXT:
                return mib.higherEntry(binding.getOid());
            case PDU.SET:
                String name = printer.settings.oids().get(binding.getOid().toDottedString());
                Variable value = binding.getVariable();
                String text = value instanceof OctetString ? new String(((OctetString) value).getValue(), StandardCharsets.UTF_8) : value.toString();
                if (name == null || printer.change(null, name, text) == null) {
                    return null;
                }
                return Map.entry(binding.getOid(), value);
            default:
                return null;
        }
    }

    private TreeMap<OID, Variable> mib() throws IOException {
        TreeMap<OID, Variable> mib = new TreeMap<>();
        for (Map.Entry<String, String> entry : printer.settings.oids().entrySet()) {
            Object value = printer.value(null, entry.getValue());
            if (value == null) {
                continue;
            }
            String text = value.toString();
            boolean integer = "integer".equals(printer.settings.field(entry.getValue(), "type")) && text.matches("-?\\d+");
            mib.put(new OID(entry.getKey()), integer ? new Integer32(Integer.parseInt(text)) : new OctetString(text.getBytes(StandardCharsets.UTF_8)));
        }
        for (Map.Entry<String, Integer> connection : printer.tcpConnections().entrySet()) {
            mib.put(new OID(TCP_CONN_STATE + connection.getKey()), new Integer32(connection.getValue()));
            mib.put(new OID(TCP_CONN_LOCAL_ADDRESS + connection.getKey()), new IpAddress(PrinterStandIn.ADDRESS));
        }
        return mib;
    }
}
