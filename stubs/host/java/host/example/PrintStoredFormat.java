/*
 * An example of the printer SDK parts (not rebuilt): a program that opens a TCP connection to a
 * printer, gets its Link-OS printer object, reads a setting, stores a format and prints it with
 * values. The printer is a printer stand-in started here on free loopback ports. From the project
 * root:
 *   mvn -q test-compile exec:exec@example
 */
package host.example;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

import host.printer.PrinterStandIn;

public final class PrintStoredFormat {

    private PrintStoredFormat() {
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = new PrinterStandIn().start();
        Connection connection = new TcpConnection("127.0.0.1", printer.rawPort());
        try {
            connection.open();
            ZebraPrinterLinkOs linkOs = ZebraPrinterFactory.getLinkOsPrinter(connection);
            System.out.println("Printer " + linkOs.getSettingValue("device.friendly_name") + ", language "
                    + linkOs.getPrinterControlLanguage() + ", Link-OS " + linkOs.getLinkOsInformation().getMajor());

            linkOs.sendCommand("^XA^DFE:ADDRESS.ZPL^FS^FO30,30^A0N,40,40^FN1\"Name\"^FS^FO30,90^A0N,30,30^FN2\"City\"^FS^XZ");
            linkOs.printStoredFormat("E:ADDRESS.ZPL", new String[] {"Ada Lovelace", "London"});
            System.out.println("Stored format: " + new String(linkOs.retrieveFormatFromPrinter("E:ADDRESS.ZPL")));
            System.out.println("Printed label: " + printer.labels());
        } finally {
            connection.close();
            printer.stop();
        }
    }
}
