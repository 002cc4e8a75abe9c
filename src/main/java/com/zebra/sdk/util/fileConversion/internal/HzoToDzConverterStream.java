package com.zebra.sdk.util.fileConversion.internal;

import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.util.internal.Base64;
import com.zebra.sdk.util.internal.FileUtilities;
import com.zebra.sdk.util.internal.PrinterFilePath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Turns the printer's reply to an {@code ^HZO} object query into a download command in "DZ" form.
 * <p>
 * The reply (HZO):
 * <pre>
 * &lt;?xml version='1.0'?&gt;
 * &lt;ZEBRA-ELTRON-PERSONALITY&gt;
 * &lt;OBJECT MEMORY-LOCATION="E:" NAME="FORMAT" TYPE="ZPL" SIZE="123" FORMAT="Z64"&gt;:Z64:&lt;data&gt;:&lt;crc&gt;&lt;/OBJECT&gt;
 * &lt;/ZEBRA-ELTRON-PERSONALITY&gt;
 * </pre>
 * The element text is the ZPL Z64 encoding: Base64 of the zlib-compressed object bytes, then a
 * CRC that is not checked here. Only the first OBJECT is read.
 * <p>
 * The DZ form is the ZPL object download {@code ~DY<d>:<name>,B,<type>,<size>,,} followed by the
 * object bytes (B = binary; the type is the file extension).
 */
public class HzoToDzConverterStream extends InputStream {

    private static final String Z64_PREFIX = ":Z64:";

    private InputStream downloadCommand;

    /**
     * @param hzoReply the printer's HZO reply
     * @throws IOException if it cannot be read
     * @throws ZebraIllegalArgumentException if it is not an HZO reply holding an object
     */
    public HzoToDzConverterStream(InputStream hzoReply) throws IOException, ZebraIllegalArgumentException {
        Element object = getFirstObject(IOUtils.toByteArray(hzoReply));
        String data = object.getTextContent().trim();
        if (!data.startsWith(Z64_PREFIX)) {
            throw new ZebraIllegalArgumentException("Unsupported object encoding in the printer's reply");
        }
        String encoded = data.substring(Z64_PREFIX.length());
        int crcStart = encoded.indexOf(':');
        byte[] compressed = Base64.decode(crcStart < 0 ? encoded : encoded.substring(0, crcStart));
        InputStream inflater = new InflaterInputStream(new ByteArrayInputStream(compressed));
        byte[] decompressedConvertedFileContents = IOUtils.toByteArray(inflater);

        String path = object.getAttribute("MEMORY-LOCATION") + object.getAttribute("NAME") + "." + object.getAttribute("TYPE");
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(getDownloadCommandHeader(path, decompressedConvertedFileContents.length).getBytes());
        command.write(decompressedConvertedFileContents);
        downloadCommand = new ByteArrayInputStream(command.toByteArray());
    }

    /**
     * @param fullObjectPath the object's path, e.g. "E:LOGO.GRF"
     * @param size the object's size in bytes
     * @return the header of the DZ form, e.g. {@code ~DYE:LOGO,B,GRF,1234,,}
     */
    private static String getDownloadCommandHeader(String fullObjectPath, long size) throws ZebraIllegalArgumentException {
        PrinterFilePath path = FileUtilities.parseDriveAndExtension(fullObjectPath);
        String extension = path.getExtension() == null ? "" : path.getExtension().substring(1);
        return "~DY" + path.getDrive() + ":" + path.getFileName() + ",B," + extension + "," + size + ",,";
    }

    private static Element getFirstObject(byte[] hzoReply) throws IOException, ZebraIllegalArgumentException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList objects = factory.newDocumentBuilder().parse(new ByteArrayInputStream(hzoReply)).getElementsByTagName("OBJECT");
            if (objects.getLength() == 0) {
                throw new ZebraIllegalArgumentException("No object in the printer's reply");
            }
            return (Element) objects.item(0);
        } catch (SAXException e) {
            throw new ZebraIllegalArgumentException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ZebraIllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public int read() throws IOException {
        return downloadCommand.read();
    }
}
