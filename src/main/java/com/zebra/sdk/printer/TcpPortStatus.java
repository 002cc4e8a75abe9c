package com.zebra.sdk.printer;

/**
 * One entry of the printer's TCP port table.
 */
public class TcpPortStatus {

    private String printerPort;
    private String remotePort;
    private String status;

    /**
     * @param printerPort the local port on the printer, e.g. "9100"
     * @param portName the kind of port, e.g. "RAW" or "FTP"; not kept
     * @param remoteIpAddress the address of the other end; not kept
     * @param remotePort the port of the other end
     * @param status the TCP state, e.g. "ESTABLISHED"
     */
    public TcpPortStatus(String printerPort, String portName, String remoteIpAddress, String remotePort, String status) {
        this.printerPort = printerPort;
        this.remotePort = remotePort;
        this.status = status;
    }

    public String getPrinterPort() {
        return printerPort;
    }

    public String getRemotePort() {
        return remotePort;
    }

    public String getStatus() {
        return status;
    }
}
