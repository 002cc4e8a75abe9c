package com.zebra.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.printer.internal.XmlToCsvConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CSV records printed through a template stored on the printer (one recall per record,
 * each on a new connection), and label XML turned into such CSV.
 */
public class CsvPrinterTest extends StandInPrinterBase {

    /**
     * ^DF stores this form as E:PRICE.ZPL; ^FN1 and ^FN2 carry the names "Item" and "Price" that
     * CSV headers are matched against.
     */
    private static final String TEMPLATE = "^XA^DFE:PRICE.ZPL^FS^FO20,20^FN1\"Item\"^FS^FO20,60^FN2\"Price\"^FS^XZ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ByteArrayInputStream csv(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private String address() {
        return "TCP:" + HOST + ":" + printer.rawPort();
    }

    private static String label(String item, String price) {
        return "^XA^FO20,20^FD" + item + "^FS^FO20,60^FD" + price + "^FS^XZ";
    }

    @Test
    public void recordsFillTheTemplateOnThePrinter() throws Exception {
        // The template has to be on the printer before any record recalls it by name.
        open().write(TEMPLATE.getBytes(StandardCharsets.US_ASCII));
        received();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CsvPrinter.print(address(), csv("price,ITEM\n2.50,Apple\n1.20,\"Pear, green\"\n"), "E:PRICE.ZPL", null, out);

        // The header "price,ITEM" is in reverse field order and differs in case, yet Item still
        // fills ^FN1 and price ^FN2. The quoted "Pear, green" keeps its comma and loses its
        // quotes.
        assertEquals("^XA^XFE:PRICE.ZPL^FS^FN1^FDApple^FS^FN2^FD2.50^FS^XZ^XA^XFE:PRICE.ZPL^FS^FN1^FDPear, green^FS^FN2^FD1.20^FS^XZ", out.toString("UTF-8"));
        assertTrue(eventually(() -> printer.labels().size() == 2));
        assertEquals(List.of(label("Apple", "2.50"), label("Pear, green", "1.20")), printer.labels());
    }

    @Test
    public void localTemplateNamesAndSingleLines() throws Exception {
        File template = folder.newFile("price.zpl");
        Files.write(template.toPath(), TEMPLATE.getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The _NAME value E:FIG.ZPL is added as a ^DF, so the filled label is stored under that
        // name as well as recalling E:PRICE.ZPL.
        CsvPrinter.print(address(), csv("Item,Price,_NAME\nFig,0.90,E:FIG.ZPL\n"), template.getPath(), null, out);
        // A single line of key=value pairs with no address is only written to the stream, under
        // the name given as an argument.
        CsvPrinter.print(csv("Price=0.50,Item=Plum"), template.getPath(), "E:PLUM.ZPL", out);
        // Empty CSV input adds nothing to the output, as the expected string below shows.
        CsvPrinter.print(csv(""), template.getPath(), null, out);

        assertEquals("^XA^DFE:FIG.ZPL^FS^XFE:PRICE.ZPL^FS^FN1^FDFig^FS^FN2^FD0.90^FS^XZ"
                + "^XA^DFE:PLUM.ZPL^FS^XFE:PRICE.ZPL^FS^FN1^FDPlum^FS^FN2^FD0.50^FS^XZ", out.toString("UTF-8"));
        // Only FIG and PRICE are on the printer; the PLUM label went to the stream alone.
        assertArrayEquals(new String[] {"E:FIG.ZPL", "E:PRICE.ZPL"}, ZebraPrinterFactory.getInstance(open()).retrieveFileNames());
    }

    @Test
    public void labelXmlBecomesCsvForTheTemplate() throws Exception {
        byte[] xml = ("<file _QUANTITY=\"2\"><label><variable name=\"Item\">Pear, \"green\"</variable>"
                + "<variable name=\"Price\">1.20</variable></label><label><variable name=\"Item\">Fig</variable></label></file>")
                .getBytes(StandardCharsets.UTF_8);
        byte[] csv = XmlToCsvConverter.convert(xml);
        // The _QUANTITY attribute becomes a QUANTITY column repeated on every row. Embedded quotes
        // are doubled inside a quoted field, and Fig's missing Price becomes an empty last field.
        assertEquals("QUANTITY,Item,Price\n2,\"Pear, \"\"green\"\"\",1.20\n2,Fig,\n", new String(csv, StandardCharsets.UTF_8));

        open().write(TEMPLATE.getBytes(StandardCharsets.US_ASCII));
        received();
        // A null output stream: the labels only go to the printer.
        CsvPrinter.print(address(), new ByteArrayInputStream(csv), "E:PRICE.ZPL", null, null);
        assertTrue(eventually(() -> printer.labels().size() == 2));
        assertEquals(List.of(label("Pear, \"green\"", "1.20"), label("Fig", "")), printer.labels());
    }
}
